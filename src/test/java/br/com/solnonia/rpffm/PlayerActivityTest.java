/*
 * Robolectric tests of PlayerActivity against the local station server. Before each test the
 * server is started, the activity is launched with "2" as its "BROWSER_URL" extra, and its
 * PlayerView is looked up; after each test that activity is paused, stopped and destroyed. The
 * tests check the loaded media item and start buffer, the fullscreen toggle, the buffer dialog
 * that saves its choice under "bufferSelecionado" in the "tiporadio" preferences, and that the
 * exit item releases the player.
 */
package br.com.solnonia.rpffm;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import station.Station;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private PlayerView playerView;

    @Before
    public void launch() throws Exception {
        // Station.start creates the server only on its first call in the process, so calling it
        // before every test reuses one server.
        Station.start();
        // setup() takes the activity through create, start, resume and visible, so its views and
        // player exist when the test body runs.
        controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("BROWSER_URL", "2")).setup();
        activity = controller.get();
        playerView = activity.findViewById(R.id.player_view);
    }

    @After
    public void close() {
        // The first test also calls this midway to relaunch; launch then replaces controller, so
        // the After call tears down the second activity.
        controller.pause().stop().destroy();
    }

    /** The start threshold of the player's DefaultLoadControl, which ExoPlayer does not expose. */
    private static long startBufferMs(PlayerView view) {
        // The field holds microseconds, so dividing by 1000 gives milliseconds: 2,500,000 µs reads
        // as 2500. The nested getField calls find private fields by name, so a rename inside the
        // library breaks this helper.
        return (long) getField(getField(getField(view.getPlayer(), "internalPlayer"), "loadControl"), "bufferForPlaybackUs") / 1000;
    }

    @Test
    public void theVideoEntryPlaysWithTheSavedBufferAndNoPositionOrDuration() throws Exception {
        ExoPlayer player = (ExoPlayer) playerView.getPlayer();
        assertEquals("http://localhost:8000/video", player.getCurrentMediaItem().localConfiguration.uri.toString());
        // With no "bufferSelecionado" saved yet, the activity is expected to wait for 2500 ms of
        // buffered media before playing.
        assertEquals(2500, startBufferMs(playerView));
        assertTrue(ServiceHost.until(player::isPlaying));
        assertFalse(((TextView) playerView.findViewById(R.id.exo_position)).isShown());
        assertFalse(((TextView) playerView.findViewById(R.id.exo_duration)).isShown());

        // commit() writes synchronously, so index 3 is stored before the activity is rebuilt; the
        // relaunch is expected to turn it into a 15000 ms start buffer.
        app.getSharedPreferences("tiporadio", 0).edit().putInt("bufferSelecionado", 3).commit();
        close();
        launch();
        assertEquals(15000, startBufferMs(playerView));
    }

    private void fullscreen() {
        playerView.findViewById(R.id.exo_fullscreen).performClick();
        // idleFor moves the main looper clock on by 1 s, so work the click posts runs before the
        // asserts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void fullscreenSwitchesToLandscapeWithoutTheActionBarAndBack() {
        fullscreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(activity.getSupportActionBar().isShowing());
        fullscreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.getSupportActionBar().isShowing());
        // Leaving fullscreen restores the 200 dp height converted to pixels: at density 2.0 that
        // is 400 px.
        assertEquals((int) (200 * app.getResources().getDisplayMetrics().density), playerView.getLayoutParams().height);
    }

    @Test
    public void theBufferItemSavesTheChoiceAndExplainsIt() {
        shadowOf(activity).clickMenuItem(R.id.action_buffer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 4 with id 4 picks the fifth entry, which should be saved as 4.
        dialog.getListView().performItemClick(null, 4, 4);
        shadowOf(getMainLooper()).idle();
        assertEquals(4, app.getSharedPreferences("tiporadio", 0).getInt("bufferSelecionado", -1));
        assertFalse(dialog.isShowing());

        shadowOf(activity).clickMenuItem(R.id.action_buffer);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, dialog.getListView().getCheckedItemPosition());
        // The positive button opens a second dialog with the explanation, so the latest dialog is
        // then that one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        TextView info = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(info.getText().toString().startsWith("O buffer é a quantidade de dados"));
    }

    @Test
    public void anyOtherItemReleasesThePlayerAndCloses() {
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.media_route_menu_item) != null);
        shadowOf(activity).clickMenuItem(R.id.action_sair);
        // A null player means the activity released it and detached it from the view before
        // finishing.
        assertNull(playerView.getPlayer());
        assertTrue(activity.isFinishing());
    }
}
