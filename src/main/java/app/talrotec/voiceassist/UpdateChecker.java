package app.talrotec.voiceassist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import app.talrotec.voiceassist.core.UpdateFetch;
import app.talrotec.voiceassist.core.UpdateInfo;

/**
 * Checks the remote version manifest, at most once per app run. If a newer
 * build exists it shows an accessible dialog with "download" (opens the APK
 * link) and "later". Version parsing lives in {@link UpdateInfo}.
 */
final class UpdateChecker {
    // The setting voiceassist.update.url points the check at another server (one on this
    // machine under test); the published address stays the default.
    static final String URL = System.getProperty("voiceassist.update.url",
            "https://updates.example/apk/versions.json");
    static final String APP_KEY = "ayouni";

    private static boolean started = false; // once per app run

    interface Callback {
        void onResult(UpdateInfo info);
    }

    private UpdateChecker() {}

    /** Runs the check in the background (best effort), then hands the result
     *  (nullable) to {@code cb} on the UI thread. */
    static void check(Activity a, Callback cb) {
        // The flag is set before the version lookup and the fetch. A failed attempt still uses up
        // this process's single check until the process restarts.
        synchronized (UpdateChecker.class) {   // once per process
            if (started) return;
            started = true;
        }
        final int versionCode;
        try {
            versionCode = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return;
        }
        // cb receives null when the fetch fails or the manifest yields no update info.
        Thread t = new Thread(() -> {
            String body = fetch();
            UpdateInfo info = (body == null) ? null
                    : UpdateInfo.fromJson(body, APP_KEY, versionCode);
            // This can run after the activity has gone, so show() re-checks it before building the
            // dialog.
            try { a.runOnUiThread(() -> cb.onResult(info)); } catch (Exception ignored) {}
        }, "update-check");
        // As a daemon thread, it does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    /** Silent fetch shared with the background worker; null on any failure. */
    static String fetch() {
        return UpdateFetch.get(URL);
    }

    static void show(Activity a, UpdateInfo info) {
        if (a == null || a.isFinishing() || a.isDestroyed()) return;
        String body = info.message();
        if (!info.notes.isEmpty()) body += "\n\n" + info.notes;
        AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle("فيه تحديث جديد")
                .setMessage(body)
                .setPositiveButton("حمّل دلوقتي",
                        (d, w) -> openDownload(a, info.apk))
                .setNegativeButton("بعدين", null)
                .setCancelable(true)
                .create();
        // Speak the update once the dialog is shown, unless a screen reader is on.
        final boolean[] spoken = {false};
        final String bodyForSpeech = body;
        dlg.setOnShowListener(d -> {
            // RTL the window and enlarge the dialog buttons.
            try {
                // The dialog buttons exist only once it is shown, so styling happens here. A
                // failure is ignored so the speech below still runs.
                dlg.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE,
                                           DialogInterface.BUTTON_NEGATIVE}) {
                    Button b = dlg.getButton(which);
                    if (b != null) { b.setTextSize(20); b.setMinHeight(Ui.dp(a, 64)); }
                }
            } catch (Exception ignored) {}
            if (!A11y.screenReaderOn(a)) {
                spoken[0] = true;
                Speaker.get(a).speak("فيه تحديث جديد. " + bodyForSpeech
                        + " فيه زرارين: حمّل دلوقتي، وبعدين.", null, true);
            }
        });
        // Stop speaking if the user dismisses before it finishes.
        dlg.setOnDismissListener(d -> {
            // Speech stops only if this dialog started it, so dismissing it does not cut off other
            // speech.
            if (spoken[0]) Speaker.get(a).stop();
        });
        dlg.show();
    }

    private static void openDownload(Activity a, String apk) {
        try {
            // If no app can open the link, the user hears the failure instead of seeing nothing.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)));
        } catch (Exception e) {
            Speaker.get(a).speak("معرفتش أفتح لينك التحميل. جرّب من صفحة الموقع.", null, false);
        }
    }
}
