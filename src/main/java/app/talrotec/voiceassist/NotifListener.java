package app.talrotec.voiceassist;

import android.app.Notification;
import android.app.RemoteInput;
import android.os.Bundle;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.talrotec.voiceassist.core.CommandParser;
import app.talrotec.voiceassist.core.NotificationFormatter;
import app.talrotec.voiceassist.core.PhoneNumber;

/**
 * Captures message notifications of WhatsApp, Facebook/Messenger and the phone's SMS app: logs
 * them, keeps their reply action, and reads them aloud while reading is on.
 */
public class NotifListener extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        CommandParser.App app = appOf(sbn.getPackageName());
        Notification n = sbn.getNotification();
        if (app == null || (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
        Bundle x = n.extras;
        String sender = text(x, Notification.EXTRA_TITLE);
        String body = text(x, Notification.EXTRA_TEXT);
        String conversation = text(x, Notification.EXTRA_CONVERSATION_TITLE);
        if (body.isEmpty()) return;
        if (PhoneNumber.looksLikeNumber(sender)) sender = ContactsRepo.nameFor(this, sender);
        String key = sbn.getKey();
        long time = sbn.getPostTime() > 0 ? sbn.getPostTime() : System.currentTimeMillis();
        NotifLog.add(this, key, app, sender, body, time);
        if (n.actions != null) {
            for (Notification.Action a : n.actions) {
                RemoteInput[] inputs = a.getRemoteInputs();
                if (inputs != null && inputs.length > 0 && a.actionIntent != null) {
                    ReplyStore.put(key, sbn.getPackageName(), app, sender, inputs, a.actionIntent);
                    break;
                }
            }
        }
        if (!Prefs.readEnabled(this)) return;
        String spoken = NotificationFormatter.format(
                "رسالة على " + NotifLog.appLabel(app), sender, conversation, body);
        String name = Prefs.callName(this);
        Speaker.get(this).speak((name.isEmpty() ? "" : "يا " + name + "، ") + spoken);
        ReplyStore.markLast(key);
    }

    private CommandParser.App appOf(String pkg) {
        if (pkg.equals("com.whatsapp") || pkg.equals("com.whatsapp.w4b")) {
            return CommandParser.App.WHATSAPP;
        }
        if (pkg.equals("com.facebook.katana") || pkg.equals("com.facebook.orca")) {
            return CommandParser.App.FACEBOOK;
        }
        return pkg.equals(Telephony.Sms.getDefaultSmsPackage(this)) ? CommandParser.App.SMS : null;
    }

    private static String text(Bundle x, String key) {
        CharSequence cs = x.getCharSequence(key);
        return cs == null ? "" : cs.toString().trim();
    }
}
