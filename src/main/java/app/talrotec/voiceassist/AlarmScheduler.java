/*
 * Arms exact alarm-clock broadcasts to AlarmReceiver and keeps the pending trigger times, in epoch
 * milliseconds, as a JSON array in Prefs. schedule adds a time, fired removes it when its
 * broadcast arrives, and rescheduleAll re-arms the stored future times after reboot. Every write
 * goes through the synchronized save, which also prunes stale entries.
 */
package app.talrotec.voiceassist;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;

/**
 * Schedules precise wall-clock alarms and remembers what is set, so an
 * alarm survives reboot (via {@link BootReceiver}).
 */
final class AlarmScheduler {
    private AlarmScheduler() {}

    private static PendingIntent alarmIntent(Context c, long at) {
        Intent i = new Intent(c, AlarmReceiver.class).putExtra("at", at);
        // The request code is the trigger time in seconds: at = 1,700,000,000,500 gives
        // 1,700,000,000. Two alarms in the same second get the same code and so the same
        // PendingIntent, which FLAG_UPDATE_CURRENT updates in place.
        return PendingIntent.getBroadcast(c, (int) ((at / 1000) % Integer.MAX_VALUE), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Schedule the alarm; returns false if the OS rejected it. */
    static boolean schedule(Context c, long at) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            Intent show = new Intent(c, MainActivity.class);
            // The system uses this as the alarm's detail intent, so tapping the alarm opens
            // MainActivity.
            PendingIntent showPi = PendingIntent.getActivity(c, 0, show,
                    PendingIntent.FLAG_IMMUTABLE);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, showPi),
                    alarmIntent(c, at));
            save(c, at, true);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Broadcast fired: forget it. */
    static void fired(Context c, long at) { save(c, at, false); }

    /** Re-arm everything saved (after reboot). */
    static void rescheduleAll(Context c) {
        try {
            JSONArray arr = new JSONArray(Prefs.alarms(c));
            long now = System.currentTimeMillis();
            for (int i = 0; i < arr.length(); i++) {
                long at = arr.getLong(i);
                if (at > now) schedule(c, at);
            }
        } catch (Exception ignored) { }
    }

    private static synchronized void save(Context c, long at, boolean add) {
        try {
            JSONArray old = new JSONArray(Prefs.alarms(c));
            JSONArray keep = new JSONArray();
            long now = System.currentTimeMillis();
            for (int i = 0; i < old.length(); i++) {
                long t = old.getLong(i);
                // Drops the given time, so re-adding it never duplicates it, and drops anything
                // more than a minute in the past.
                if (t != at && t > now - 60_000) keep.put(t);
            }
            if (add) keep.put(at);
            Prefs.setAlarms(c, keep.toString());
        } catch (Exception ignored) { }
    }
}
