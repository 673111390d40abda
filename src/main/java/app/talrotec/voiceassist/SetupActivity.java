/*
 * Runs a setup checklist screen that walks a helper through granting microphone, calling and
 * contacts permissions, notification-listener access, a battery-optimization exemption and the
 * accessibility service. Each onResume recomputes the current step from live system state, builds
 * the spoken message plus a summary of what is missing, and refreshes the visible and spoken
 * checklists. The single action button then runs doStep for that step, which either asks for a
 * runtime permission or opens a system settings page. Returning to the screen triggers onResume
 * again, so the state is re-read without tracking results.
 */
package app.talrotec.voiceassist;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Guided "what's missing + enable it" screen, Arabic-only. It re-checks the real system state on
 * every resume, speaks the current step and lists what is still missing.
 */
public class SetupActivity extends Activity {

    /**
     * Steps 1 to 6 match the "of 6" numbering in the messages; STEP_DONE is kept apart from that
     * range so the default branches in message and doStep catch it.
     */
    private static final int STEP_MIC = 1, STEP_CALL = 2, STEP_CONTACTS = 3, STEP_NOTIF = 4,
                             STEP_BATTERY = 5, STEP_A11Y = 6, STEP_DONE = 99;

    private TextView status, checklist;
    private int step;
    private String lastMessage;
    private Button action;
    private Button appInfo;
    /**
     * Per-instance flags recording that a step's button was pressed; they reset whenever the
     * activity is recreated, so the battery and accessibility prompts come back then.
     */
    private boolean askedNotifAccess, askedCall, askedMic, askedContacts, askedBattery, askedA11y;

