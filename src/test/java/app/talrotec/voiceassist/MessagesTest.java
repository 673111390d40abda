package app.talrotec.voiceassist;

import static app.talrotec.voiceassist.Phone.has;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message jobs, on notifications that the phone delivers to the app's listener. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Rule public final Phone phone = new Phone();


    @Test
    public void newMessagesAreReadAloudAndLogged() throws Exception {
        phone.play("setting notifications on", "contact أحمد = 01001234567", "grant READ_CONTACTS");
        has(phone.play("notify com.google.android.apps.messaging 01001234567: أنا وصلت"),
                "says: رسالة على الرسايل النصية من أحمد: أنا وصلت");
        phone.command("اسمي حسن");
        has(phone.play("notify com.whatsapp سارة: فينك 🙂"),
                "says: يا حسن، رسالة على الواتساب من سارة: فينك");
        assertFalse(phone.play("notify com.example.game لعبة: كسبت").contains("says"));
    }

    @Test
    public void readNewOldestFirstAtMostEightThenNoneLeft() throws Exception {
        phone.play("setting notifications on");
        for (int i = 1; i <= 10; i++) phone.play("notify com.whatsapp صاحب" + i + ": رسالة " + i);
        String out = phone.command("اقرا الرسايل");
        has(out, "عندك 10 رسايل جديدة. من صاحب3 على الواتساب: رسالة 3.", "من صاحب10",
                "وفيه 2 أقدم ماتقراش.", "قول رد وبعدها الرد.");
        assertTrue(out, out.indexOf("صاحب3") < out.indexOf("صاحب10"));
        assertFalse(out, out.contains("صاحب2 "));
        has(phone.command("اقرا الرسايل"), "says: مفيش رسايل جديدة.");
    }

    @Test
    public void readLastAndWhoSent() throws Exception {
        phone.play("setting notifications on", "notify com.whatsapp سارة: أنا جاية",
                "notify com.whatsapp محمد: اتأخرت", "notify com.google.android.apps.messaging البنك: رصيدك 5");
        has(phone.command("اقرا آخر رسالة"), "says: رسالة نصية من البنك: رصيدك 5");
        has(phone.command("اقرا آخر رسالة على الواتساب"), "says: من محمد: اتأخرت");
        has(phone.command("مين بعتلي على الواتساب"), "آخر الرسايل على الواتساب جت من: محمد، سارة.");
        has(phone.command("مين بعتلي على الماسنجر"), "مفيش رسايل وصلتني على الماسنجر");
    }

    @Test
    public void replyAfterYesReachesTheNotificationNoCancels() throws Exception {
        has(phone.command("رد أنا جاي"), "مفيش رسالة أرد عليها.");
        phone.play("setting notifications on", "notify com.whatsapp سارة: فينك");
        has(phone.command("رد أنا جاي"), "هرد على سارة على الواتساب: أنا جاي. أبعت؟");
        has(phone.play("say لا"), "تمام، ألغيت.");
        has(phone.command("رد"), "قول الرد على سارة.");
        has(phone.play("say أنا جاي", "say أيوه"), "reply to سارة: أنا جاي", "بعتّ الرد على سارة.");
    }

    @Test
    public void aReplyAfterTheNotificationWentAwaySaysSo() throws Exception {
        phone.play("setting notifications on", "notify com.whatsapp سارة: فينك");
        phone.command("رد أنا جاي");
        phone.gone("سارة");
        String out = phone.play("say أيوه");
        has(out, "معرفتش أبعت الرد. الإشعار مابقاش متاح.");
        assertFalse(out, out.contains("reply to"));
    }

    @Test
    public void readingOffKeepsLoggingButSaysNothingOnBringsItBack() throws Exception {
        phone.play("setting notifications on");
        has(phone.command("قفل القراءة"), "قراءة الإشعارات اتقفلت.");
        assertFalse(phone.play("notify com.whatsapp سارة: فينك").contains("says"));
        has(phone.command("اقرا آخر رسالة على الواتساب"), "من سارة: فينك");
        has(phone.command("شغل القراءة"), "قراءة الإشعارات شغالة.");
        has(phone.play("notify com.whatsapp سارة: وصلت"), "says: رسالة على الواتساب من سارة: وصلت");
    }
}
