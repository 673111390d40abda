package app.talrotec.voiceassist.core;

import java.util.LinkedHashSet;
import java.util.List;

/** Joins the texts found on a screen into one speakable string. */
public final class ScreenText {
    private ScreenText() {}

    /** Each text cleaned for speech, blanks and repeats dropped, at most maxChars long. */
    public static String join(List<String> texts, int maxChars) {
        LinkedHashSet<String> parts = new LinkedHashSet<>();
        for (String t : texts) {
            String p = ArabicText.plainSpeech(t);
            if (!p.isEmpty()) parts.add(p);
        }
        String all = String.join("، ", parts);
        return all.length() <= maxChars ? all : all.substring(0, maxChars).replaceAll("[،\\s]+$", "");
    }
}
