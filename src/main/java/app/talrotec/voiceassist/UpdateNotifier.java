/*
 * Posts one notification announcing an available update; tapping it opens info.apk as a view
 * intent in a new task. show first calls ensureChannel, which on API 26+ creates the "updates"
 * channel only when it is missing. It then posts under the fixed ID 1001, so a later post replaces
 * the earlier one instead of stacking. The boolean result reports whether notifications are
 * enabled, so callers record a version only when the user could see it.
 */
package app.talrotec.voiceassist;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.talrotec.voiceassist.core.UpdateInfo;

/**
 * Posts an Arabic update notification. Tapping it opens the APK download.
 */
final class UpdateNotifier {
    static final String CHANNEL_ID = "updates";
    static final int NOTIFICATION_ID = 1001;

    private UpdateNotifier() {}

    /** Creates the channel once (needed on API 26+). */
    static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            NotificationManager nm = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Returning when the channel already exists means repeated calls create it only once;
            // a null manager is skipped without error.
            if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    "تحديثات التطبيق", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("بيقولك لما يبقى فيه إصدار جديد من عيوني.");
            nm.createNotificationChannel(ch);
        } catch (Exception ignored) {}
    }

    /** True once the notification is posted where the user can see it. */
    static boolean show(Context c, UpdateInfo info) {
        try {
            ensureChannel(c);
            NotificationManager nm = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            // FLAG_IMMUTABLE is needed when targeting API 31+; FLAG_UPDATE_CURRENT refreshes a
            // matching pending intent rather than keeping stale contents.
            PendingIntent pi = PendingIntent.getActivity(c, 1,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(info.apk))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String title = "فيه تحديث لعيوني — الإصدار " + info.versionName;
            // Empty notes fall back to a fixed prompt, and the same body feeds both the collapsed
            // text and the expanded BigTextStyle.
            String body = info.notes.isEmpty()
                    ? "اضغط علشان تحمّل الإصدار الجديد وتثبّته فوق اللي عندك." : info.notes;
            nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(c, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_tile)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build());
            // notify can succeed while the user has notifications turned off, so this returns
            // false in that case; any exception also ends with false below.
            return nm.areNotificationsEnabled();
        } catch (Exception ignored) {}
        return false;
    }
}
