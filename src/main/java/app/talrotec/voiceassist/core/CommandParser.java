/*
 * Turns one recognized utterance into a Command by running a fixed chain of checks in which the
 * first match wins. parse normalizes the speech, splits it on single spaces, detects the messaging
 * app from the whole text, and builds a raw token array matched one-to-one with the normalized
 * tokens, falling back to the normalized tokens when they cannot be matched. Send and call
 * commands then go through extractTarget, which fills name, altName and message. parseBest runs
 * parse over several recognition alternatives. The only shared state is the static word sets,
 * which are only read.
 */
package app.talrotec.voiceassist.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses spoken (normalized Arabic) text into a single command.
 * The order of the checks decides the meaning.
 */
public final class CommandParser {

    /**
     * ANY means no app word was found; the READ_LAST paths replace ANY with SMS.
     */
    public enum App { ANY, SMS, WHATSAPP, FACEBOOK }

    public enum Type {
        CALL, WHATSAPP_SEND, MESSENGER_SEND, READ_LAST, WHO_SENT, HELP,
        OPEN_APP, READ_NEW, REPLY, TIME_NOW, READ_SCREEN, REMIND,
        SET_NAME, PROFILE, READ_ON, READ_OFF, SETUP, REPEAT, STOP, BATTERY, DATE, UNKNOWN
    }

    /**
     * A plain mutable result. name is set by SET_NAME, OPEN_APP and extractTarget, and altName
     * only by extractTarget. message is set by REPLY, by extractTarget, and to the flag "read" by
     * OPEN_APP. raw holds the normalized text, not the original speech.
     */
    public static final class Command {
        public Type type = Type.UNKNOWN;
        public String name;
        public String altName;
        public String message;
        public App app = App.ANY;
        public String raw = "";
    }

    private CommandParser() {}

    // ---------- dictionaries ----------

    private static final Set<String> FILLER = new HashSet<>(Arrays.asList(
            "رساله", "رسايل", "رساله", "لي", "ل", "الي", "الى",
            "ب", "ي", "كلمه", "يا"));

    // words after which the message text begins
    private static final Set<String> MSG_MARKERS = new HashSet<>(Arrays.asList(
            "وقول", "قول", "قوله", "قولو", "قولها",
            "وقوله", "وقولو", "وقولها", "نصها", "تقول", "مضمونها", "فيها",
            "بنص", "ونصها"));

    private static boolean isAppWord(String w) {
        // Only one leading "ال" is stripped, then the rest is matched by prefix, so "الواتساب"
        // matches through its "واتس" prefix.
        if (w.startsWith("ال")) w = w.substring(2);
        return w.startsWith("واتس") || w.startsWith("وتس")
                || w.startsWith("فيس") || w.startsWith("ماسنجر")
                || w.startsWith("مسنجر") || w.startsWith("ميسنجر")
                || w.startsWith("messenger") || w.startsWith("whatsapp")
                || w.startsWith("facebook") || w.startsWith("sms");
    }

    /** Detect an app marker AT position i, including split prefixes (علي/في/ع واتس). */
    private static boolean isAppMarkerAt(String[] w, int i) {
        // An app marker ends the name in extractTarget, so a trailing "ع واتس" is never read as
        // part of a contact name.
        String x = w[i];
        if (isAppWord(x)) return true;
        // split: "علي"/"ع"/"في"/"عن" followed by app word
        if ((x.equals("علي") || x.equals("ع") || x.equals("في") || x.equals("عن"))
                && i + 1 < w.length && isAppWord(w[i + 1])) return true;
        // fused: e.g. "عواتس" → ع + واتس
        if (x.startsWith("ع") && x.length() > 2 && isAppWord(x.substring(1))) return true;
        if (x.startsWith("علي") && x.length() > 4 && isAppWord(x.substring(3))) return true;
        return false;
    }

    private static boolean isMarker(String s) { return MSG_MARKERS.contains(s); }

    // ---------- shared target extraction ----------

    /** The verbs that start a message to send. */
    private static final String[] SEND_VERBS = {"ابعت", "ابعث", "ارسل", "رسل", "بعت"};

