package app.talrotec.voiceassist.core;

/** Shared, framework-free text helpers. */
public final class ArabicText {
    private ArabicText() {}

    /**
     * Strongest normalisation: fold Arabic letter variants (ة to ه, alif forms),
     * strip harakat + tatweel + punctuation, keep digits, lower-case, single spaces.
     */
    public static String normalize(String s) {
        // Null yields an empty string rather than an exception; plainSpeech does the same.
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // drop tashkeel (fatha/damma/kasra/sukun/shadda/fathatan..) and tatweel
            if ((c >= 0x064B && c <= 0x065F) || c == 0x0640 || c == 0x0670) continue;
            char n;
            switch (c) {
                case 'أ': case 'إ': case 'آ': case 'ٱ': // alif forms -> ا
                    n = 'ا'; break;
                case 'ى': // alif maqsura -> ي
                    n = 'ي'; break;
                case 'ة': // ta marbuta -> ه (loose)
                    n = 'ه'; break;
                // Digits map by offset, e.g. U+0663 gives '0' + 3 = '3'.
                default:
                    // Western digits pass through; map Arabic-Indic digits to them
                    if (c >= 0x0660 && c <= 0x0669) n = (char) ('0' + (c - 0x0660));
                    else if (c >= 0x06F0 && c <= 0x06F9) n = (char) ('0' + (c - 0x06F0));
                    else n = isPunct(c) ? ' ' : Character.toLowerCase(c);
            }
            out.append(n);
        }
        // Punctuation became spaces above, so "a،b" stays two words; collapsing afterwards leaves
        // single spaces and no leading or trailing ones.
        return out.toString().trim().replaceAll("\\s+", " ");
    }

    private static boolean isPunct(char c) {
        switch (c) {
            case '،': case '؟': case '؛': case '.': case ',': case '!': case '?':
            case ':': case ';': case '"': case '\'':
                return true;
            default:
                return false;
        }
    }

    /**
     * Human-readable cleanup for TTS. Unlike {@link #normalize} it PRESERVES Arabic
     * diacritics (harakat = pronunciation) and punctuation. Strips emoji/pictographic
     * glyphs so they are not spelled out, drops variation selectors / ZWJ / keycap
     * marks, collapses whitespace, but leaves the Arabic script + diacritics intact.
     */
    public static String plainSpeech(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        // Iterate by code point, not char: most emoji are surrogate pairs, and getType on a lone
        // half would not report OTHER_SYMBOL.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            // skip emoji / pictographic symbols, variation selectors, ZWJ, keycap mark
            if (cp == 0xFE0F || cp == 0xFE0E || cp == 0x200D || cp == 0x20E3) continue;
            int type = Character.getType(cp);
            // This also removes any non-emoji character in the same category, whatever its script.
            if (type == Character.OTHER_SYMBOL) continue; // most emoji live here
            out.appendCodePoint(cp);
        }
        return out.toString().trim().replaceAll("\\s+", " ");
    }
}
