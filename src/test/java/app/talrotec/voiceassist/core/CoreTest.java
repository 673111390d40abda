/*
 * Exercises the framework-free helpers through their static entry points: contact matching,
 * profile parsing and phrasing, phone number normalisation, update manifest checks, the small JSON
 * parser, and cleaning text for speech. Each test builds its input inline and checks the results,
 * so the tests share no state and can run in any order.
 */
package app.talrotec.voiceassist.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules of the framework-free classes that the jobs rest on. */
public class CoreTest {

    /**
     * Two entries share one name but have different numbers, so duplicate names can be checked.
     */
    private static final List<ContactMatcher.Entry> CONTACTS = Arrays.asList(
            new ContactMatcher.Entry("أحمد علي", "0100"),
            new ContactMatcher.Entry("أحمد", "0111"),
            new ContactMatcher.Entry("أحمد حسن", "0122"),
            new ContactMatcher.Entry("أحمد حسن", "0133"));

    @Test
    public void contactMatcherPrefersTheWholeName() {
        // The query lacks the hamza and still matches, and only the single-word entry is returned,
        // not the longer names that contain it.
        List<ContactMatcher.Entry> hits = ContactMatcher.match(CONTACTS, "احمد");
        assertEquals(1, hits.size());
        assertEquals("0111", hits.get(0).number);
        // A word inside a longer name matches both entries with that name. `distinctNames` reduces
        // them to one name, while both numbers stay in the hits.
        List<ContactMatcher.Entry> partial = ContactMatcher.match(CONTACTS, "حسن");
        assertEquals(Arrays.asList("أحمد حسن"), ContactMatcher.distinctNames(partial));
        assertEquals(2, partial.size());
        assertTrue(ContactMatcher.match(CONTACTS, "محمود").isEmpty());
        // A prefix of a word is not a match.
        assertTrue(ContactMatcher.match(CONTACTS, "حس").isEmpty());
    }

    @Test
    public void profileAgeInDigitsOrWordsWithinRange() {
        // Spoken number words and Arabic-Indic digits followed by a word are both parsed.
        assertEquals(Integer.valueOf(35), Profile.parseAge("خمسة وتلاتين"));
        assertEquals(Integer.valueOf(35), Profile.parseAge("٣٥ سنة"));
        assertEquals(Integer.valueOf(120), Profile.parseAge("مية وعشرين"));
        // 120 is accepted, but 200 and 0 give null.
        assertNull(Profile.parseAge("200"));
        assertNull(Profile.parseAge("0"));
        assertNull(Profile.parseAge("كتير"));
    }

    @Test
    public void profileNamesAndSummaryLeaveOutWhatIsMissing() {
        assertEquals("محمد علي", Profile.clean("  محمد   علي "));
        assertTrue(Profile.nameLooksShort("محمد"));
        assertFalse(Profile.nameLooksShort("محمد علي"));
        assertEquals("محمد", Profile.callName("محمد علي حسن"));
        // The null middle field is left out of the sentence entirely.
        assertEquals("اسمك محمد، وعنوانك الجيزة.", Profile.summary("محمد", null, "الجيزة"));
    }

    @Test
    public void phoneNumbersForWhatsApp() {
        assertTrue(PhoneNumber.looksLikeNumber("010 0123 4567"));
        assertTrue(PhoneNumber.looksLikeNumber("+201001234567"));
        assertFalse(PhoneNumber.looksLikeNumber("احمد"));
        // Spaces, a leading 0, a "+" prefix and a "00" prefix all reduce to the same country-coded
        // digits.
        assertEquals("201001234567", PhoneNumber.toWhatsApp("0100 123 4567", "20"));
        assertEquals("201001234567", PhoneNumber.toWhatsApp("+20 100 123 4567", "20"));
        assertEquals("201001234567", PhoneNumber.toWhatsApp("00201001234567", "20"));
    }

    @Test
    public void updateManifestParsing() {
        String entry = "{\"apps\": {\"ayouni\": {\"versionCode\": 14, \"versionName\": \"1.7\","
                + " \"apk\": \"https://x/a.apk\", \"notes\": \"\\u0633\\\"\"}}}";
        UpdateInfo info = UpdateInfo.fromJson(entry, "ayouni", 13);
        assertEquals(14, info.versionCode);
        // Unicode and quote escapes are decoded.
        assertEquals("س\"", info.notes);
        // An installed code equal to the manifest's code gives null, as do a non-https link, a
        // trailing comma and a quoted version code.
        assertNull(UpdateInfo.fromJson(entry, "ayouni", 14));
        assertNull(UpdateInfo.fromJson(entry.replace("https:", "ftp:"), "ayouni", 13));
        assertNull(UpdateInfo.fromJson("{\"apps\": {\"ayouni\": {\"versionCode\": 14,}}}", "ayouni", 13));
        assertNull(UpdateInfo.fromJson(entry.replace("14", "\"14\""), "ayouni", 13));
    }

    @Test
    public void miniJsonRejectsMalformedText() {
        // Each string is malformed, and each must throw `IllegalArgumentException`.
        for (String bad : new String[]{"", "{", "{\"a\" 1}", "[1,]", "\"x", "{} x", "tru", "01"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> MiniJson.parse(bad));
        }
        // Integers come back as Long and fractions as Double.
        assertEquals(Arrays.asList(1L, 2.5, true, null, "é"), MiniJson.parse("[1, 2.5, true, null, \"\\u00e9\"]"));
        // `object` returns null for a non-object.
        assertNull(MiniJson.object(MiniJson.parse("[]")));
    }

    @Test
    public void formatterAndScreenTextCleanForSpeech() {
        // A body of only an emoji and spaces yields an empty string.
        assertEquals("", NotificationFormatter.format("رسالة", "أحمد", "", " 👍 "));
        assertEquals("رسالة على الواتساب من أحمد في العيلة: جاي",
                NotificationFormatter.format("رسالة على الواتساب", "أحمد", "العيلة", "جاي 🚗"));
        // Emoji, empty items and repeats are dropped.
        assertEquals("عيوني، تم", ScreenText.join(Arrays.asList("👁 عيوني", "", "تم", "عيوني"), 100));
        // Adding the separator and "تم" to the five-letter first item would pass the limit of 6,
        // so only that item is kept.
        assertEquals("عيوني", ScreenText.join(Arrays.asList("عيوني", "تم"), 6));
    }
}
