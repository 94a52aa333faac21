/*
 * Lets the user pick a date and time, stores them, and schedules one exact wake-up alarm that
 * broadcasts to AlarmBroadcastReceiver. onCreate does three things. It restores the stored alarm
 * from the tiporadio preferences into the two text fields, or seeds the picker defaults with the
 * current time. It builds the single PendingIntent used by every schedule and cancel. It offers
 * the overlay permission dialog. The pickers write formatted text into the fields and activate
 * parses that text back, so the field format is the contract between them; deactivate cancels the
 * PendingIntent and writes -1 to every stored value.
 */
package br.com.solnonia.rpffm;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class AlarmActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Picker starting values, set only in onCreate; the activate branch of onClick declares its
     * own locals with the same names and does not update these.
     */
    private int day;
    private int month;
    private int year;
    private int hour;
    private int minute;
    Button dateButton;
    Button timeButton;
    Button activateButton;
    Button deactivateButton;
    EditText dateInput;
    EditText timeInput;

    /**
     * Built once in onCreate with request code 0, a fixed action and a fixed target.
     * AlarmDeviceBootReceiver builds an equal one, and PendingIntents with equal intents and
     * request code match, so cancel here also removes an alarm set after boot.
     */
    private PendingIntent alarmIntent;
    private final String logTag = "branco:AlarmeActivity";
    /**
     * Matched in onActivityResult to recognise the return from the overlay settings screen.
     */
    private static int overlayRequestCode = 5469;

    /**
     * Opens the system overlay settings screen only while the permission is missing; the outcome
     * arrives in onActivityResult.
     */
    private void requestOverlayPermission() {

        if (Settings.canDrawOverlays(this) == false) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            startActivityForResult(intent, overlayRequestCode);
        }
    }


    /**
     * Stores the alarm under alarm0 to alarm4 in the order day, month (zero-based, as Calendar
     * uses), year, hour, minute; loadAlarm and AlarmDeviceBootReceiver read the same keys, and -1
     * in all of them marks no alarm.
     */
    private void saveAlarm(int day, int month, int year, int hour, int minute) {
        SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("tiporadio", MODE_PRIVATE);
        SharedPreferences.Editor ed;

        ed = mPrefs.edit();
        ed.putInt("alarm0", day);
        ed.putInt("alarm1", month);
        ed.putInt("alarm2", year);
        ed.putInt("alarm3", hour);
        ed.putInt("alarm4", minute);
        // commit writes synchronously, so the values are stored before this method returns.
        ed.commit();
    }

    private void showToast(String msg) {

            Context context = getApplicationContext();

            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, msg, duration);
            toast.show();
    }

    /**
     * Returns the five stored values in saveAlarm's order, with -1 for any key never written, so a
     * fresh install reads as no alarm.
     */
    private int[] loadAlarm() {
        SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("tiporadio", MODE_PRIVATE);
        int[] alarm = new int[5];
        for (int i = 0; i < 5; i++)
            alarm[i] = -1;


        for (int i = 0; i < 5; i++) {
            alarm[i] = mPrefs.getInt("alarm" + i, alarm[i]);
        }

        return alarm;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs when the permission was granted; a refusal is silent and the dialog is offered
        // again on the next onCreate.
        if (requestCode == overlayRequestCode) {

            if (Settings.canDrawOverlays(this)) {
                Log.d(logTag, "Permissao de overlay autorizada");
            }
        }
    }

    @Override
    public void onClick(View view) {

        if (view == dateButton) {
            // The dialog opens at the day, month and year fields set in onCreate, not at the last
            // value picked.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    // monthOfYear is zero-based, so it is shown plus one and activation subtracts
                    // one again: picking day 5 of the third month gives monthOfYear 2 and the text
                    // 5-3- followed by the year.
                    dateInput.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                }
            }, year, month, day);
            datePickerDialog.show();
        }
        if (view == timeButton) {
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // No zero padding: hour 7 and minute 5 give 7:5:00, which activation splits on
                    // colons into 7, 5 and 00, reading only the first two.
                    timeInput.setText(hourOfDay + ":" + minute + ":00");
                }
            }, hour, minute, true);
            timePickerDialog.show();
        }
        if (view == activateButton) {

            // Empty fields stop here with a toast; text that is present is parsed on the
            // assumption that a picker or onCreate wrote it.
            if (dateInput.length() == 0) {
                showToast("Selecione uma data para ativar o alarme");
                return;
            }
            if (timeInput.length() == 0) {
                showToast("Selecione a hora e os minutos para ativar o alarme");
                return;
            }

            String[] date = dateInput.getText().toString().split("-");
            String[] time = timeInput.getText().toString().split(":");

            int day = Integer.parseInt(date[0]);
            int month = Integer.parseInt(date[1]) - 1;
            int year = Integer.parseInt(date[2]);

            int hour = Integer.parseInt(time[0]);
            int minute = Integer.parseInt(time[1]);


            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            // Starts from the current time and overwrites date, hour and minute, so seconds and
            // milliseconds keep their current values.
            Calendar cal = Calendar.getInstance();

            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);

            long tempo = cal.getTimeInMillis();
            Calendar calendario = Calendar.getInstance();

            // Only a time still in the future is saved and scheduled; a past or equal time shows
            // an error and changes nothing.
            if (calendario.before(cal)) {

                // Saved before the permission check below, so on Android 12 and later without
                // exact-alarm access the values are stored even though no alarm is set in this
                // tap.
                saveAlarm(day, month, year, hour, minute);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                        // Without exact-alarm access the settings screen is opened instead of
                        // scheduling; the user has to press activate again after granting it.
                        if (!alarmManager.canScheduleExactAlarms()) {
                            Log.d(logTag, "O app nao tem permissao para rodar o alarme");
                            try {
                                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
                                Log.d(logTag, "Chamando o Intent para pedir permissao");
                            } catch (Exception e) {
                            }

                        } else {
                            Log.d(logTag, "O app tem permissao para rodar o alarme");
                            // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the wall-clock
                            // time even in Doze, and setting the same PendingIntent again replaces
                            // any earlier alarm.
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, tempo, alarmIntent);
                            showToast("Alarme agendado com sucesso");
                            Log.d(logTag, "Executando para: Build.VERSION_CODES.M");
                        }
                    }
                } else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, tempo, alarmIntent);
                    showToast("Alarme agendado com sucesso");
                    Log.d(logTag, "Executando para: Build.VERSION_CODES.M");
                }
            } else {

                String msg = "Erro: A data e hora selecionada é anterior a data atual";
                showToast(msg);

            }
        }


        if (view == deactivateButton) {
            // Empty fields are taken to mean no alarm is set, so nothing is cancelled.
            if (dateInput.getText().length() == 0 || timeInput.getText().length() == 0) {
                String msg = "O alarme já está desativado";
                showToast(msg);
                return;
            }

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            dateInput.setText("");
            timeInput.setText("");

            // Writing -1 makes onCreate and the boot receiver treat the alarm as unset.
            saveAlarm(-1, -1, -1, -1, -1);
            String msg = "Alarme desativado com sucesso";
            showToast(msg);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        dateButton = findViewById(R.id.btn_date);
        timeButton = findViewById(R.id.btn_time);

        dateInput = findViewById(R.id.in_date);
        timeInput = findViewById(R.id.in_time);

        activateButton = findViewById(R.id.btn_ativar);
        deactivateButton = findViewById(R.id.btn_desativar);

        dateButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        activateButton.setOnClickListener(this);
        deactivateButton.setOnClickListener(this);

        // Only the first stored value is checked; -1 there means no alarm.
        int value = loadAlarm()[0];

        if (value == -1) {
            //Utiliza a data e hora atual
            final Calendar calendario = Calendar.getInstance();
            day = calendario.get(Calendar.DAY_OF_MONTH);
            month = calendario.get(Calendar.MONTH);
            year = calendario.get(Calendar.YEAR);
            hour = calendario.get(Calendar.HOUR_OF_DAY);
            minute = calendario.get(Calendar.MINUTE);


        } else {
            //Recupera a data e o horario salvo na SharedPreferences
            day = value;
            month = loadAlarm()[1];
            year = loadAlarm()[2];
            hour = loadAlarm()[3];
            minute = loadAlarm()[4];
            // Uses the same formats as the pickers, so activate can parse the restored text
            // unchanged.
            dateInput.setText(day + "-" + (month + 1) + "-" + year);
            timeInput.setText(hour + ":" + minute + ":00");
        }

        Intent receiverIntent = new Intent(this, AlarmBroadcastReceiver.class);
        receiverIntent.setAction("br.com.solnonia.rpffm.ACTION_ALARM");
        // FLAG_IMMUTABLE is required when targeting Android 12 or later, which rejects
        // PendingIntents without a mutability flag.
        alarmIntent = PendingIntent.getBroadcast(this, 0, receiverIntent, PendingIntent.FLAG_IMMUTABLE);


        // Asks on every creation while the overlay permission is missing; Sim goes to
        // requestOverlayPermission, and Não only closes the dialog.
        if (!Settings.canDrawOverlays(this)) {
            // Show alert dialog to the user saying a separate permission is needed
            // Launch the settings activity if the user prefers
            AlertDialog.Builder builder = new AlertDialog.Builder(AlarmActivity.this);
            builder.setIcon(R.drawable.ic_menu_manage)
                    .setMessage("Para que o alarme possa funcionar corretamente, é necessário fornecer a permissão.\n\nO nome da permissão é [Sobrepor outros apps].\n\nVocê deseja habilitar essa opção ?")
                    .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestOverlayPermission();
                        }
                    })
                    .create()
                    .show();

        }
    }
}
