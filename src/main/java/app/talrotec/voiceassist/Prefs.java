package app.talrotec.voiceassist;

import android.content.Context;
import android.content.SharedPreferences;

import app.talrotec.voiceassist.core.Profile;

/** The app's settings and saved answers, on SharedPreferences. */
final class Prefs {
    private Prefs() {}

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("ayouni", Context.MODE_PRIVATE);
    }

    /** The name given by voice, else the profile's first name, else "". */
    static String callName(Context c) {
        String user = userName(c).trim();
        if (!user.isEmpty()) return user;
        String full = profileName(c);
        return full == null ? "" : Profile.callName(full);
    }

    static String userName(Context c) { return p(c).getString("user_name", ""); }

    static void setUserName(Context c, String name) {
        p(c).edit().putString("user_name", name).apply();
    }

    /** Null when no profile is saved. */
    static String profileName(Context c) { return p(c).getString("profile_name", null); }
    static String profileAge(Context c) { return p(c).getString("profile_age", null); }
    static String profileAddress(Context c) { return p(c).getString("profile_address", null); }

    static void setProfile(Context c, String name, String age, String address) {
        p(c).edit().putString("profile_name", name).putString("profile_age", age)
                .putString("profile_address", address).apply();
    }

    static boolean profileDone(Context c) {
        String name = profileName(c);
        return name != null && !name.trim().isEmpty();
    }

    /** The saved alarm times as a JSON array; "[]" when none. */
    static String alarms(Context c) { return p(c).getString("alarms", "[]"); }

    static void setAlarms(Context c, String json) {
        p(c).edit().putString("alarms", json).apply();
    }

    static long lastReadTime(Context c) { return p(c).getLong("last_read", 0); }

    static void setLastReadTime(Context c, long time) {
        p(c).edit().putLong("last_read", time).apply();
    }

    static int lastNotifiedUpdate(Context c) { return p(c).getInt("last_notified_update", 0); }

    static void setLastNotifiedUpdate(Context c, int versionCode) {
        p(c).edit().putInt("last_notified_update", versionCode).apply();
    }

    /** Reading new notifications aloud is on until the user turns it off. */
    static boolean readEnabled(Context c) { return p(c).getBoolean("read_enabled", true); }

    static void setReadEnabled(Context c, boolean on) {
        p(c).edit().putBoolean("read_enabled", on).apply();
    }
}
