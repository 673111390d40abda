package app.talrotec.voiceassist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.talrotec.voiceassist.core.ArabicText;

/**
 * Shared UI primitives: the high-contrast RTL screens, text views and buttons,
 * plus small helpers for haptics and opening the TTS settings.
 */
final class Ui {
    static final int YELLOW = 0xFFFFD600;
    static final int BLACK = 0xFF000000;
    static final int WHITE = 0xFFFFFFFF;
    static final int RED = 0xFFFF8A80;
    static final int RED_BTN = 0xFFC62828;

    private Ui() {}

    /**
     * Converts dp to pixels, rounding half up. Example: 5 dp at density 1.5 gives 7.5 + 0.5 = 8
     * px.
     */
    static int dp(Activity a, int v) {
        return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Plain speech form of the text; falls back to the trimmed original when that is empty. */
    static String plain(String s) {
        String p = ArabicText.plainSpeech(s);
        // The trimmed original is used only when the plain form is empty and there is an original
        // to fall back on.
        return p.isEmpty() && s != null ? s.trim() : p;
    }

    /** Full-screen RTL black scroll container; returns the inner column to add views to. */
    static LinearLayout screen(Activity a) {
        ScrollView scroll = new ScrollView(a);
        scroll.setBackgroundColor(BLACK);
        scroll.setFillViewport(true);
        // Arabic UI: mirror the layout direction so views align from the right.
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a, 16), dp(a, 24), dp(a, 16), dp(a, 24));
        scroll.addView(root);
        // Replaces the activity's whole content, so call this once per screen and before adding
        // any views.
        a.setContentView(scroll);
        return root;
    }

    static TextView text(Activity a, LinearLayout root, String s, int sp, boolean bold) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextColor(WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // Expose the plain speech form to screen readers when it differs from the shown text.
        String clean = plain(s);
        // The content description is set only when it differs, so screen readers fall back to the
        // shown text otherwise.
        if (!clean.equals(s)) t.setContentDescription(clean);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(a, 8), 0, dp(a, 8));
        root.addView(t, lp);
        return t;
    }

    static Button colored(Activity a, LinearLayout root, String label, int bgColor, int fgColor,
                          View.OnClickListener l) {
        Button b = button(a, root, label, l);
        b.setBackgroundColor(bgColor);
        b.setTextColor(fgColor);
        return b;
    }

    /**
     * Full-width black-on-yellow accessible button. Speaks its label when it gains
     * focus, unless a screen reader is on.
     */
    static Button button(Activity a, LinearLayout root, String label, View.OnClickListener l) {
        Button b = new Button(a);
        String clean = plain(label);
        b.setText(label);
        b.setContentDescription(clean);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(BLACK);
        b.setBackgroundColor(YELLOW);
        b.setMinHeight(dp(a, 130));
        // Focus speech runs only without a screen reader, so the label is not announced twice.
        b.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !A11y.screenReaderOn(a))
                Speaker.get(a).speak(clean, null, true);
        });
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(a, 10), 0, dp(a, 10));
        root.addView(b, lp);
        return b;
    }

    /**
     * Best effort. A missing vibrator or any exception means no vibration and no error.
     */
    static void haptic(Activity a, int ms) {
        try {
            Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                // API 26+ needs a VibrationEffect. Older releases take a plain duration in ms.
                if (Build.VERSION.SDK_INT >= 26)
                    v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
                else v.vibrate(ms);
            }
        } catch (Exception ignored) {}
    }

    /** Open the system Text-to-speech settings, falling back to the accessibility settings. */
    static void openTtsSettings(Activity a) {
        try {
            // No public constant exists for this action. If no activity resolves it, startActivity
            // throws and the accessibility settings open instead.
            a.startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
        } catch (Exception e) {
            try {
                a.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            } catch (Exception ignored) {}
        }
    }
}
