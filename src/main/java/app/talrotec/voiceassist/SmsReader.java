/*
 * Builds one spoken sentence for the newest SMS in NotifLog, with fixed fallback sentences for
 * when none is logged or the formatted text is empty.
 */
package app.talrotec.voiceassist;

import android.content.Context;

import app.talrotec.voiceassist.core.CommandParser;
import app.talrotec.voiceassist.core.NotificationFormatter;

import java.util.List;

final class SmsReader {

    private SmsReader() {}

    /** The newest logged SMS as one speakable sentence. */
    static String lastMessageSpeech(Context ctx) {
        // A limit of 1 means only the single newest SMS entry is read.
        List<NotifLog.Entry> recent =
                NotifLog.recent(ctx, CommandParser.App.SMS, 1);
        if (recent.isEmpty()) {
            return "مفيش رسايل نصية وصلتني من وقت ما شغّلت التطبيق.";
        }
        NotifLog.Entry e = recent.get(0);
        String spoken = NotificationFormatter.format(
                "رسالة نصية", e.sender, "", e.text);
        return spoken.isEmpty() ? "آخر رسالة فاضية." : spoken;
    }
}
