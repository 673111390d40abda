package app.talrotec.voiceassist;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.talrotec.voiceassist.core.CommandParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small in-memory map of notifications that can be answered, keyed by the
 * notification key. Each entry keeps the PendingIntent and RemoteInput needed
 * to send a reply without opening the app. The oldest entries are evicted
 * once the map grows beyond MAX.
 */
final class ReplyStore {

    private static final int MAX = 50;
    /**
     * Insertion-ordered. All map access is synchronized on the class.
     */
    private static final Map<String, Target> MAP = new LinkedHashMap<>();
    private static String lastKey;

    static final class Target {
        String key;
        String pkg;
        CommandParser.App app;
        String sender;
        RemoteInput[] inputs;
        PendingIntent intent;
    }

    private ReplyStore() {}

    /** Register or refresh one notification's reply capability. */
    static synchronized void put(String key, String pkg, CommandParser.App app,
                                 String sender, RemoteInput[] inputs, PendingIntent intent) {
        Target t = new Target();
        t.key = key;
        t.pkg = pkg;
        t.app = app;
        t.sender = sender;
        t.inputs = inputs;
        t.intent = intent;
        // Putting an existing key into a LinkedHashMap keeps its old position, so it is removed
        // first to move it to the newest end.
        MAP.remove(key); // re-insert so insertion order ~= recency: eviction pops the OLDEST
        MAP.put(key, t);
        // Evicts from the oldest end. With MAX 50, the 51st distinct key drops the first one.
        while (MAP.size() > MAX) {
            MAP.remove(MAP.keySet().iterator().next());
        }
    }

    /** Mark this key as the latest message notification, if it is known. */
    static synchronized void markLast(String key) {
        // Unknown keys are ignored. The key can still be evicted later, and then last() returns
        // null.
        if (key != null && MAP.containsKey(key)) lastKey = key;
    }

    // The target to use for a voice reply.
    static synchronized Target last() {
        return lastKey == null ? null : MAP.get(lastKey);
    }

    /** Send a reply through the notification's RemoteInput. */
    static boolean send(Context ctx, Target target, String text) {
        try {
            final Intent fill = new Intent();
            final Bundle bundle = new Bundle();
            // Fill every result key with the same text.
            for (RemoteInput ri : target.inputs) {
                bundle.putCharSequence(ri.getResultKey(), text);
            }
            RemoteInput.addResultsToIntent(target.inputs, fill, bundle);
            target.intent.send(ctx.getApplicationContext(), 0, fill);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
