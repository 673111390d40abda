package app.talrotec.voiceassist.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts an Arabic time phrase to a concrete reminder.
 *
 * <p>It understands both absolute times ("the clock is 10 at night") and durations
 * ("in 5 minutes", "in 2 and a half hours", "in half an hour").
 *
 * <p>A phrase is a duration when "بعد" comes before any clock phrase ("الساعه" + number);
 * otherwise a clock phrase produces a wall-clock time.
 *
 * <p>Numbers may come as digits ("بعد 45 دقيقه") or as Arabic words. Both are handled.
 *
 * <p>Pure Java (no android.* imports).
 */
public final class TimeParser {
    private TimeParser() {}

    // ---- number words --------------------------------------------------------------

    private static final Map<String, Integer> NUMS = new HashMap<>();

    static {
        String[][] words = {
            {"1", "واحد", "واحده"},
            {"2", "اتنين", "اثنين", "اثنان"},
            {"3", "تلاته", "ثلاثه", "تلات", "ثلاث"},
            {"4", "اربعه", "اربع"},
            {"5", "خمسه", "خمس"},
            {"6", "سته", "ست"},
            {"7", "سبعه", "سبع"},
            {"8", "تمانيه", "ثمانيه", "تمان", "ثمان"},
            {"9", "تسعه", "تسع"},
            {"10", "عشره", "عشر"},
            {"11", "احداشر", "احدعشر"},
            {"12", "اتناشر", "اثناعشر"},
        };
        for (String[] row : words) {
            for (int i = 1; i < row.length; i++) {
                NUMS.put(row[i], Integer.parseInt(row[0]));
            }
        }
    }

    /** Value of a number token: digits or a Spoken-Arabic number word; null otherwise. */
    static Integer numberOf(String tok) {
        if (tok.matches("[0-9]{1,3}")) return Integer.parseInt(tok);
        if (NUMS.containsKey(tok)) return NUMS.get(tok);
        if (tok.startsWith("و") && tok.length() > 1) {
            String rest = tok.substring(1);
            if (rest.matches("[0-9]{1,3}")) return Integer.parseInt(rest);
            if (NUMS.containsKey(rest)) return NUMS.get(rest);
        }
        return null;
    }

    /**
     * Minutes encoded by an Arabic fraction word ("نص", "نصف", "ربع", "تلت", "ثلث"),
     * optionally prefixed with "و"; 0 for any other token.
     */
    static int fraction(String tok) {
        String t = tok.startsWith("و") && tok.length() > 1 ? tok.substring(1) : tok;
        switch (t) {
            case "ربع":
                return 15;
            case "نص":
            case "نصف":
                return 30;
            case "تلت":
            case "ثلث":
                return 20;
            default:
                return 0;
        }
    }

    // ---- duration units ------------------------------------------------------------

    private static boolean isHourUnit(String t) {
        return t.startsWith("ساع");
    }

    private static boolean isMinUnit(String t) {
        return t.startsWith("دقيق")
            || t.startsWith("دقاي")
            || t.startsWith("دقائ")
            || t.startsWith("دقا");
    }

    private static String spokenDuration(int totalMinutes) {
        int h = totalMinutes / 60;
        int m = totalMinutes % 60;
        StringBuilder sb = new StringBuilder("بعد ");
        if (h == 1) {
            sb.append("ساعة");
        } else if (h == 2) {
            sb.append("ساعتين");
        } else if (h > 2) {
            sb.append(h).append(h <= 10 ? " ساعات" : " ساعة");
        }
        if (h > 0 && m > 0) sb.append(" و");
        if (m == 1) {
            sb.append("دقيقة");
        } else if (m == 2) {
            sb.append("دقيقتين");
        } else if (m > 0) {
            sb.append(m).append(m <= 10 ? " دقايق" : " دقيقة");
        }
        return sb.toString();
    }

