package app.talrotec.voiceassist.core;

import java.util.HashMap;
import java.util.Map;

/** The user's profile answers: cleaning, the age in digits or words, and the spoken summary. */
public final class Profile {
    private Profile() {}

    private static final Map<String, Integer> NUMS = new HashMap<>();

    static {
        String[][] words = {
            {"1", "واحد", "واحده"}, {"2", "اتنين", "اثنين"}, {"3", "تلاته", "ثلاثه", "تلات"},
            {"4", "اربعه", "اربع"}, {"5", "خمسه", "خمس"}, {"6", "سته", "ست"},
            {"7", "سبعه", "سبع"}, {"8", "تمانيه", "ثمانيه", "تمن"}, {"9", "تسعه", "تسع"},
            {"10", "عشره", "عشر"}, {"11", "حداشر", "احداشر"}, {"12", "اتناشر"},
            {"13", "تلتاشر"}, {"14", "اربعتاشر"}, {"15", "خمستاشر"}, {"16", "ستاشر"},
            {"17", "سبعتاشر"}, {"18", "تمنتاشر"}, {"19", "تسعتاشر"},
            {"20", "عشرين"}, {"30", "تلاتين", "ثلاثين"}, {"40", "اربعين"}, {"50", "خمسين"},
            {"60", "ستين"}, {"70", "سبعين"}, {"80", "تمانين", "ثمانين"}, {"90", "تسعين"},
            {"100", "ميه", "مايه", "مائه"},
        };
        for (String[] row : words) {
            for (int i = 1; i < row.length; i++) NUMS.put(row[i], Integer.parseInt(row[0]));
        }
    }

    /** What was typed, trimmed, with single spaces; "" for null. */
    public static String clean(String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ");
    }

    /** The age 1-120 from digits or Egyptian number words ("خمسة وتلاتين" is 35); else null. */
    public static Integer parseAge(String s) {
        String t = ArabicText.normalize(s).replaceAll(" (سنه|سنين|عام|عاما)$", "");
        if (t.matches("[0-9]{1,3}")) return inRange(Integer.parseInt(t));
        if (t.isEmpty()) return null;
        int sum = 0;
        for (String w : t.split(" ")) {
            Integer n = NUMS.get(w);
            if (n == null && w.startsWith("و")) n = NUMS.get(w.substring(1));
            if (n == null) return null;
            sum += n;
        }
        return inRange(sum);
    }

    private static Integer inRange(int age) {
        return age >= 1 && age <= 120 ? age : null;
    }

    /** A name of a single word. */
    public static boolean nameLooksShort(String name) {
        return !clean(name).contains(" ");
    }

    /** The first name, used to greet the user. */
    public static String callName(String fullName) {
        String c = clean(fullName);
        int space = c.indexOf(' ');
        return space < 0 ? c : c.substring(0, space);
    }

    /** One spoken sentence of the saved answers; a missing part is left out. */
    public static String summary(String name, String age, String address) {
        StringBuilder sb = new StringBuilder();
        if (!clean(name).isEmpty()) sb.append("اسمك ").append(clean(name));
        if (!clean(age).isEmpty()) {
            sb.append(sb.length() > 0 ? "، وسنك " : "سنك ").append(clean(age)).append(" سنة");
        }
        if (!clean(address).isEmpty()) {
            sb.append(sb.length() > 0 ? "، وعنوانك " : "عنوانك ").append(clean(address));
        }
        return sb.length() == 0 ? "" : sb.append(".").toString();
    }
}
