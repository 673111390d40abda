/*
 * Registers a single unique periodic WorkManager job that runs UpdateWorker every 6 hours, only
 * while a network is connected. KEEP leaves an existing job of the same name untouched, so
 * repeated calls neither duplicate it nor restart its period. Any failure is swallowed.
 */
package app.talrotec.voiceassist;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Enqueues the background update check (idempotent: KEEP preserves schedule). */
final class UpdateScheduler {
    static final String WORK_NAME = "ayouni-update-check";
    /**
     * WorkManager rejects periods under 15 minutes, so this value must stay above that floor.
     */
    static final long HOURS = 6; // every ~6 hours, network required

    private UpdateScheduler() {}

    static void schedule(Context c) {
        try {
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                    UpdateWorker.class, HOURS, TimeUnit.HOURS)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build();
            // Uniqueness is by name: a different WORK_NAME would enqueue a second job alongside
            // any job already scheduled under the old name.
            WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                    WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req);
        } catch (Exception ignored) {}
    }
}
