/*
 * Runs the voice commands end to end through the Phone rule. command speaks a sentence to the
 * voice screen, and play feeds scripted steps that set the clock, the battery, contacts,
 * permissions, installed apps and settings, or answer with say, silence, taps and waits. Each test
 * checks the returned transcript for what was said, started or set, and reads Prefs for stored
 * alarms. Steps in a test depend on the earlier ones, such as a saved name or a pending yes/no
 * question.
 */
package app.talrotec.voiceassist;

import static app.talrotec.voiceassist.Phone.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Calendar;

import app.talrotec.voiceassist.core.Dates;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The voice commands, alarms, tile and volume key, as the phone runs them. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    @Rule public final Phone phone = new Phone();


    @Test
    public void timeWithTheCallName() throws Exception {
        // The clock is fixed so the spoken time is predictable: 17:30 becomes "5 and a half in the
        // afternoon", and after the name is set the same answer starts with it.
        phone.play("clock 17:30");
        has(phone.command("الساعة كام"), "says: الساعة 5 ونص العصر.");
        phone.command("اسمي حسن");
        has(phone.command("الساعة كام"), "says: يا حسن، الساعة 5 ونص العصر.");
    }

    @Test
    public void date() throws Exception {
        String out = phone.command("تاريخ النهارده");
        Calendar c = Calendar.getInstance();
        // The expected text comes from Dates.spokenDate with today's date; the month is raised by
        // 1 because Calendar months start at 0, and DAY_OF_WEEK minus 1 gives 0 for Sunday through
        // 6 for Saturday.
        has(out, Dates.spokenDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK) - 1));
    }

    @Test
    public void batteryLowAndCharging() throws Exception {
        phone.play("battery 15 charging");
        // At 15 percent the battery counts as low, so the answer adds the advice to charge and
        // then the charging state.
        has(phone.command("البطارية كام"), "البطارية واطية، 15 في المية. اشحن التليفون. والتليفون بيشحن دلوقتي.");
    }

    @Test
    public void timerRingsWithNameAndTimeTwiceThenLeavesTheList() throws Exception {
        phone.play("clock 17:00");
        phone.command("اسمي حسن");
        // Half an hour from 17:00 gives an alarm at 17:30.
        has(phone.command("نبهني بعد نص ساعة"), "ظبطت تنبيه بعد 30 دقيقة", "alarm set: 17:30");
        String ring = phone.play("wait 31");
        has(ring, "alarm rings");
        // The limit -1 keeps trailing empty pieces, so the piece count minus one is exactly how
        // often the named time was spoken: twice.
        assertEquals(2, ring.split("says: يا حسن، الساعة 5 ونص العصر.", -1).length - 1);
        // A fired timer is removed from the stored list, leaving "[]".
        assertEquals("[]", Prefs.alarms(phone.app));
    }

    @Test
    public void clockAlarmIsSetAgainAfterRebootButAPassedOneIsNot() throws Exception {
        phone.play("clock 17:00");
        has(phone.command("نبهني الساعة خمسة ونص"), "ظبطت تنبيه الساعة 5 ونص العصر", "alarm set: 17:30");
        // Builds a stored list whose first entry lies 30 seconds in the past, ahead of the
        // existing entries with their brackets stripped.
        String past = "[" + (System.currentTimeMillis() - 30_000) + ", "
                + Prefs.alarms(phone.app).replaceAll("[\\[\\]]", "") + "]";
        Prefs.setAlarms(phone.app, past);
        String out = phone.play("wait 16", "reboot");
        has(out, "phone reboots", "alarm set: 17:30");
        // Only the future 17:30 alarm is set again after the reboot; the passed one is skipped.
        assertEquals(1, out.split("alarm set").length - 1);
    }

    @Test
    public void alarmTimesWithAHalfMinuteALessQuarterAtNightAndTomorrowMorning() throws Exception {
        phone.play("clock 10:00");
        // Five and a half minutes is spoken back as 5 minutes and 30 seconds.
        has(phone.command("نبهني بعد خمس دقايق ونص"), "ظبطت تنبيه بعد 5 دقايق و30 ثانية.");
        // "Six less a quarter at night" maps to 17:45, while "twelve less a quarter at noon" maps
        // to 11:45, so the part of day picks the hour.
        has(phone.command("نبهني الساعة ستة الا ربع بالليل"), "alarm set: 17:45");
        has(phone.command("نبهني الساعة اتناشر الا ربع الضهر"), "alarm set: 11:45");
        // "Tomorrow at eight" takes the morning: 08:00.
        has(phone.command("نبهني بكرة الساعة تمانية"), "ظبطت تنبيه بكرة الساعة 8 الصبح",
                "alarm set: 08:00");
    }

    @Test
    public void alarmRefusalsAndRetry() throws Exception {
        // Delays over 24 hours are refused, and "tomorrow" with no time asks for an example time
        // and listens again.
        has(phone.command("نبهني بعد 30 ساعة"), "ماقدرش أظبط تنبيه لأكتر من 24 ساعة.");
        String out = phone.command("نبهني بكرة");
        has(out, "مفهمتش الوقت. قول مثلا", "listens");
    }

    @Test
    public void callOneContactAfterYes() throws Exception {
        phone.play("contact أحمد = 01001234567", "grant READ_CONTACTS", "grant CALL_PHONE");
        // Calling asks for a yes or no and listens; only "yes" starts the CALL intent.
        has(phone.command("كلم أحمد"), "هتصل بـ أحمد. أيوه ولا لا؟", "listens");
        has(phone.play("say أيوه"), "starts: android.intent.action.CALL tel:01001234567", "بتصل بـ أحمد.");
        phone.play("back");
        has(phone.command("الساعة كام"), "says: الساعة");
    }

    @Test
    public void callWithoutCallPermissionOpensTheDialer() throws Exception {
        phone.play("grant READ_CONTACTS");
        phone.command("اتصل 0100 123 4567");
        // Without CALL_PHONE the number opens the dialer instead, with the spoken spaces removed.
        has(phone.play("say أيوه"), "starts: android.intent.action.DIAL tel:01001234567");
    }

    @Test
    public void callAmbiguousOrUnknownOrWithoutContactsPermission() throws Exception {
        // Without the contacts permission the user is sent to the setup screen.
        has(phone.command("كلم أحمد"), "مفيش صلاحية جهات الاتصال", "screen: SetupActivity");
        phone.play("back", "contact أحمد علي = 0100", "contact أحمد حسن = 0111", "grant READ_CONTACTS");
        // A first name matching two contacts lists both and asks for the full name.
        has(phone.command("كلم أحمد"), "لقيت أكتر من اسم: أحمد علي، أحمد حسن. قول الاسم كامل.");
        has(phone.command("كلم محمود"), "ملقيتش حد اسمه محمود في جهات الاتصال.");
    }

    @Test
    public void whatsAppMessageWithItsTextOrAskedFor() throws Exception {
        phone.play("contact أحمد = 01001234567", "grant READ_CONTACTS");
        has(phone.command("ابعت رسالة لأحمد قوله أنا جاي"), "الرسالة: أنا جاي. أفتح واتساب وأجهزها لـ أحمد؟");
        // The wa.me link replaces the leading 0 of 01001234567 with 20 and carries the URL-encoded
        // text.
        has(phone.play("say أيوه"), "starts: android.intent.action.VIEW https://wa.me/201001234567?text=%D8%A3");
        // With no text given, the next answer becomes the message, and "no" then cancels.
        has(phone.command("ابعت رسالة لأحمد"), "قول الرسالة اللي عايز تبعتها لـ أحمد.");
        has(phone.play("say اتأخرت"), "الرسالة: اتأخرت.");
        has(phone.play("say لا"), "تمام، ألغيت.");
        has(phone.command("ابعت رسالة لأحمد قوله فكرني بالدوا"), "الرسالة: فكرني بالدوا.");
        phone.play("say لا");
        // Messenger is refused as unsupported.
        has(phone.command("ابعت رسالة لأحمد على الماسنجر"), "إرسال رسايل ماسنجر مش متاح");
    }

    @Test
    public void openApps() throws Exception {
        // Registers an installed package with its label so the spoken name can find it.
        phone.play("app com.google.android.youtube YouTube");
        has(phone.command("افتح يوتيوب"), "بفتح يوتيوب.", "starts: com.google.android.youtube");
        phone.play("back");
        // The camera and settings open through fixed intent actions rather than packages.
        has(phone.command("افتح الكاميرا"), "starts: android.media.action.STILL_IMAGE_CAMERA");
        phone.play("back");
        has(phone.command("افتح الاعدادات"), "starts: android.settings.SETTINGS");
        phone.play("back");
        has(phone.command("افتح تيليجرام"), "ملقيتش تطبيق اسمه تيليجرام.");
    }

    @Test
    public void openAndReadTheScreenOfTheApp() throws Exception {
        phone.play("app com.whatsapp WhatsApp", "setting accessibility on", "screen محمد | إزيك 👋");
        // With the accessibility service on, the app is opened and the shown screen is read aloud,
        // with " | " spoken as "، ".
        has(phone.command("افتح واتساب واقرا"), "بفتح واتساب. وهقرا لك اللي على الشاشة.", "starts: com.whatsapp",
                "says: على الشاشة: محمد، إزيك");
    }

    @Test
    public void readTheScreenOnlyWithTheService() throws Exception {
        // Without the service, reading the screen only points to the family screen.
        has(phone.command("اقرا الشاشة"), "محتاج تفعّل خدمة عيوني من شاشة العيلة");
        phone.play("setting accessibility on");
        has(phone.command("اقرا الشاشة"), "says: حاضر.", "says: على الشاشة: عيوني، ", "دوس واتكلم");
    }

    @Test
    public void myNameAndMyProfile() throws Exception {
        // "My name" with nothing after it asks again and listens, and the answer is treated as a
        // new command.
        has(phone.command("اسمي"), "مسمعتش اسمك. قول اسمي وبعدها اسمك.", "listens");
        has(phone.play("say بياناتي"), "لسه مفيش بيانات محفوظة.");
        Prefs.setProfile(phone.app, "محمد علي", "35", "الجيزة");
        has(phone.command("بياناتي"), "اسمك محمد علي، وسنك 35 سنة، وعنوانك الجيزة.");
    }

    @Test
    public void setupRepeatStopHelp() throws Exception {
        has(phone.command("الاعداد"), "بفتح شاشة العيلة.", "screen: SetupActivity");
        phone.play("back");
        // Help and "repeat" both give HELP_TEXT, because repeat says the last answer again.
        has(phone.command("الأوامر"), VoiceActivity.HELP_TEXT);
        has(phone.command("كرر"), VoiceActivity.HELP_TEXT);
        phone.play("tap screen");
        String out = phone.play("say اسكت");
        // "Be quiet" ends with nothing spoken.
        assertFalse(out, out.contains("says:"));
    }

    @Test
    public void notUnderstoodRetriesThenAsksForATap() throws Exception {
        // The first two misunderstood sentences get a retry, and the third asks for the big
        // button.
        has(phone.command("بطيخ"), "مسمعتش، قول تاني.", "listens");
        has(phone.play("say بطيخ"), "مسمعتش، قول تاني.");
        has(phone.play("say بطيخ"), "مش قادر أفهم. دوس على الزرار الكبير وجرّب تاني.");
    }

    @Test
    public void aSentenceAboutMessagesOffersTheLastOne() throws Exception {
        phone.play("setting notifications on", "notify com.whatsapp أحمد: أنا جاي");
        // A sentence about WhatsApp messages is turned into the question "read the last message?",
        // answered from the notification posted earlier.
        has(phone.command("فين رسايل الواتس"), "تقصد اقرا آخر رسالة؟");
        has(phone.play("say أيوه"), "says: من أحمد: أنا جاي");
    }

    @Test
    public void twoSilencesBringTheButtonsWhichAnswer() throws Exception {
        phone.play("contact أحمد = 0100", "grant READ_CONTACTS");
        phone.command("الجو حلو"); // a sentence not understood does not count in the next question
        phone.play("say كلم أحمد");
        String first = phone.play("silence");
        has(first, "مسمعتش، قول تاني.", "listens");
        assertFalse(first, first.contains("دوس الزرار"));
        // Silences count only within the pending question: the first one retries, the second shows
        // the green button.
        has(phone.play("silence"), "مش سامعك. دوس الزرار الأخضر");
        // The buttons answer the question; without CALL_PHONE a yes dials.
        has(phone.play("tap أيوه"), "starts: android.intent.action.DIAL tel:0100");
    }

    @Test
    public void anUnansweredQuestionIsAskedTwiceThenOnlyTheButtonsRemain() throws Exception {
        phone.play("contact أحمد = 0100", "grant READ_CONTACTS");
        phone.command("كلم أحمد");
        phone.play("silence", "silence");
        // With no tap after two silences, each 15-second wait asks the question again and listens.
        has(phone.play("wait 15s"), "says: مش سامعك.", "listens");
        phone.play("silence");
        has(phone.play("wait 15s"), "listens");
        phone.play("silence");
        String last = phone.play("wait 15s", "wait 15s");
        // After two such repeats, waiting no longer listens, but the buttons still answer.
        assertFalse(last, last.contains("listens"));
        has(phone.play("tap لا"), "تمام، ألغيت.");
    }

    @Test
    public void tileOpensTheVoiceScreen() throws Exception {
        // The tile opens the voice screen, which greets at once.
        has(phone.play("tile"), "tile: عيوني", "screen: VoiceActivity", "says: اتفضل.");
    }

    @Test
    public void holdingAVolumeKeyOpensTheVoiceScreenAShortPressDoesNot() throws Exception {
        phone.play("setting accessibility on");
        // A short volume press opens nothing; holding it opens the voice screen through the
        // accessibility service.
        assertFalse(phone.play("press volume").contains("screen:"));
        has(phone.play("hold volume"), "screen: VoiceActivity");
    }

}
