package app.talrotec.voiceassist.core;

/** Spoken phone numbers: telling them from names, and the form that wa.me takes. */
public final class PhoneNumber {
    private PhoneNumber() {}

    /** Digits (at least three), possibly with a leading + and spaces, rather than a name. */
    public static boolean looksLikeNumber(String s) {
        return ArabicText.normalize(s).replace(" ", "").matches("\\+?[0-9]{3,}");
    }

    /**
     * The international digits, without + or 00; a local number's leading 0 is replaced by the
     * country code ("01001234567" with "20" gives "201001234567").
     */
    public static String toWhatsApp(String number, String countryCode) {
        String n = ArabicText.normalize(number);
        String digits = n.replaceAll("[^0-9]", "");
        if (n.startsWith("+")) return digits;
        if (digits.startsWith("00")) return digits.substring(2);
        if (digits.startsWith("0")) return countryCode + digits.substring(1);
        return digits;
    }
}
