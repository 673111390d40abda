package app.talrotec.voiceassist.core;

/** Pure builder for the battery status sentence. */
public final class BatterySpeech {
    private BatterySpeech() {}

    /**
     * @param percent     0-100; any other value counts as unknown
     * @param isCharging  currently charging
     */
    public static String speech(int percent, boolean isCharging) {
        if (percent < 0 || percent > 100) return "معرفتش أعرف نسبة البطارية.";
        String base;
        // Bands: 90-100 near full, 50-89, 20-49, below 20 low with a charge prompt.
        if (percent >= 90) base = "البطارية شبه مليانة، " + percent + " في المية.";
        else if (percent >= 50) base = "البطارية " + percent + " في المية، تمام.";
        else if (percent >= 20) base = "البطارية " + percent + " في المية.";
        else base = "البطارية واطية، " + percent + " في المية. اشحن التليفون.";
        // Charging only appends a clause, so 15 while charging still gives the low warning.
        return isCharging ? base + " والتليفون بيشحن دلوقتي." : base;
    }
}