    private static boolean startsWithAny(String s, String... prefixes) {
        // Prefix matching means any inflected form that begins with a listed verb also counts.
        for (String p : prefixes) if (s.startsWith(p)) return true;
        return false;
    }

    /**
     * Tokenizes "[filler] NAME [msg marker ...message]" using BOTH
     * normalized (w) and raw (rw) token arrays. The target is at most three
     * words; the message is the raw text after the first marker.
     */
    private static void extractTarget(String[] w, String[] rw, int start,
                                      Command c, boolean wantDigits) {
        // The first loop collects up to three name words and stops at a message marker or an app
        // marker, leaving i at the token where scanning stopped.
        List<String> name = new ArrayList<>();
        boolean separatePreposition = false;
        int i = start;
        for (; i < w.length; i++) {
            String t = w[i];
            if (isMarker(t) || isAppMarkerAt(w, i)) break;
            // Filler is skipped only before the first name word. A separate "ل" or "ب" is
            // remembered so that the fused-prefix stripping below is turned off.
            if (name.isEmpty() && FILLER.contains(t)) {
                if (t.equals("ل") || t.equals("ب")) separatePreposition = true;
                continue;
            }
            // a leading "علي" is skipped when a number is expected
            if (name.isEmpty() && wantDigits && t.equals("علي") && i + 1 < w.length) continue;
            // "رساله" after the name is not part of it
            if (FILLER.contains(t) && t.equals("رساله")) continue;
            name.add(t);
            // A break skips the loop's own i++, so i is advanced here and the message scan starts
            // after the third word.
            if (name.size() >= 3) { i++; break; } // at most 3 words
        }
        // message = anything after the first message marker (raw, stripped)
        for (int k = i; k < w.length; k++) {
            if (isMarker(w[k])) {
                StringBuilder sb = new StringBuilder();
                for (int j = k + 1; j < w.length; j++) {
                    if (sb.length() > 0) sb.append(' ');
                    // rw has the same length as w in every case, because parse passes either the
                    // aligned raw tokens or w itself, so the indexes stay matched.
                    sb.append(rw[j]);
                }
                c.message = cleanMsg(sb.toString());
                if (c.message.isEmpty()) c.message = null;
                break;
            }
        }
        // With an empty name, name stays null, but a message found above is kept.
        if (name.isEmpty()) return;

        // a target made only of digits/+ is joined into one number
        boolean allDigits = true;
        // Spoken numbers often arrive in groups, for example "010 123 4567", which becomes
        // "0101234567". One token with any letter stops the joining.
        for (String t : name) if (!t.matches("[0-9+]+")) { allDigits = false; break; }
        if (allDigits) {
            StringBuilder sb = new StringBuilder();
            for (String t : name) sb.append(t);
            c.name = sb.toString();
            return;
        }

        // without a separate ل/ب word, strip a fused leading ل/ب and keep the full form as altName
        String firstWord = name.get(0);
        String fullName = join(name);
        // For example, "بمحمد احمد" becomes name "محمد احمد" with altName "بمحمد احمد", so both
        // forms are available. Words of two letters or fewer are left unchanged.
        if (!separatePreposition && firstWord.length() > 2
                && (firstWord.startsWith("ل") || firstWord.startsWith("ب"))) {
            List<String> altList = new ArrayList<>(name);
            altList.set(0, firstWord.substring(1)); // "لعلي"→"علي", "بمحمد"→"محمد"
            c.name = join(altList);
            c.altName = fullName;
        } else {
            c.name = fullName;
        }
    }

    static String cleanMsg(String s) {
        // Leading spaces and punctuation, including the Arabic comma and question mark, are
        // removed, but at the end only whitespace is removed, so ": اهلا ؟" becomes "اهلا ؟".
        return s.replaceAll("^[\\s:،,.!؟?]+", "").replaceAll("\\s+$", "");
    }

