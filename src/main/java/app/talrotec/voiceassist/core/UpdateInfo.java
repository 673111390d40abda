package app.talrotec.voiceassist.core;

import java.util.Map;

/** A newer build published in the update manifest. */
public final class UpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final String apk;      // download URL
    public final String notes;    // optional changelog line

    UpdateInfo(int versionCode, String versionName, String apk, String notes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk;
        this.notes = notes;
    }

    /** Should THIS device be told about this update? Only when strictly newer than what it has. */
    public boolean shouldNotify(int currentVersionCode) {
        return versionCode > currentVersionCode;
    }

    /** The message announcing an available download. */
    public String message() {
        return "الإصدار " + versionName
            + " متاح. تحمّله من هنا وتثبّته فوق النسخة اللي عندك، مش هتتمسح حاجة.";
    }

    /**
     * Parses the manifest:
     *   {"apps": {"<appKey>": {"versionCode": 5, "versionName": "1.9", "apk": "https://...",
     *                          "notes": "..."}}}
     * Returns null when the entry is missing, malformed, not strictly newer, or the apk
     * link is not http(s).
     */
    public static UpdateInfo fromJson(String json, String appKey, int currentVersionCode) {
        try {
            Map<String, Object> root = MiniJson.object(MiniJson.parse(json));
            if (root == null) return null;
            Map<String, Object> apps = MiniJson.object(root.get("apps"));
            if (apps == null) return null;
            Map<String, Object> entry = MiniJson.object(apps.get(appKey));
            if (entry == null) return null;

            int code = MiniJson.integer(entry.get("versionCode"), -1);
            String name = MiniJson.string(entry.get("versionName"), "").trim();
            String apk = MiniJson.string(entry.get("apk"), "").trim();
            String notes = MiniJson.string(entry.get("notes"), "").trim();

            if (code <= currentVersionCode) return null;  // not newer: nothing to say
            if (name.isEmpty()) return null;
            if (!apk.startsWith("https://") && !apk.startsWith("http://")) return null;

            return new UpdateInfo(code, name, apk, notes);
        } catch (Exception e) {
            return null;
        }
    }
}
