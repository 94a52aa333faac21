package br.com.solnonia.rpffm;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import station.Station;

/**
 * The start: the app as Android would run it, under Robolectric, its host here. Starts the station
 * stand-in, creates MainActivity, lets it run for start.seconds (20 by default) while printing once
 * a second what the screen shows, then pauses, stops and destroys it. Surefire's default patterns
 * leave it out of the tests; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioStart {
    @Test
    public void run() throws Exception {
        Station.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView selector = activity.findViewById(R.id.autoCompleteTextView);
        TextView status = activity.findViewById(R.id.textViewEstado);
        TextView track = activity.findViewById(R.id.textViewCantor);
        // The property is read on each pass; -Dstart.seconds=5 prints five lines.
        for (long second = 1; second <= Long.getLong("start.seconds", 20); second++) {
            // The looper's clock moves with the wall clock, so the stream has real time to arrive
            // between prints.
            ServiceHost.run(1000);
            System.out.printf("%3ds  station: %s | status: %s | track: %s | button: %s%n", second, selector.getText(),
                    status.getText(), track.getText().toString().trim(), Servico.isPlaying() ? "stop" : "play");
        }
        controller.pause().stop().destroy();
        // The service is held statically by ServiceHost, so destroying the activity leaves it
        // running until this call.
        ServiceHost.stop();
    }
}
