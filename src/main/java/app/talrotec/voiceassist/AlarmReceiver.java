package app.talrotec.voiceassist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import app.talrotec.voiceassist.core.TimeParser;

import java.util.Calendar;

/**
 * Fires the alarm: holds a partial wake lock, plays the alarm ringtone on
 * the ALARM stream, then speaks the time through the hands-free
 * Speaker — twice.
 *
 * The sound is bounded two ways and whichever comes first wins: the speech
 * completion callback (the normal path) and an absolute safety timer at
 * {@link #MAX_RING_MS} that stops the ring, releases the wake lock and
 * finishes — so a broken TTS callback can never leave the alarm holding
 * the wake lock.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Context ctx = context.getApplicationContext();
        // The alarm leaves the saved list before anything else runs, so a reboot never re-arms an
        // alarm that already rang.
        AlarmScheduler.fired(ctx, intent.getLongExtra("at", 0));
        final PendingResult pending = goAsync();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wl =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ainamani:alarm");
        // The timed acquire lets the lock lapse after 60 s even if teardown never runs, which is
        // past the 45 s cap.
        wl.acquire(60_000);
        final Handler h = new Handler(Looper.getMainLooper());
        Ringtone rt = null;
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            rt = RingtoneManager.getRingtone(ctx, uri);
            if (rt != null) {
                // From API 28 the alarm usage is set through AudioAttributes; below that, the
                // stream type is set instead.
                if (Build.VERSION.SDK_INT >= 28) {
                    rt.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM).build());
                } else {
                    rt.setStreamType(AudioManager.STREAM_ALARM);
                }
                rt.play();
            }
        } catch (Exception ignored) { /* stay silent-safe */ }
        final Ringtone ring = rt;
        // Exactly-once teardown shared by the safety timer and the
        // speech-completion path.
        final boolean[] done = {false};
        final Runnable teardown = () -> {
            if (done[0]) return;
            done[0] = true;
            if (ring != null) {
                try { ring.stop(); } catch (Exception ignored) { }
            }
            if (wl.isHeld()) wl.release();
            // This ends goAsync(); nothing may run against pending after this call.
            pending.finish();
        };
        // Bounded alarm: no matter what the speaker does, the wake ends.
        h.postDelayed(teardown, MAX_RING_MS);
        // Let the ringtone run ~4s before speaking.
        h.postDelayed(() -> {
            if (ring != null) {
                // The ringtone stops before speech starts, but the wake lock stays held until
                // teardown.
                try { ring.stop(); } catch (Exception ignored) { }
            }
            Calendar c = Calendar.getInstance();
            String name = Prefs.callName(ctx);
            // With an empty call name the greeting prefix is dropped and only the time is spoken.
            String who = name.isEmpty() ? "" : ("يا " + name + "، ");
            String msg = who + TimeParser.spokenClock(
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) + ".";
            Speaker s = Speaker.get(ctx);
            // The second utterance starts only when the first completes, and teardown only after
            // the second, unless the 45 s timer fires first.
            s.speakAlarm(msg, () -> s.speakAlarm(msg, teardown::run));
        }, 4000);
    }

    /** Absolute alarm wall clock: ~45s of alarm no matter what. */
    static final long MAX_RING_MS = 45_000;
}
