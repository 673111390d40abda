package app.talrotec.voiceassist;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.talrotec.voiceassist.core.ScreenText;

import java.util.ArrayList;
import java.util.List;

/** Optional accessibility service: press & HOLD either volume key (~1s) to LAUNCH
 *  the voice assistant from anywhere. Also reads the current screen on request.
 *  Returns false so normal volume still works. */
public class VolumeKeyService extends AccessibilityService {
    /**
     * Set on connect and cleared on unbind or destroy. Static helpers check it to know whether the
     * service is live.
     */
    private static VolumeKeyService inst; // live instance if enabled
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main handler once a volume key has been held about one second.
     */
    private final Runnable fire = () -> {
        // Haptic confirmation first, then open the app.
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= 26)
                    v.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
                else v.vibrate(30);
            }
        } catch (Exception ignored) {}
        // NEW_TASK is needed to start an activity from a service. CLEAR_TOP reuses a VoiceActivity
        // already in its task.
        startActivity(new Intent(this, VoiceActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    };

    @Override
    protected void onServiceConnected() { super.onServiceConnected(); inst = this; }

    @Override
    public boolean onUnbind(Intent intent) {
        // The field is cleared only if it still points to this instance, so a newer connected
        // instance is not wiped.
        if (inst == this) inst = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() { if (inst == this) inst = null; super.onDestroy(); }

    /** True when the service is enabled and running. */
    static boolean isRunning() { return inst != null; }

    /** Read the current screen aloud after a delay. No-op when the service isn't running. */
    static void readScreenSoon(long delayMs) {
        // Read once into a local so a concurrent unbind cannot null it between the check and the
        // post.
        VolumeKeyService service = inst;
        if (service != null) service.h.postDelayed(service::readNow, delayMs);
    }

    private void readNow() {
        try {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root == null) { Speaker.get(this).speak("مقدرتش أقرا الشاشة دلوقتي.", null, false); return; }
            ArrayList<String> texts = new ArrayList<>();
            collect(root, texts, new int[]{0});
            String screen = ScreenText.join(texts, 1500);
            Speaker.get(this).speak(screen.isEmpty() ? "مفيش نص ظاهر على الشاشة أقدر أقراه."
                    : "على الشاشة: " + screen, null, false);
        } catch (Exception e) {
            Speaker.get(this).speak("مقدرتش أقرا الشاشة دلوقتي.", null, false);
        }
    }

    private void collect(AccessibilityNodeInfo n, List<String> out, int[] budget) {
        // Roughly 601 nodes are visited at most. Invisible nodes still spend budget, and their
        // whole subtree is skipped.
        if (n == null || budget[0]++ > 600 || !n.isVisibleToUser()) return;
        CharSequence t = n.getText();
        // Nodes without text, such as icons, fall back to their content description.
        if (t == null || t.length() == 0) t = n.getContentDescription();
        if (t != null && t.length() > 0) out.add(t.toString());
        // If a child lookup throws, the remaining siblings under this node are skipped, but the
        // rest of the walk goes on.
        try { for (int i = 0; i < n.getChildCount(); i++) collect(n.getChild(i), out, budget); }
        catch (Exception ignored) {}
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {}
    @Override
    public void onInterrupt() {}

    @Override
    protected boolean onKeyEvent(KeyEvent ev) {
        int code = ev.getKeyCode();
        if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Only the first ACTION_DOWN starts the timer. Auto-repeat events while the key is
            // held must not restart it.
            if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) {
                h.removeCallbacks(fire);
                // ~1s hold opens the assistant; a quick tap keeps its volume role.
                h.postDelayed(fire, 1000);
            } else if (ev.getAction() == KeyEvent.ACTION_UP) {
                // Releasing before one second cancels the launch. Pressing the other key restarts
                // the timer.
                h.removeCallbacks(fire);
            }
        }
        return false; // never eat the key
    }
}
