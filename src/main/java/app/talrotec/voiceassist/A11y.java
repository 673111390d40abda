package app.talrotec.voiceassist;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

/** Reports whether a screen reader with touch exploration is active. */
final class A11y {
    private A11y() {}

    static boolean screenReaderOn(Context c) {
        if (c == null) return false;
        AccessibilityManager am =
                (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both checks must pass: a screen reader without touch exploration, or a missing manager,
        // counts as off.
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }
}
