package app.talrotec.voiceassist;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Queues speech until the engine is ready, supports completion callbacks, and
 * gives up gracefully if the engine fails to initialize (never blocks the app):
 * once failed, every completion callback runs right away.
 */
public final class Speaker {

    private static Speaker inst;

    public static synchronized Speaker get(Context c) {
        // Holds the application context, so the process-wide instance never keeps an activity
        // alive.
        if (inst == null) inst = new Speaker(c.getApplicationContext());
        return inst;
    }

    private static final long INIT_TIMEOUT_MS = 8000L;

    private TextToSpeech tts;
    private boolean ready, failed, arabic;
    private int counter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<Item> pending = new ArrayList<>();
    /**
     * Completion callbacks keyed by utterance id. Always touched under the lock, because progress
     * events may come off the main thread.
     */
    private final HashMap<String, Runnable> callbacks = new HashMap<>();

    private static final class Item {
        final String text; final Runnable done; final boolean flush;
        final boolean alarm; // speak on the alarm stream
        Item(String t, Runnable d, boolean f, boolean a) {
            text = t; done = d; flush = f; alarm = a;
        }
    }

    private Speaker(Context c) {
        tts = new TextToSpeech(c, this::onInit);
        // Watchdog: if init has not finished after 8000 ms, queued callbacks run anyway.
        main.postDelayed(this::initTimeout, INIT_TIMEOUT_MS);
    }

    // Watchdog: if the engine has not come up in time, mark it failed and
    // run the callbacks of everything queued so far.
    private synchronized void initTimeout() {
        if (ready || failed) return;
        failed = true;
        for (Item it : pending) {
            if (it.done != null) main.post(it.done);
        }
        pending.clear();
    }

    private synchronized void onInit(int status) {
        // A late success clears a failure set by the timeout, so the engine becomes usable. Items
        // the timeout dropped are not replayed.
        if (status == TextToSpeech.SUCCESS) failed = false;
        if (status != TextToSpeech.SUCCESS) {
            failed = true;
            for (Item it : pending) if (it.done != null) main.post(it.done);
            pending.clear();
            return;
        }
        int r = tts.setLanguage(new Locale("ar", "EG"));
        // Egyptian Arabic first, then generic Arabic. arabic stays false if both are rejected.
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            r = tts.setLanguage(new Locale("ar")); // حرفية فصحى كحل أخير
        }
        arabic = (r >= 0);
        tts.setSpeechRate(0.95f); // كلام مريح قد ما يبقى
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String id) {}
            // Errors also fire the callback, so anyone waiting still proceeds.
            public void onDone(String id) { fire(id); }
            public void onError(String id) { fire(id); }
            // onStop removes without firing — use synchronized block
            // to respect the single-writer invariant on `callbacks`.
            public void onStop(String id, boolean aborted) {
                synchronized (Speaker.this) { callbacks.remove(id); }
            }
        });
        ready = true;
        // Replayed in order with their own flush flags, so a later urgent item cuts off earlier
        // queued ones.
        for (Item it : pending) speakNow(it);
        pending.clear();
    }

    private void fire(String id) {
        Runnable r;
        synchronized (this) { r = callbacks.remove(id); }
        if (r != null) main.post(r);
    }

    /**
     * Callers hold the lock.
     */
    private void speakNow(Item it) {
        String id = "u" + (counter++);
        // Registered before speak(), so a very fast onDone still finds it.
        if (it.done != null) callbacks.put(id, it.done);
        Bundle params = null;
        if (it.alarm) {
            params = new Bundle();
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
                    AudioManager.STREAM_ALARM);
        }
        int queueMode = it.flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
        int ret = tts.speak(it.text, queueMode, params, id);
        // The engine refused the text, so the callback runs now.
        if (ret != TextToSpeech.SUCCESS) fire(id);
    }

    public synchronized void speak(String text) {
        speak(text, null, false);
    }

    /**
     * @param done    run on the main thread when this utterance *ends* (or
     *                immediately if the engine is dead / the timeout fired).
     * @param urgent  flush any queued speech first.
     */
    public synchronized void speak(String text, Runnable done, boolean urgent) {
        Item it = new Item(text,done,urgent,false);
        // Engine dead (failed): bypass the queue, call done immediately.
        if (failed) { if (done != null) main.post(done); return; }
        if (!ready) { pending.add(it); return; }
        speakNow(it);
    }

    /**
     * Speak text on the alarm stream. If the engine is dead, the done
     * callback runs immediately.
     */
    public synchronized void speakAlarm(String text, Runnable done) {
        // Alarm speech never flushes the queue.
        Item it = new Item(text,done,false,true);
        if (failed) { if (done != null) main.post(done); return; }
        if (!ready) { pending.add(it); return; }
        speakNow(it);
    }

    public synchronized void stop() {
        // Before the engine is ready, queued items are kept, not cleared.
        if (ready) tts.stop();
    }

    public synchronized boolean isFailed() { return failed; }
    public synchronized boolean isReady() { return ready; }
    public synchronized boolean isArabicAvailable() { return ready && arabic; }
}
