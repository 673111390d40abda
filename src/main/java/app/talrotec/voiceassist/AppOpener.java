/*
 * Turns a spoken app name into a launch and returns a short Arabic phrase to speak or show. The
 * name is normalized and looked up in a curated alias table, then retried without a leading
 * two-letter article. An alias leads either to a package launch intent or to a built-in action.
 * Failing that, all launcher activities are matched by label through ContactMatcher, and a hit is
 * opened only when it is the single distinct match. Any exception becomes a failure phrase instead
 * of propagating.
 */
package app.talrotec.voiceassist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.provider.Settings;

import app.talrotec.voiceassist.core.ArabicText;
import app.talrotec.voiceassist.core.ContactMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Opens launchable apps by (Arabic or English) name. */
final class AppOpener {
    // Curated spoken names -> known package (tried first).
    private static final Map<String, String> ALIAS = new HashMap<>();
    static {
        // In each row the first element is the target, either a package or special: plus a
        // built-in name, and the rest are spoken aliases. Keys are normalized here so they compare
        // with normalized input. An alias repeated in a later row would overwrite the earlier
        // target.
        String[][] m = {
                {"com.whatsapp", "واتساب", "واتس", "وتس", "واتسب"},
                {"com.facebook.katana", "فيسبوك", "فيس", "فيس بوك"},
                {"com.facebook.orca", "ماسنجر", "مسنجر", "ميسنجر"},
                {"com.google.android.youtube", "يوتيوب"},
                {"com.android.chrome", "كروم", "جوجل كروم", "متصفح", "المتصفح"},
                {"org.telegram.messenger", "تيليجرام", "تليجرام"},
                {"com.instagram.android", "انستجرام", "انستا"},
                {"com.zhiliaoapp.musically", "تيك توك", "تيكتوك"},
                {"com.google.android.apps.maps", "خرايط", "خرائط", "جوجل ماب", "ماب"},
                // Built-ins resolved via intents / Settings, not a package.
                {"special:camera", "كاميرا"},
                {"special:settings", "اعدادات", "الاعدادات"},
                {"special:dialer", "تليفون", "هاتف", "اتصال"},
                {"special:sms", "رسايل", "رسائل"}
        };
        for (String[] row : m) {
            for (int i = 1; i < row.length; i++) ALIAS.put(ArabicText.normalize(row[i]), row[0]);
        }
    }
    private AppOpener() {}

    private static String stripAl(String s) {
        // The length check keeps at least two characters after stripping, so a five-character word
        // becomes three characters but a three-character word stays whole.
        return s.startsWith("ال") && s.length() > 3 ? s.substring(2) : s;
    }

    /** Returns a short Arabic confirmation/error to speak/show. */
    static String open(Context c, String spokenName) {
        String key = ArabicText.normalize(spokenName);
        // The exact key wins, and the stripped form is only a second try. k is kept for the fuzzy
        // retry below.
        String k = ALIAS.containsKey(key) ? key : stripAl(key);
        String pkg = ALIAS.get(k);
        try {
            if (pkg != null) {
                if (pkg.startsWith("special:")) {
                    // substring(8) removes the eight-character special: prefix.
                    return openSpecial(c, pkg.substring(8), spokenName);
                }
                Intent li = c.getPackageManager().getLaunchIntentForPackage(pkg);
                // WhatsApp Business is a separate package.
                if (li == null && "com.whatsapp".equals(pkg)) {
                    li = c.getPackageManager().getLaunchIntentForPackage("com.whatsapp.w4b");
                }
                if (li != null) {
                    li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    c.startActivity(li);
                    return "بفتح " + spokenName + ".";
                }
            }
            // Fuzzy fallback over installed apps.
            Intent base = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = c.getPackageManager();
            List<ResolveInfo> apps = pm.queryIntentActivities(base, 0);
            List<ContactMatcher.Entry> entries = new ArrayList<>();
            for (ResolveInfo ri : apps) {
                CharSequence label = ri.loadLabel(pm);
                // The Entry's number field carries the package name, which is read back when
                // launching the single hit.
                entries.add(new ContactMatcher.Entry(String.valueOf(label),
                        ri.activityInfo.packageName));
            }
            List<ContactMatcher.Entry> hits = ContactMatcher.match(entries, key);
            // The second pass runs only when stripping the article actually changed the key.
            if (hits.isEmpty() && !k.equals(key)) {
                hits = ContactMatcher.match(entries, k);
            }
            if (hits.isEmpty()) return "ملقيتش تطبيق اسمه " + spokenName + ".";
            List<String> names = ContactMatcher.distinctNames(hits);
            // More than one distinct label is ambiguous, so the first two are read out and the
            // user is asked for the full name.
            if (names.size() > 1) {
                return "لقيت أكتر من تطبيق: " + names.get(0) + "، " + names.get(1)
                        + ". قول الاسم كامل.";
            }
            Intent li = pm.getLaunchIntentForPackage(hits.get(0).number);
            if (li == null) return "معرفتش أفتح " + spokenName + ".";
            li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(li);
            // Confirms with the matched app's label, not the spoken words.
            return "بفتح " + hits.get(0).name + ".";
        } catch (Exception e) {
            return "معرفتش أفتح " + spokenName + ".";
        }
    }

    private static String openSpecial(Context c, String which, String spokenName) {
        Intent it;
        switch (which) {
            case "camera":
                it = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA); break;
            case "settings":
                it = new Intent(Settings.ACTION_SETTINGS); break;
            case "dialer":
                it = new Intent(Intent.ACTION_DIAL); break;
            // Any other suffix, which in the table is only sms, opens the default messaging app
            // through a selector.
            default:
                it = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                        Intent.CATEGORY_APP_MESSAGING);
        }
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(it);
        return "بفتح " + spokenName + ".";
    }
}
