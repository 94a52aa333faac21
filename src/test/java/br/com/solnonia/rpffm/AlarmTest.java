/*
 * Exercises the alarm screen, its broadcast receiver and its boot receiver under Robolectric. Each
 * test builds AlarmActivity, types a date and a time into its two fields and clicks activate or
 * deactivate, then checks the toast, the "tiporadio" preferences and the alarm the shadow
 * AlarmManager recorded. The alarm is stored as five ints, alarm0 to alarm4, which save() writes
 * directly so the boot receiver can be tested without the screen. Times are always built with
 * inMinutes relative to now, so each test means the same on any day. setUp grants the exact-alarm
 * and overlay permissions, and a test that studies one of them turns it off itself.
 */
package br.com.solnonia.rpffm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened in private mode under the same name the activity writes to, so the checks below read
     * exactly what activate saved or deactivate cleared.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("tiporadio", 0);
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // The shadow keeps every alarm set on the real AlarmManager service; getNextScheduledAlarm
        // returns null when nothing was scheduled.
        alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        // Both permissions start granted, so activate reaches the scheduling path unless a test
        // revokes one first.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Offsets now by whole minutes, e.g. inMinutes(90) is an hour and a half ahead and
     * inMinutes(-90) as far back; Calendar.add rolls hour, day, month and year over as needed.
     */
    private static Calendar inMinutes(int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes);
        return cal;
    }

    /**
     * Stores an alarm in the layout activate uses: day, zero-based month, year, 24-hour hour and
     * minute; commit writes synchronously, so a receiver called next sees the values.
     */
    private void save(Calendar cal) {
        prefs.edit().putInt("alarm0", cal.get(Calendar.DAY_OF_MONTH)).putInt("alarm1", cal.get(Calendar.MONTH))
                .putInt("alarm2", cal.get(Calendar.YEAR)).putInt("alarm3", cal.get(Calendar.HOUR_OF_DAY))
                .putInt("alarm4", cal.get(Calendar.MINUTE)).commit();
    }

    private AlarmActivity activate(String date, String time) {
        // A fresh activity on each call, so several calls in one test each start from what is
        // saved, not from the previous screen.
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.in_date)).setText(date);
        ((EditText) activity.findViewById(R.id.in_time)).setText(time);
        activity.findViewById(R.id.btn_ativar).performClick();
        return activity;
    }

    private static String date(Calendar cal) {
        // Unpadded day-month-year with the zero-based month made one-based: January 5th 2030 gives
        // 5-1-2030.
        return cal.get(Calendar.DAY_OF_MONTH) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR);
    }

    private static String time(Calendar cal) {
        // Unpadded hour and minute with the seconds fixed at :00, e.g. 7:05 gives 7:5:00.
        return cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":00";
    }

    @Test
    public void thePickersFillTheFieldsInTheFormatActivateReads() {
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        activity.findViewById(R.id.btn_date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January in the picker, so the field should read 5-1-2030, the same text
        // date() builds.
        datePicker.updateDate(2030, 0, 5);
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.btn_time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 5);
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so any work the dialog buttons posted has run before the fields
        // are read.
        shadowOf(getMainLooper()).idle();

        assertEquals("5-1-2030", ((EditText) activity.findViewById(R.id.in_date)).getText().toString());
        assertEquals("7:5:00", ((EditText) activity.findViewById(R.id.in_time)).getText().toString());
    }

    @Test
    public void activateSavesAndSchedulesAFutureAlarmExactly() {
        // Ninety minutes ahead is always in the future, whatever the current time.
        Calendar cal = inMinutes(90);
        activate(date(cal), time(cal));

        assertEquals("Alarme agendado com sucesso", ShadowToast.getTextOfLatestToast());
        // The month is stored zero-based, as Calendar.MONTH returns it, unlike the one-based month
        // in the date field.
        assertEquals(cal.get(Calendar.DAY_OF_MONTH), prefs.getInt("alarm0", -1));
        assertEquals(cal.get(Calendar.MONTH), prefs.getInt("alarm1", -1));
        assertEquals(cal.get(Calendar.MINUTE), prefs.getInt("alarm4", -1));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Both sides in whole minutes since the epoch, since the fields carry no seconds: a cal at
        // 10:30:42 and a trigger at 10:30:00 both floor to the same minute count.
        assertEquals(cal.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
        // The PendingIntent's saved intent is what the alarm will broadcast, so its component and
        // action show where the alarm goes.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("br.com.solnonia.rpffm.ACTION_ALARM", fired.getAction());
    }

    @Test
    public void withoutTheExactAlarmPermissionItIsAskedForAndNothingIsScheduled() {
        // Revoked before activate, so activate must send the user to the exact-alarm settings
        // screen instead of scheduling.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Calendar cal = inMinutes(90);
        AlarmActivity activity = activate(date(cal), time(cal));

        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(alarms.getNextScheduledAlarm());
        // No toast at all: the success message must not appear for an alarm that was never set.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aPastTimeOrAnEmptyFieldIsRefusedAndNothingSaved() {
        // Three refusals in a row, each on a new activity; the checks after them show none wrote
        // alarm0 or set an alarm.
        Calendar past = inMinutes(-90);
        activate(date(past), time(past));
        assertEquals("Erro: A data e hora selecionada é anterior a data atual", ShadowToast.getTextOfLatestToast());
        // The time is valid here, so only the empty date is at fault; the next call has only an
        // empty time.
        activate("", time(inMinutes(90)));
        assertEquals("Selecione uma data para ativar o alarme", ShadowToast.getTextOfLatestToast());
        activate(date(inMinutes(90)), "");
        assertEquals("Selecione a hora e os minutos para ativar o alarme", ShadowToast.getTextOfLatestToast());

        assertEquals(-1, prefs.getInt("alarm0", -1));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void aSavedAlarmPrefillsTheFieldsAndDeactivateCancelsAndClearsIt() {
        Calendar cal = inMinutes(90);
        activate(date(cal), time(cal));
        // A second activity built after the save reads the stored alarm back into both fields in
        // the format date() and time() produce.
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        EditText dateInput = activity.findViewById(R.id.in_date);
        assertEquals(date(cal), dateInput.getText().toString());
        assertEquals(time(cal), ((EditText) activity.findViewById(R.id.in_time)).getText().toString());

        activity.findViewById(R.id.btn_desativar).performClick();
        assertNull(alarms.getNextScheduledAlarm());
        // The default 0 passed here would come back for a missing key, so reading -1 shows each of
        // the five keys was written with -1.
        for (int i = 0; i < 5; i++) {
            assertEquals(-1, prefs.getInt("alarm" + i, 0));
        }
        assertEquals("", dateInput.getText().toString());
        // A second deactivate finds no active alarm and only toasts.
        activity.findViewById(R.id.btn_desativar).performClick();
        assertEquals("O alarme já está desativado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOverlayPermissionIsAskedForOnlyWhileMissing() {
        // With the overlay permission granted by setUp, launching shows no dialog.
        Robolectric.buildActivity(AlarmActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        ShadowSettings.setCanDrawOverlays(false);
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // With the permission revoked, launch shows an AlertDialog; its positive button closes it
        // and starts the overlay-permission settings screen for a result.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theFiredAlarmStartsMainActivityOverTheLockScreen() {
        // Called with the application context, so the started activity is recorded on the
        // application's shadow; starting an activity from a non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK.
        new AlarmBroadcastReceiver().onReceive(app, new Intent("br.com.solnonia.rpffm.ACTION_ALARM"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("lock", false));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Any other action is ignored and starts nothing.
        new AlarmBroadcastReceiver().onReceive(app, new Intent("outra"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void afterABootOnlyASavedFutureAlarmIsScheduledAgain() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // First nothing is saved, then a past alarm: neither boot schedules anything.
        new AlarmDeviceBootReceiver().onReceive(app, boot);
        save(inMinutes(-90));
        new AlarmDeviceBootReceiver().onReceive(app, boot);
        assertNull(alarms.getNextScheduledAlarm());

        Calendar cal = inMinutes(90);
        save(cal);
        new AlarmDeviceBootReceiver().onReceive(app, boot);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Android rejects, for an app targeting 31 and above, a PendingIntent that is neither
        // immutable nor mutable; Robolectric does not check it.
        assertTrue(shadowOf(alarm.operation).isImmutable());
        // Compared in whole minutes, as in the activate test, because the stored alarm has no
        // seconds.
        assertEquals(cal.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
    }
}
