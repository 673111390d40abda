package app.talrotec.voiceassist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-arms the alarms that were set before the phone rebooted. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // rescheduleAll re-arms only future times, so alarms that passed while the phone was off
        // are not rung.
        AlarmScheduler.rescheduleAll(context.getApplicationContext());
    }
}
