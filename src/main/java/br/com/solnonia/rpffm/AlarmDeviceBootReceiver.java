/*
 * Restores the stored alarm after the device boots, since AlarmManager alarms do not survive a
 * reboot. It reads the five values AlarmActivity saved and rebuilds an equal PendingIntent for
 * AlarmBroadcastReceiver. It schedules that intent only if the time is still ahead; otherwise it
 * just logs. The wake lock is held from the start of onReceive until the alarm is scheduled or
 * found absent.
 */
package br.com.solnonia.rpffm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

public class AlarmDeviceBootReceiver extends BroadcastReceiver {
    private final String logTag = "branco:BootReceiver";
    private PendingIntent alarmIntent;
    private int day;
    private int month;
    private int year;
    private int hour;
    private int minute;

    /**
     * Same read as AlarmActivity.loadAlarm, with -1 for any key never written.
     */
    private int[] loadAlarm(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("tiporadio", Context.MODE_PRIVATE);

        int[] alarm = new int[5];
        for (int i = 0; i < 5; i++)
            alarm[i] = -1;


        for (int i = 0; i < 5; i++) {
            alarm[i] = mPrefs.getInt("alarm" + i, alarm[i]);
        }
        return alarm;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(logTag, "onReceiver invocado");

        String msg = "Alarme Erro";
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"TAG:alarme");
        wl.acquire();

        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            int value;
            value = loadAlarm(context)[0];
            // -1 in the first value means no alarm was saved or it was deactivated.
            if (value == -1) {
                Log.d(logTag, "Valores de agendamento atrazados");
                wl.release();
                return;
            } else {
                day = value;
                month = loadAlarm(context)[1];
                year = loadAlarm(context)[2];
                hour = loadAlarm(context)[3];
                minute = loadAlarm(context)[4];
            }
            Log.d(logTag, "Valores de agendamento corretos");

            Intent receiverIntent = new Intent(context, AlarmBroadcastReceiver.class);
            receiverIntent.setAction("br.com.solnonia.rpffm.ACTION_ALARM");
            // Same target, action and request code as in AlarmActivity, so the activity's cancel
            // call matches this alarm.
            alarmIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Seconds and milliseconds keep the current time's values; only date, hour and minute
            // are replaced.
            Calendar cal = Calendar.getInstance();

            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);

            long tempo = cal.getTimeInMillis();
            Calendar calendario = Calendar.getInstance();

            // A time that passed while the device was off is not scheduled, and the log keeps the
            // Alarme Erro message.
            if (calendario.before(cal)) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, tempo, alarmIntent);
                msg = "Alarme ativado";
            }

            Log.d(logTag, msg);
            wl.release();

        } else {
            Log.d(logTag, intent.getAction());
        }
    }
}
