package app.talrotec.voiceassist;

import android.content.Context;

import app.talrotec.voiceassist.core.CommandParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The log of captured message notifications, newest last, kept in the app's own storage so it
 * survives the process. Bounded to MAX entries.
 */
final class NotifLog {
    private static final int MAX = 50;

    static final class Entry {
        String key;
        CommandParser.App app;
        String sender;
        String text;
        long time;
    }

    private NotifLog() {}

    private static JSONArray load(Context c) {
        try {
            return new JSONArray(c.getSharedPreferences("notif_log", Context.MODE_PRIVATE)
                    .getString("entries", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Adds one message; the same text under the same key (a re-post) is logged once. */
    static synchronized void add(Context c, String key, CommandParser.App app, String sender,
                                 String text, long time) {
        try {
            JSONArray old = load(c);
            for (int i = 0; i < old.length(); i++) {
                JSONObject o = old.getJSONObject(i);
                if (o.getString("key").equals(key) && o.getString("text").equals(text)) return;
            }
            JSONArray keep = new JSONArray();
            for (int i = Math.max(0, old.length() - MAX + 1); i < old.length(); i++) {
                keep.put(old.get(i));
            }
            keep.put(new JSONObject().put("key", key).put("app", app.name())
                    .put("sender", sender).put("text", text).put("time", time));
            c.getSharedPreferences("notif_log", Context.MODE_PRIVATE).edit()
                    .putString("entries", keep.toString()).apply();
        } catch (Exception ignored) { }
    }

    /** Newest first, at most limit, of one app or of all for App.ANY. */
    static synchronized List<Entry> recent(Context c, CommandParser.App app, int limit) {
        List<Entry> out = new ArrayList<>();
        JSONArray all = load(c);
        for (int i = all.length() - 1; i >= 0 && out.size() < limit; i--) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            Entry e = new Entry();
            e.key = o.optString("key");
            e.app = CommandParser.App.valueOf(o.optString("app", "ANY"));
            e.sender = o.optString("sender");
            e.text = o.optString("text");
            e.time = o.optLong("time");
            if (app == CommandParser.App.ANY || e.app == app) out.add(e);
        }
        return out;
    }

    /** The Arabic name spoken after "على". */
    static String appLabel(CommandParser.App app) {
        switch (app) {
            case WHATSAPP: return "الواتساب";
            case FACEBOOK: return "الماسنجر";
            case SMS: return "الرسايل النصية";
            default: return "التليفون";
        }
    }
}