    /** Spoken wall-clock time like "الساعة 10 ونص بالليل". */
    public static String spokenClock(int hour, int minute) {
        String tail = "";
        int h = hour;
        if (minute == 0) tail = "";
        else if (minute == 30) tail = " ونص";
        else if (minute == 15) tail = " وربع";
        else if (minute == 20) tail = " وتلت";
        else if (minute == 45) { h = (hour + 1) % 24; tail = " إلا ربع"; }
        else if (minute == 40) { h = (hour + 1) % 24; tail = " إلا تلت"; }
        else if (minute == 1) tail = " ودقيقة";
        else if (minute == 2) tail = " ودقيقتين";
        else tail = minute <= 10 ? " و" + minute + " دقايق" : " و" + minute + " دقيقة";

        int h12 = (h % 12 == 0) ? 12 : (h % 12);
        String period = "بالليل";
        if (hour >= 5) {
            if (hour < 12) period = "الصبح";
            else if (hour < 15) period = "الضهر";
            else if (hour < 18) period = "العصر";
            else if (hour < 21) period = "المغرب";
        }
        return "الساعة " + h12 + tail + " " + period;
    }

    // ---- result --------------------------------------------------------------------

    /** Outcome of parsing: a timer delay in {@link #seconds}, an absolute ({@link #hour},{@link #minute}), or an {@link #error}. */
    public static final class Result {
        public final boolean timer;        // true => relative duration; seconds is the delay
        public final int seconds;
        public final int hour;
        public final int minute;
        public final String spoken;
        public final String error;         // non-null => reject ("ماقدرش أظبط تنبيه لأكتر من 24 ساعة.")

        Result(boolean timer, int seconds, int hour, int minute, String spoken, String error) {
            this.timer = timer;
            this.seconds = seconds;
            this.hour = hour;
            this.minute = minute;
            this.spoken = spoken;
            this.error = error;
        }
    }

    // ---- parse ---------------------------------------------------------------------

