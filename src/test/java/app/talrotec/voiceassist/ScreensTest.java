/*
 * Drives the app through the Phone rule, feeding each play call scripted steps such as launch,
 * tap, hold, back, type and wait, then checks the transcript it returns with has or assertFalse.
 * The steps within a test build on each other, so the order of the play calls is the scenario.
 * Phone.updates is a static field holding the update manifest body the app sees, and Prefs is read
 * directly to check what the app stored.
 */
package app.talrotec.voiceassist;

import static app.talrotec.voiceassist.Phone.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen, the update check, the family screen and the profile. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Each test gets its own Phone; its app field is the context handed to Prefs.
     */
    @Rule public final Phone phone = new Phone();

    /**
     * An update manifest announcing versionCode 14; replacing 14 with 13 turns it into one the
     * test expects to raise no dialog.
     */
    private static final String V14 = "{\"apps\": {\"ayouni\": {\"versionCode\": 14, \"versionName\": \"1.7.0\","
            + " \"apk\": \"https://example.org/ayouni.apk\", \"notes\": \"أسرع.\"}}}";

    @Test
    public void mainScreenTapTalksLongPressSetsUpButtonWritesProfile() throws Exception {
        has(phone.play("launch"), "screen: MainActivity");
        has(phone.play("tap screen"), "screen: VoiceActivity", "says: اتفضل.");
        phone.play("back");
        has(phone.play("hold screen"), "screen: SetupActivity");
        phone.play("back");
        has(phone.play("tap اكتب بياناتك"), "screen: ProfileActivity");
    }

    @Test
    public void aNewerVersionShowsTheDialogAndDownloads() throws Exception {
        // Static, so every test that needs a manifest sets it before the launch step.
        Phone.updates = V14;
        has(phone.play("launch"), "dialog: فيه تحديث جديد | الإصدار 1.7.0 متاح.", "أسرع. [حمّل دلوقتي] [بعدين]");
        has(phone.play("tap حمّل دلوقتي"), "starts: android.intent.action.VIEW https://example.org/ayouni.apk");
    }

    @Test
    public void noDialogForTheInstalledVersionAMalformedOrAMissingManifest() throws Exception {
        // Three cases in turn: an older version (13), truncated JSON and no manifest at all
        // (null); the reboot before each launch starts each case over.
        for (String body : new String[]{V14.replace("14", "13"), "{\"apps\": ", null}) {
            Phone.updates = body;
            String out = phone.play("reboot", "launch");
            assertFalse(out, out.contains("dialog:") || out.contains("notification:"));
        }
    }

    @Test
    public void theBackgroundCheckNotifiesANewVersionOnce() throws Exception {
        Phone.updates = V14;
        // The same launch also runs the background check, which posts a notification and stores 14
        // as the last version notified.
        has(phone.play("launch"), "notification: فيه تحديث لعيوني — الإصدار 1.7.0 | أسرع.");
        assertEquals(14, Prefs.lastNotifiedUpdate(phone.app));
        // A later run sees the stored 14 and posts nothing, so a version is notified only once.
        String later = phone.play("wait 361");
        assertFalse(later, later.contains("notification:"));
    }

    @Test
    public void familyScreenGuidesThroughTheSteps() throws Exception {
        // Holding the main screen opens the family screen at step 1 of 6, listing what is still
        // left to set up.
        String out = phone.play("launch", "hold screen");
        has(out, "الخطوة 1 من 6: الميكروفون", "الفاضل: بياناتك، الميكروفون، الاتصال");
        has(phone.play("tap الخطوة الجاية"), "asks: android.permission.RECORD_AUDIO");
        has(phone.play("allow"), "الخطوة 2 من 6: الاتصال");
        phone.play("tap الخطوة الجاية", "deny");
        // After the call permission is denied twice, the step points to the greyed permission, and
        // tapping it opens the app's system settings.
        has(phone.play("tap الخطوة الجاية", "deny"), "دوس على الإذن رمادي");
        has(phone.play("tap الإذن رمادي"), "starts: android.settings.APPLICATION_DETAILS_SETTINGS");
        // The permissions are granted in system settings, and holding the screen reopens the
        // family screen, which now moves on to the notification listener step.
        phone.play("back", "grant CALL_PHONE", "grant READ_CONTACTS", "back", "hold screen");
        has(phone.play("tap الخطوة الجاية"), "starts: android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        has(phone.play("setting notifications on", "back"), "الخطوة 5 من 6: الخلفية");
        has(phone.play("tap الخطوة الجاية", "back"), "الخطوة 6 من 6: خدمة عيوني");
        has(phone.play("tap الخطوة الجاية", "back"), "كل حاجة جاهزة.");
        has(phone.play("tap كله جاهز", "tap screen"), "screen: VoiceActivity");
    }

    @Test
    public void profileAsksConfirmsSavesAndSummarises() throws Exception {
        phone.play("launch", "hold screen", "tap بياناتي");
        // Tapping done with an empty field is refused before any confirmation is asked.
        has(phone.play("tap تم"), "مفيش حاجة مكتوبة.");
        // A single word is questioned as a full name, and "no, write again" shows the current text
        // for editing.
        has(phone.play("type محمد", "tap تم"), "اسمك الثلاثي: محمد. ده كلمة واحدة.");
        has(phone.play("tap لأ، أكتب تاني"), "اللي مكتوب دلوقتي: محمد");
        phone.play("type محمد علي", "tap تم", "tap أيوه، صح");
        // 200 is outside 1 to 120 and rejected; spoken number words such as "thirty-five" are
        // turned into 35.
        has(phone.play("type 200", "tap تم"), "السن لازم يكون أرقام من 1 لـ 120.");
        has(phone.play("type خمسة وتلاتين", "tap تم"), "سنّك: 35. صح كده؟");
        phone.play("tap أيوه، صح", "type الجيزة", "tap تم");
        String saved = phone.play("tap أيوه، صح");
        has(saved, "حفظت بياناتك على تليفونك. اسمك محمد علي، وسنك 35 سنة، وعنوانك الجيزة.",
                "هقولك يا محمد", "الفاضل: الميكروفون");
        // Once the profile is saved, it drops out of the remaining list.
        assertFalse(saved, saved.contains("الفاضل: بياناتك"));
        // The saved profile is also read back by the voice command.
        has(phone.play("back", "tap screen", "say بياناتي"), "says: اسمك محمد علي، وسنك 35 سنة");
    }
}