    /**
     * Shared static check used by nextStep, the checklist builders and message.
     */
    static boolean has(Activity a, String perm) {
        return a.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean notifAccessOn(Context ctx) {
        String enabled = Settings.Secure.getString(ctx.getContentResolver(), "enabled_notification_listeners");
        // Matches the package name anywhere in the secure setting's string; a null setting means
        // no listener is enabled, so the result is false.
        return enabled != null && enabled.contains(ctx.getPackageName());
    }

    /** The first missing step in priority order. */
    static int nextStep(Activity ctx) {
        // Only the three runtime permissions and notification access gate completion; battery and
        // accessibility are layered on in onResume.
        if (!has(ctx, Manifest.permission.RECORD_AUDIO)) return STEP_MIC;
        if (!has(ctx, Manifest.permission.CALL_PHONE)) return STEP_CALL;
        if (!has(ctx, Manifest.permission.READ_CONTACTS)) return STEP_CONTACTS;
        if (!notifAccessOn(ctx)) return STEP_NOTIF;
        return STEP_DONE;
    }

    static boolean batteryOk(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(POWER_SERVICE);
        // A missing PowerManager counts as exempt, so the battery step and its checklist entry are
        // skipped.
        return pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    static boolean a11yOn(Context ctx) {
        String enabled = Settings.Secure.getString(ctx.getContentResolver(), "enabled_accessibility_services");
        // The trailing slash requires the package to appear as the package part of an enabled
        // service component.
        return enabled != null && enabled.contains(ctx.getPackageName() + "/");
    }

    /**
     * Because it uses nextStep only, the screen counts as complete even while the battery
     * exemption or the accessibility service is still off.
     */
    static boolean complete(Activity ctx) { return nextStep(ctx) == STEP_DONE; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = Ui.screen(this);
        Ui.text(this, col, "👨‍👩‍👧  حد من العيلة يظبطه", 34, true);
        Ui.text(this, col,
                "الشاشة دي لشخص مبصر يساعد. دوس الزرار الأصفر الكبير، واختار سماح، وكرر لحد ما تخلص.",
                28, false);

        // Status and checklist start empty and are filled in onResume, which always runs after
        // onCreate.
        status = Ui.text(this, col, "", 30, false);
        checklist = Ui.text(this, col, "", 28, false);
        action = Ui.button(this, col, "الخطوة الجاية", v -> doStep());
        // Manual fallback for permissions whose dialog no longer appears: opens the app-info page
        // where the permission can be enabled by hand.
        appInfo = Ui.button(this, col, "الإذن رمادي؟ دوس هنا", v -> openAppInfo());
        // Replays the message built by the latest onResume; it stays null until the first resume.
        Ui.button(this, col, "🔁  اسمع الخطوة تاني", v -> { if (lastMessage != null) Speaker.get(this).speak(lastMessage, null, true); });

        // Profile editing and the phone's voice (TTS) settings.
        Ui.button(this, col, "👤  بياناتي: الاسم والسن والعنوان", v -> startActivity(new Intent(this, ProfileActivity.class).putExtra(ProfileActivity.EXTRA_EDIT, true)));
        Ui.button(this, col, "🔊  إعدادات صوت التليفون", v -> Ui.openTtsSettings(this));
        Ui.button(this, col, "⬅️  رجوع", v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContactsRepo.invalidate(); // a permission may have appeared since we last looked
        // The step is recomputed on every resume, so denials, grants made in system settings and
        // grants made elsewhere all show up without handling callbacks.
        step = nextStep(this);
        // Permissions done → ask once for the battery-optimization exemption.
        if (step == STEP_DONE && !batteryOk(this) && !askedBattery) step = STEP_BATTERY;
        // Everything else done → ask once for the accessibility service.
        if (step == STEP_DONE && !a11yOn(this) && !askedA11y) step = STEP_A11Y;
        // Example: if only READ_CONTACTS is missing, step is STEP_CONTACTS and the summary lists
        // just contacts, plus any of profile, battery or accessibility that is also off.
        lastMessage = message(step) + missingSummary();
        status.setText(lastMessage);
        checklist.setText(checklistText());
        // Mirror the visible ✅/⬜ list for screen readers.
        checklist.setContentDescription(checklistSpeech());
        // Shown whenever the message tells the user to press it.
        appInfo.setVisibility(step == STEP_NOTIF || lastMessage.contains("الإذن رمادي") ? View.VISIBLE : View.GONE);
        // When every step is done, pressing this button reaches the default branch of doStep and
        // closes the screen.
        action.setText(step == STEP_DONE ? "✅  كله جاهز" : "👉  الخطوة الجاية");
        // Speaks the current step automatically on every resume, including the return from a
        // permission dialog or a settings page.
        Speaker.get(this).speak(lastMessage, null, true);
    }

    private String message(int step) {
        switch (step) {
            case STEP_MIC:
                return "الخطوة 1 من 6: الميكروفون. دوس الزرار الكبير الأول، وبعدين اختار سماح."
                        + repeatHint(askedMic, has(this, Manifest.permission.RECORD_AUDIO));
            case STEP_CALL:
                return "الخطوة 2 من 6: الاتصال. دوس الزرار الكبير الأول، وبعدين اختار سماح. من غيرها مش هقدر أتصل بحد."
                        + repeatHint(askedCall, has(this, Manifest.permission.CALL_PHONE));
            case STEP_CONTACTS:
                return "الخطوة 3 من 6: جهات الاتصال. دوس الزرار الكبير، واختار سماح. من غيرها مش هعرف ألاقي حد بالاسم."
                        + repeatHint(askedContacts, has(this, Manifest.permission.READ_CONTACTS));
            case STEP_NOTIF:
                // After the first trip to the listener settings, the longer text adds guidance for
                // an option that is blocked as a restricted setting.
                return askedNotifAccess
                        ? "الخطوة 4 من 6: الوصول للإشعارات. دوس الزرار الكبير، هتفتح قايمة. اختار عيوني وفعّلها، وبعدين ارجع. من غيرها مش هقرا الرسايل."
                          + " ولو اللي بيعملها بيستخدم TalkBack، يحرّك لتحت لحد ما يسمع عيوني، وبعدين دوس دبل."
                          + " لو الخيار مقفول أو بيقول إعداد مقيّد، دوس على الزرار اللي تحته، افتح القايمة من فوق على الشمال، واختار السماح بالإعدادات المقيّدة، وبعدين جرّب تاني."
                        : "الخطوة 4 من 6: الوصول للإشعارات. دوس الزرار الكبير، هتفتح قايمة. اختار عيوني وفعّلها، وبعدين ارجع. من غيرها مش هقرا الرسايل."
                          + " ولو اللي بيعملها بيستخدم TalkBack، يحرّك لتحت لحد ما يسمع عيوني، وبعدين دوس دبل.";
            case STEP_BATTERY:
                return "الخطوة 5 من 6: الخلفية. دوس الزرار الكبير، واختار سماح أو بدون قيود. علشان التطبيق يفضل شغال ويقرا الرسايل وهو مقفول.";
            case STEP_A11Y:
                return "الخطوة 6 من 6: خدمة عيوني. دوس الزرار الكبير، اختار عيوني من القايمة، فعّلها ووافق. بتقرا لك الشاشة لما تطلب، وبتفتح الاستماع بضغطة طويلة على زرار الصوت. ولو اللي بيعملها بيستخدم TalkBack، يحرّك لتحت لحد ما يسمع خدمة عيوني.";
            default:
                return "كل حاجة جاهزة. ارجع للشاشة الرئيسية وقول الأمر الصوتي.";
        }
    }

    /**
     * Every entry ends with a two-character separator (comma and space), so cutting the last two
     * characters removes the trailing one before the full stop.
     */
    private String missingSummary() {
        StringBuilder missing = new StringBuilder();
        if (!Prefs.profileDone(this)) missing.append("بياناتك، ");
        if (!has(this, Manifest.permission.RECORD_AUDIO)) missing.append("الميكروفون، ");
        if (!has(this, Manifest.permission.CALL_PHONE)) missing.append("الاتصال، ");
        if (!has(this, Manifest.permission.READ_CONTACTS)) missing.append("جهات الاتصال، ");
        if (!notifAccessOn(this)) missing.append("الإشعارات، ");
        if (!batteryOk(this)) missing.append("الخلفية، ");
        if (!a11yOn(this)) missing.append("خدمة عيوني، ");
        if (missing.length() == 0) return " ومفيش حاجة ناقصة.";
        return " الفاضل: " + missing.substring(0, missing.length() - 2) + ".";
    }

    /**
     * Covers the same eight items as checklistText for screen readers, but it has no pending state
     * for the voice, which is reported as missing until Arabic is available.
     */
    private String checklistSpeech() {
        StringBuilder s = new StringBuilder("حالة الإعداد. ");
        s.append(Prefs.profileDone(this) ? "بياناتك جاهزة. " : "بياناتك ناقصة. ");
        s.append(has(this, Manifest.permission.RECORD_AUDIO) ? "الميكروفون جاهز. " : "الميكروفون ناقص. ");
        s.append(has(this, Manifest.permission.CALL_PHONE) ? "الاتصال جاهز. " : "الاتصال ناقص. ");
        s.append(has(this, Manifest.permission.READ_CONTACTS) ? "جهات الاتصال جاهزة. " : "جهات الاتصال ناقصة. ");
        s.append(notifAccessOn(this) ? "الإشعارات جاهزة. " : "الإشعارات ناقصة. ");
        s.append(batteryOk(this) ? "الخلفية جاهزة. " : "الخلفية ناقصة. ");
        s.append(a11yOn(this) ? "خدمة عيوني جاهزة. " : "خدمة عيوني ناقصة. ");
        s.append(Speaker.get(this).isArabicAvailable() ? "الصوت العربي جاهز." : "الصوت العربي ناقص.");
        return s.toString();
    }

    private String checklistText() {
        Speaker s = Speaker.get(this);
        // Shows an ellipsis while the speech engine is not yet ready, so the voice row is not
        // marked missing too early.
        String voiceMark = !s.isReady() ? "…" : (s.isArabicAvailable() ? "✅" : "⬜");
        return (Prefs.profileDone(this) ? "✅" : "⬜") + " بياناتك\n"
                + (has(this, Manifest.permission.RECORD_AUDIO) ? "✅" : "⬜") + " الميكروفون\n"
                + (has(this, Manifest.permission.CALL_PHONE) ? "✅" : "⬜") + " الاتصال\n"
                + (has(this, Manifest.permission.READ_CONTACTS) ? "✅" : "⬜") + " جهات الاتصال\n"
                + (notifAccessOn(this) ? "✅" : "⬜") + " الإشعارات\n"
                + (batteryOk(this) ? "✅" : "⬜") + " الخلفية\n"
                + (a11yOn(this) ? "✅" : "⬜") + " خدمة قراءة الشاشة وزرار الصوت\n"
                + voiceMark + " الصوت العربي";
    }

    /**
     * Results are ignored on purpose; the dialog closing resumes the activity, and onResume
     * reports the new state.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // No verdict readout needed: onResume re-checks the state and re-speaks it.
    }

    private void doStep() {
        switch (step) {
            case STEP_MIC:
                // The asked flag set here lets repeatHint add the fallback hint if the step is
                // still missing on the next resume.
                askedMic = true;
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
                break;
            case STEP_CALL:
                askedCall = true;
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                break;
            case STEP_CONTACTS:
                askedContacts = true;
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2);
                break;
            case STEP_NOTIF:
                askedNotifAccess = true;
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                break;
            case STEP_BATTERY:
                // Once this flag is set, onResume stops forcing STEP_BATTERY even if the exemption
                // was not granted, and moves on to accessibility.
                askedBattery = true;
                startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                break;
            case STEP_A11Y:
                askedA11y = true;
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                break;
            default:
                // Reached only for STEP_DONE, since every other step value has its own case.
                finish(); // everything done
                break;
        }
    }

    /** Jump straight to this app's settings page, where a permission can be enabled by hand. */
    private void openAppInfo() {
        // If the app-details page cannot be opened, the code falls back to the text-to-speech
        // settings.
        try {
            startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            Ui.openTtsSettings(this);
        }
    }

    private String repeatHint(boolean asked, boolean granted) {
        // The hint is empty until the step's button has been pressed; after that it is added for
        // as long as the permission stays denied.
        if (!asked || granted) return "";
        return " لو الزرار مش بيسأل، دوس على الإذن رمادي، وفعّل الإذن من هناك.";
    }
}
