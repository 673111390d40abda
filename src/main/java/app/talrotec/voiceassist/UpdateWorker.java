package app.talrotec.voiceassist;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.talrotec.voiceassist.core.UpdateFetch;
import app.talrotec.voiceassist.core.UpdateInfo;

/**
 * Background update check: WorkManager periodic job, network-constrained.
 * Notifies only on a new version, deduped by versionCode via
 * {@link app.talrotec.voiceassist.core.UpdateInfo#shouldNotify}.
 * Best-effort: any failure is ignored until the next period.
 */
public class UpdateWorker extends Worker {
    public UpdateWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        try {
            Context c = getApplicationContext();
            int versionCode;
            try {
                versionCode = c.getPackageManager()
                        .getPackageInfo(c.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                // Every exit reports success, so WorkManager never retries or backs off. The next
                // attempt is simply the next period.
                return Result.success();
            }
            String body = UpdateFetch.get(UpdateChecker.URL);
            UpdateInfo info = (body == null) ? null
                    : UpdateInfo.fromJson(body, UpdateChecker.APP_KEY, versionCode);
            if (info == null) return Result.success();
            // The stored versionCode is what stops the same version from being announced on every
            // run.
            if (info.shouldNotify(Prefs.lastNotifiedUpdate(c))) {
                // The version is recorded only once the notification is shown, so a version that
                // was never shown can still be announced later.
                if (UpdateNotifier.show(c, info)) Prefs.setLastNotifiedUpdate(c, info.versionCode);
            }
        } catch (Exception ignored) {}
        return Result.success();
    }
}
