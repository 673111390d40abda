package app.talrotec.voiceassist.core;

/** Today's date as one Egyptian Arabic sentence. */
public final class Dates {
    private Dates() {}

    private static final String[] WEEKDAYS = {
            "الحد", "الاتنين", "التلات", "الأربع", "الخميس", "الجمعة", "السبت"};
    private static final String[] MONTHS = {
            "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
            "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    /** @param month 1-12; @param weekday 0 = Sunday ... 6 = Saturday */
    public static String spokenDate(int year, int month, int day, int weekday) {
        return "النهارده يوم " + WEEKDAYS[weekday] + "، " + day + " " + MONTHS[month - 1]
                + " " + year + ".";
    }
}
