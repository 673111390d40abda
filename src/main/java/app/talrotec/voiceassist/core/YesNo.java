package app.talrotec.voiceassist.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides whether a dictated answer means "yes" or "no".
 *
 * <p>Matching is by word, so an utterance with extra words still counts.
 *
 * <p>Words are matched after {@link ArabicText#normalize}.
 */
public final class YesNo {
    private YesNo() {}

    public enum Answer { YES, NO, UNKNOWN }

    private static final Set<String> YES = new HashSet<>(Arrays.asList(
            "ايوه", "ايوا", "اه", "ايو", "نعم", "تمام", "اكيد", "ابعت",
            "اتصل", "موافق", "ماشي", "طيب", "اوكي", "yes", "ok", "okay"));

    private static final Set<String> NO = new HashSet<>(Arrays.asList(
            "لا", "الغي", "الغاء", "وقف", "بلاش", "مش", "no", "cancel", "لاء"));

    public static Answer parse(String answer) {
        String norm = ArabicText.normalize(answer);
        boolean yes = false, no = false;
        for (String w : norm.split(" ")) {
            if (YES.contains(w)) yes = true;
            if (NO.contains(w)) no = true;
        }
        // Both kinds of word, or neither, leave the answer undecided.
        if (yes == no) return Answer.UNKNOWN;
        return yes ? Answer.YES : Answer.NO;
    }
}
