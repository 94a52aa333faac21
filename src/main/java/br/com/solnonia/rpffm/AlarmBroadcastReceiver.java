/*
 * Handles the alarm broadcast by starting MainActivity with a lock extra set to true, holding a
 * partial wake lock while onReceive runs; any other action is only logged.
 */
package br.com.solnonia.rpffm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    private final String logTag = "branco:BroadReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"TAG:alarme");

        wl.acquire();
        String msg = null;

        if ("br.com.solnonia.rpffm.ACTION_ALARM".equals(intent.getAction())) {
            Intent startIntent = new Intent(context, MainActivity.class);
            startIntent.putExtra("lock", true);
            // Required because a receiver's Context is not an activity, and starting an activity
            // from it needs a new task.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);

            msg = "ACTION_ALARM recebido";
        } else
            msg = "ACTION_ALARM valor: " + intent.getAction();

        Log.d(logTag, msg);
        wl.release();
    }
}