    /**
     * @param raw    the user's phrase (will be normalized here)
     * @param nowHour  current hour of the day, 0-23
     * @param nowMinute  current minute
     * @return a Result, or null if no parsable time found
     */
    public static Result parse(String raw, int nowHour, int nowMinute) {
        String text = ArabicText.normalize(raw);
        if (text.isEmpty()) return null;
        String[] words = text.split(" ");
        final int DAY = 24 * 60;
        int nowTotal = nowHour * 60 + nowMinute;

        // "بكرة" / "غدا": the wall-clock time is meant for tomorrow
        boolean tomorrow = false;
        for (String w : words) {
            if (w.startsWith("بكر") || w.equals("غدا")) tomorrow = true;
        }

        // find where a clock phrase begins: "الساعه" or "ساعه" followed by a number
        int hourIdx = -1;
        for (int i = 0; i < words.length - 1; i++) {
            if (words[i].equals("الساعه") || (words[i].equals("ساعه") && numberOf(words[i + 1]) != null)) {
                if (numberOf(words[i + 1]) != null) { hourIdx = i; break; }
            }
        }

        // "بعد" before any clock phrase => duration relative to now
        int baadaIdx = -1;
        for (int i = 0; i < words.length; i++) if (words[i].equals("بعد")) { baadaIdx = i; break; }

        if (baadaIdx >= 0 && (hourIdx < 0 || baadaIdx < hourIdx)) {
            int total = 0, extraSeconds = 0;
            boolean any = false;
            for (int i = baadaIdx + 1; i < words.length; i++) {
                String w = words[i];
                Integer num = numberOf(w);
                if (w.equals("ساعتين")) { total += 120; any = true; continue; }
                if (w.equals("دقيقتين")) { total += 2; any = true; continue; }

                int fractionMinutes = fraction(w);
                // "نص ساعة" / "ربع ساعة": a bare fraction word before an hour unit.
                if (fractionMinutes > 0 && !w.startsWith("و") && i + 1 < words.length && isHourUnit(words[i + 1])) {
                    total += fractionMinutes; i++; any = true; continue;
                }
                if (num != null && i + 1 < words.length && isHourUnit(words[i + 1])) {
                    total += num * 60; i++; any = true; continue;
                }
                if (num != null && i + 1 < words.length && isMinUnit(words[i + 1])) {
                    total += num; i++; any = true; continue;
                }
                if (isHourUnit(w)) { total += 60; any = true; continue; }
                if (isMinUnit(w)) { total += 1; any = true; continue; }
                // a fraction after a counted unit ("ساعتين ونص") adds to it; after minutes it is a
                // fraction of a minute, and as many seconds as an hour's fraction has minutes
                if (any && fractionMinutes > 0) {
                    if (isMinUnit(words[i - 1])) extraSeconds += fractionMinutes;
                    else total += fractionMinutes;
                }
            }
            if (any && total > 0) {
                if (total > DAY) return new Result(true, 0, 0, 0, "", "ماقدرش أظبط تنبيه لأكتر من 24 ساعة.");
                return new Result(true, total * 60 + extraSeconds, 0, 0, spokenDuration(total)
                        + (extraSeconds > 0 ? " و" + extraSeconds + " ثانية" : ""), null);
            }
            return null;
        }

        // absolute "at the hour"
        if (hourIdx < 0) return null;
        int hour = numberOf(words[hourIdx + 1]);
        final int namedHour = hour; // "ستة إلا ربع" names 6 though the hour is 5; periods go by it
        int j = hourIdx + 2;

        int minute = 0;
        if (j < words.length) {
            String mt = words[j];
            if (mt.equals("الا") && j + 1 < words.length) {
                // "إلا ربع / تلت / X دقايق" -> minute = 60 - X, hour minus one
                int back = fraction(words[j + 1]);
                Integer bn = numberOf(words[j + 1]);
                if (back <= 0 && bn != null) back = bn;
                if (back > 0) { minute = 60 - back; hour -= 1; }
            } else {
                int mfract = fraction(mt);
                if (mfract > 0) {
                    minute = mfract;
                } else if (mt.equals("و") && j + 1 < words.length && numberOf(words[j + 1]) != null) {
                    minute = numberOf(words[j + 1]);
                } else if (mt.startsWith("و") && numberOf(mt) != null) {
                    minute = numberOf(mt);
                } else if (mt.matches("[0-9]{1,2}") && Integer.parseInt(mt) < 60
                        && !(j + 1 < words.length && isMinUnit(words[j + 1]))) {
                    minute = Integer.parseInt(mt);
                }
            }
        }

        if (hour < 0) hour += 12;
        if (minute < 0 || minute > 59 || hour > 23) return null;

        // Day-period words decide between the AM and PM reading of hours up to 12.
        boolean morning = false, night = false, evening = false, noon = false;
        for (String w : words) {
            if (w.equals("الصبح") || w.equals("صباحا") || w.equals("صباح")
                    || w.equals("الفجر") || w.equals("فجرا")) morning = true;
            if (w.equals("بالليل") || w.equals("بليل") || w.equals("الليل") || w.equals("ليلا"))
                night = true;
            if (w.equals("مساء") || w.equals("مساءا") || w.equals("العصر")
                    || w.equals("المغرب") || w.equals("العشا") || w.equals("عصرا")) evening = true;
            if (w.equals("الضهر") || w.equals("الظهر") || w.equals("ظهرا") || w.equals("ضهرا")) noon = true;
        }

        if (hour <= 12) {
            if (morning) {
                hour %= 12;
            } else if (night) {
                // 12 at night is midnight; named hours 1-5 stay early morning, 6-11 become evening
                // hours.
                if (hour == 12) {
                    hour = 0;
                } else if (namedHour > 5) {
                    int shifted = hour + 12;
                    if (shifted <= 23) hour = shifted;
                }
            } else if (evening || noon) {
                if (namedHour != 12) hour += 12;
            } else {
                // No period word: take whichever of the AM and PM readings comes sooner. Tomorrow,
                // an hour before 12 is taken in the morning, the reading that can fall within 24
                // hours.
                int am = hour % 12 * 60 + minute;
                int pm = am + 720;
                int toAm = ((am - nowTotal) % DAY + DAY) % DAY;
                int toPm = ((pm - nowTotal) % DAY + DAY) % DAY;
                hour = ((!tomorrow || hour == 12)
                        && (toAm == 0 ? DAY : toAm) > (toPm == 0 ? DAY : toPm) ? pm : am) / 60;
            }
        }
        int target = hour * 60 + minute;

        if (tomorrow) {
            int delay = DAY - nowTotal + target;
            if (delay > DAY) {
                delay -= (delay / DAY > 1 ? 1 : 0) * DAY;
            }
            if (delay > DAY) return new Result(true, 0, 0, 0, "", "ماقدرش أظبط تنبيه لبكرة بعد أكتر من 24 ساعة من دلوقتي. قول بعد كام ساعة.");
            return new Result(true, delay * 60, 0, 0, "بكرة " + spokenClock(hour, minute), null);
        }

        return new Result(false, 0, hour, minute, spokenClock(hour, minute), null);
    }
}