    /** raw tokens aligned 1:1 with normalized tokens? Returns raw[] or null. */
    static String[] aligned(String raw, String[] w) {
        if (raw == null) return null;
        // Tokens that normalize to nothing are dropped, so they do not count toward the length
        // that must equal w.length.
        String[] tokens = raw.trim().split("\\s+");
        List<String> m = new ArrayList<>();
        for (String x : tokens) {
            String n = ArabicText.normalize(x);
            if (n.isEmpty()) continue;
            if (n.contains(" ")) return null; // multi-word normalized: cannot align
            m.add(x);
        }
        // Both the count and each token's normalized form must match, so that the raw token at
        // position k stands for w[k].
        if (m.size() != w.length) return null;
        for (int k = 0; k < w.length; k++) {
            if (!ArabicText.normalize(m.get(k)).equals(w[k])) return null;
        }
        return m.toArray(new String[0]);
    }

    private static String join(List<String> v) {
        StringBuilder sb = new StringBuilder();
        for (String x : v) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(x);
        }
        return sb.toString();
    }

    // ---------- entry point ----------

    /** Try up to five recognition alternatives; use the first one that understood. */
    public static Command parseBest(List<String> alternatives) {
        Command first = null;
        int tried = 0;
        // Null or blank alternatives are skipped and not counted. Only parses that come back
        // UNKNOWN count toward the limit of five.
        if (alternatives != null) for (String alt : alternatives) {
            if (alt == null || alt.trim().isEmpty()) continue;
            Command c = parse(alt);
            if (c.type != Type.UNKNOWN) return c;
            if (first == null) first = c;
            if (++tried >= 5) break;
        }
        // If every parse failed, the first UNKNOWN result is returned with its raw text. parse("")
        // covers a list that is null or holds only blanks.
        return first != null ? first : parse("");
    }

    public static Command parse(String speech) {
        Command c = new Command();
        String s = ArabicText.normalize(speech);
        c.raw = s;
        // Empty text gives an UNKNOWN command with raw "".
        if (s.isEmpty()) return c;
        final String[] w = s.split(" ");
        // The app is detected over the whole text, so an app word inside the message body also
        // sets the channel.
        c.app = detectApp(s);
        List<String> words = Arrays.asList(w);
        String[] rw = aligned(speech, w);
        if (rw == null) rw = w; // fall back to the normalized tokens

        String first = w[0];

        // —— identity ——
        if (first.equals("اسمي") || first.equals("سميني")
                || first.equals("ناديني") || first.equals("نادني")) {
            c.type = Type.SET_NAME;
            StringBuilder sb = new StringBuilder();
            // At most the next two normalized tokens become the name, so "اسمي احمد علي حسن" gives
            // "احمد علي".
            for (int i = 1; i < w.length && i <= 2; i++) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(w[i]);
            }
            c.name = sb.length() == 0 ? null : sb.toString();
            return c;
        }
        if (first.equals("بياناتي") || first.equals("معلوماتي")
                || first.equals("بروفايلي")
                || (words.contains("مين") && words.contains("انا"))) {
            c.type = Type.PROFILE; return c;
        }

        // —— reading of notifications on/off ——
        boolean readingWord = false;
        for (String x : w) {
            if (x.startsWith("القراء") || x.startsWith("قراء")
                    || x.startsWith("الاشعار")) { readingWord = true; }
        }
        // A first word starting with "اقر" skips this block, so a read request goes to the reading
        // checks. Stop words are checked first, so a sentence holding both kinds gives READ_OFF,
        // and a sentence holding neither falls through.
        if (readingWord && !first.startsWith("اقر")) {
            Set<String> stop = new HashSet<>(Arrays.asList(
                    "اقفل", "قفل", "وقف", "اسكت", "ايقاف", "اطفي", "طفي", "وقفي"));
            Set<String> go = new HashSet<>(Arrays.asList(
                    "شغل", "فعل", "ابدا", "افتح", "شغلي", "تشغيل", "فعلي"));
            for (String x : w) {
                if (stop.contains(x)) { c.type = Type.READ_OFF; return c; }
            }
            for (String x : w) {
                if (go.contains(x)) { c.type = Type.READ_ON; return c; }
            }
        }

        // —— SETUP ——
        boolean setupWord = false;
        for (String x : w) {
            // && binds tighter than ||, so "اعدادات" counts only together with "التطبيق", while
            // the other two words count on their own.
            if (x.equals("العيله") || x.equals("الاعداد")
                    || x.equals("اعدادات") && words.contains("التطبيق")) {
                setupWord = true;
            }
        }
        if (setupWord) { c.type = Type.SETUP; return c; }

        // The time, date and battery checks look anywhere in the sentence and come before REPEAT
        // and STOP.
        if (words.contains("كام") && (words.contains("الساعه") || words.contains("الوقت")
                || words.contains("التوقيت"))) { c.type = Type.TIME_NOW; return c; }
        if (words.contains("التاريخ") || words.contains("تاريخ")
                || (words.contains("النهارده") && words.contains("كام"))) {
            c.type = Type.DATE; return c;
        }
        if (words.contains("البطاريه") || words.contains("بطاريه")
                || words.contains("الشحن") || words.contains("شحن")) {
            c.type = Type.BATTERY; return c;
        }

        // —— repeat ——
        if (first.equals("كرر") || first.equals("كرري") || first.equals("كررلي")
                || first.equals("تاني") || first.equals("تانيه")
                || first.equals("مسمعتش")
                || (w.length <= 3 && words.contains("تاني"))) {
            c.type = Type.REPEAT; return c;
        }

        // —— STOP ——
        if (first.equals("اسكت") || first.equals("سكت") || first.equals("اخرس")
                || first.equals("اوقف") || first.equals("وقف") || first.equals("بطل")
                || first.equals("كفايه") || first.equals("هدوء")) {
            c.type = Type.STOP; return c;
        }

        // —— reading ——
        boolean reads = false;
        for (String x : w) {
            if (x.startsWith("اقر") || x.startsWith("اسمع")) reads = true;
        }
        // READ_SCREEN needs a read verb and the screen word. A read verb with "اخر" gives
        // READ_LAST. A mention of messages without the screen word gives READ_NEW. Any other case
        // falls through to the later checks.
        if (reads && words.contains("الشاشه")) { c.type = Type.READ_SCREEN; return c; }
        if (reads || words.contains("جديده") || words.contains("جديد")) {
            boolean mentionsMessages = false;
            for (String x : w) {
                if ((x.equals("الرسايل") || x.equals("رسايل") || x.equals("الرسائل")
                        || x.equals("رسائل") || x.equals("جديده") || x.equals("الجديده")
                        || x.equals("الجديد"))) mentionsMessages = true;
            }
            if (reads && (words.contains("اخر") || words.contains("اخره"))) {
                c.type = Type.READ_LAST;
                if (c.app == App.ANY) c.app = App.SMS;
                return c;
            }
            if (mentionsMessages && !words.contains("الشاشه")) {
                c.type = Type.READ_NEW; return c;
            }
        }

        // —— reply (runs before REMIND) ——
        if (first.equals("رد") || first.equals("ردي") || first.equals("جاوب")) {
            c.type = Type.REPLY;
            StringBuilder sb = new StringBuilder();
            // The reply text is built from the raw tokens after the verb, so the original spelling
            // is kept.
            for (int i = 1; i < rw.length; i++) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(rw[i]);
            }
            String m = cleanMsg(sb.toString());
            c.message = m.isEmpty() ? null : m;
            return c;
        }

        // —— REMIND —— (not for a message being sent, whose text may ask for a reminder)
        if (!startsWithAny(first, SEND_VERBS)) for (String x : w) {
            if (x.equals("منبه") || x.startsWith("نبهني")
                    || x.equals("فكرني") || x.equals("صحيني")
                    || x.equals("نبهنا")) {
                c.type = Type.REMIND; return c;
            }
        }

        // —— open app ——
        if (first.equals("افتح") || first.equals("شغل") || first.equals("افتحلي")
                || first.equals("فتح") || first.equals("شغلي")) {
            StringBuilder an = new StringBuilder();
            for (int i = 1; i < w.length; i++) {
                // A later "and read" or "and say" token ends the app name and sets message to
                // "read" as a flag.
                if (w[i].startsWith("واقر") || w[i].startsWith("واسمع")
                        || w[i].startsWith("وقول")) { c.message = "read"; break; }
                if (w[i].equals("تطبيق") || w[i].equals("برنامج")
                        || w[i].equals("لي") || w[i].equals("يا")) continue;
                if (an.length() > 0) an.append(' ');
                an.append(w[i]);
            }
            // A bare open verb with no app name falls through to the later checks instead of
            // returning OPEN_APP.
            if (an.length() > 0) {
                c.type = Type.OPEN_APP; c.name = an.toString(); return c;
            }
        }

        // —— who sent ——
        boolean asksWho = words.contains("مين") || words.contains("مينه");
        boolean sent = false;
        for (String x : w) {
            if (x.startsWith("بعت") || x.startsWith("باعت")
                    || (x.startsWith("ابعتل") && asksWho)
                    || x.startsWith("كلمني") || x.startsWith("رسل")) sent = true;
        }
        // Both a question word and a sent verb are needed, so "مين" alone does not match.
        if (asksWho && sent) { c.type = Type.WHO_SENT; return c; }

        // —— messaging (detected app decides the channel) ——
        if (startsWithAny(first, SEND_VERBS)) {
            // Only FACEBOOK gives MESSENGER_SEND. SMS and ANY both give WHATSAPP_SEND.
            c.type = (c.app == App.FACEBOOK)
                    ? Type.MESSENGER_SEND : Type.WHATSAPP_SEND;
            extractTarget(w, rw, 1, c, false);
            return c;
        }

        // —— CALL ——
        if (first.equals("اتصل") || first.equals("اتصلي") || first.equals("كلم")
                || first.equals("كلمي") || first.equals("كلملي") || first.equals("رن")
                || first.equals("اطلب") || first.equals("كلمه") || first.equals("اتصال")) {
            c.type = Type.CALL;
            // Only "رن" asks for digits, which lets extractTarget skip a leading "علي".
            extractTarget(w, rw, 1, c, first.equals("رن"));
            return c;
        }

        // —— read last / help ——
        boolean readVerb = false, messageWord = false;
        for (String x : w) {
            if (x.startsWith("اقر") || x.startsWith("اسمع")
                    || x.startsWith("قراه")) readVerb = true;
            if (x.startsWith("رساله") || x.startsWith("رسايل")
                    || x.equals("اخر") || (x.equals("جديد")
                    || x.equals("الجديده"))) messageWord = true;
        }
        // This catches read requests that the earlier block missed, for example a read verb with
        // the singular "رساله", which that block's message check does not accept.
        if (readVerb && messageWord) {
            c.type = Type.READ_LAST;
            if (c.app == App.ANY) c.app = App.SMS;
            return c;
        }
        // If no help word is found, the type stays UNKNOWN.
        for (String x : w) {
            if (x.startsWith("مساعد") || x.equals("ساعدني")
                    || x.equals("اوامر") || x.equals("الاوامر")
                    || x.equals("help")) { c.type = Type.HELP; break; }
        }
        return c;
    }

    /** Which messaging app the text mentions. */
    static App detectApp(String s) {
        // substring matching so suffixed forms ("واتساب") match too
        if (s.contains("واتس") || s.contains("وتس") || s.contains("whatsapp"))
            return App.WHATSAPP;
        // The checks are ordered, so text that mentions both WhatsApp and Facebook gives WHATSAPP.
        // The multi-word "اس ام اس" can match only because the whole string is searched.
        if (s.contains("فيس") || s.contains("ماسنجر") || s.contains("مسنجر")
                || s.contains("ميسنجر") || s.contains("messenger")
                || s.contains("facebook")) return App.FACEBOOK;
        if (s.contains("sms") || s.contains("اس ام اس") || s.contains("نصيه"))
            return App.SMS;
        return App.ANY;
    }
}
