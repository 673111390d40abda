/*
 * Provides a Quick Settings tile that always shows the app name in the inactive state. Tapping it
 * opens VoiceActivity and collapses the shade. From API 34 it passes a PendingIntent, and below
 * that it uses the older Intent overload. If that call throws, it falls back to a plain
 * startActivity.
 */
package app.talrotec.voiceassist;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Quick Settings tile — a tap starts listening by opening
 * {@link VoiceActivity}.
 */
public class ListenTile extends TileService {
    @Override public void onStartListening() {
        super.onStartListening();
        try {
            Tile t = getQsTile();
            if (t == null) return;
            t.setLabel(getString(R.string.app_name));
            t.setState(Tile.STATE_INACTIVE);
            t.updateTile();
        } catch (Exception ignored) { /* never crash */ }
    }

    @SuppressWarnings("deprecation")
    @Override public void onClick() {
        super.onClick();
        Intent i = new Intent(this, VoiceActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                startActivityAndCollapse(PendingIntent.getActivity(this, 0, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                startActivityAndCollapse(i);
            }
        } catch (Exception e) {
            // A failure here is swallowed, so a tap never crashes the tile service.
            try { startActivity(i); } catch (Exception ignored) { }
        }
    }
}
