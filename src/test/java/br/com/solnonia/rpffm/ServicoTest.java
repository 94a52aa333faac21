/*
 * Robolectric tests of Servico, run through ServiceHost. Before each test the station server
 * starts, ServiceHost creates the service and the test waits for playback; after each test the
 * artwork is cleared and the service destroyed, so the next test gets a fresh one. Commands go in
 * as action intents through startService, which ServiceHost posts to onStartCommand on the main
 * looper. The tests cover the notification's play and stop actions, station switching while
 * stopped, the artwork in the notification, and the labels built from stream titles and player
 * states.
 */
package br.com.solnonia.rpffm;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import station.Station;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Servico service;
    private ShadowService shadow;

    @Before
    public void startStationAndService() throws Exception {
        Station.start();
        service = ServiceHost.service();
        shadow = shadowOf(service);
        // until() polls for up to 15 s; every test assumes playback has already started.
        assertTrue(ServiceHost.until(Servico::isPlaying));
    }

    @After
    public void stopService() {
        // setArtwork is a static call, so its value would otherwise carry into the next test.
        Servico.setArtwork(null);
        // stop() also nulls ServiceHost's controller, so the next service() call builds a new
        // Servico.
        ServiceHost.stop();
    }

    private void send(String action) {
        // send("album") starts the action "br.com.solnonia.rpffm.action.album"; idle() is needed
        // because the intent reaches onStartCommand only once the main looper runs the posted
        // call.
        app.startService(new Intent(app, Servico.class).setAction("br.com.solnonia.rpffm.action." + action));
        shadowOf(getMainLooper()).idle();
    }

    private Bitmap largeIcon() {
        return shadow.getLastForegroundNotification().getLargeIcon().getBitmap();
    }

    @Test
    public void theNotificationsPararAndTocarStopAndStartPlayback() throws Exception {
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("Tocar", notification.actions[0].title.toString());
        assertEquals("Parar", notification.actions[1].title.toString());

        // Index 1 is "Parar"; running it is expected to leave the player index at -1.
        notification.actions[1].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        assertEquals(-1, Servico.getPlayerIndex());
        notification.actions[0].actionIntent.send();
        assertTrue(ServiceHost.until(Servico::isPlaying));
    }

    @Test
    public void aNewStationIsTunedOnlyOncePlaybackHasStopped() throws Exception {
        // apply() updates the in-memory preferences at once, so the service sees station 1 on the
        // next command.
        app.getSharedPreferences("tiporadio", 0).edit().putInt("tipoSelecionado", 1).apply();
        ExoPlayer playing = ServiceHost.player();
        send("trocarradio");
        // While playing, "trocarradio" is expected to keep the same player object.
        assertSame(playing, ServiceHost.player());

        send("pararradio");
        assertFalse(Servico.isPlaying());
        assertEquals(app.getString(R.string.descricao1), Servico.getTitle());
        assertEquals(app.getString(R.string.descricao2), Servico.getSubtitle());
        // Once stopped, the same action builds a player for the selected station, here expected at
        // /radio2.
        send("trocarradio");
        assertEquals("http://localhost:8000/radio2", ServiceHost.player().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(ServiceHost.until(Servico::isPlaying));
    }

    @Test
    public void albumRebuildsTheNotificationWithTheArtworkOnOneMediaSessionAndStopforegroundLeaves() {
        Object session = shadow.getLastForegroundNotification().extras.get(Notification.EXTRA_MEDIA_SESSION);
        assertNotNull(session);
        // A solid red 300×300 cover makes any pixel of the large icon show whether the artwork was
        // used.
        Bitmap cover = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        Servico.setArtwork(cover);
        send("album");
        assertEquals(Color.RED, largeIcon().getPixel(0, 0));
        assertTrue(Servico.hasArtwork());
        assertEquals(session, shadow.getLastForegroundNotification().extras.get(Notification.EXTRA_MEDIA_SESSION));
        Servico.setArtwork(null);
        send("album");
        // Without artwork the large icon falls back to an image whose corner pixel is expected to
        // be 0xFF1E3A5F.
        assertEquals(0xFF1E3A5F, largeIcon().getPixel(0, 0));
        assertFalse(Servico.hasArtwork());

        send("stopforeground");
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }

    private static void title(String title) {
        // Calls the player listener directly with metadata that holds only a title, as a stream
        // title change would.
        ServiceHost.service().playerListener.onMediaMetadataChanged(new MediaMetadata.Builder().setTitle(title).build());
    }

    @Test
    public void streamTitlesAndStatesBecomeTheLabels() {
        title("Banda X - Canção Y");
        assertEquals("Banda X", Servico.getTitle());
        assertEquals("Canção Y", Servico.getSubtitle());
        // Without a dash the whole string, trailing space included, stays the title and the
        // subtitle falls back to descricao2.
        title("Só o título ");
        assertEquals("Só o título ", Servico.getTitle());
        assertEquals(app.getString(R.string.descricao2), Servico.getSubtitle());
        title(null);
        assertEquals(app.getString(R.string.descricao1), Servico.getTitle());
        assertEquals(app.getString(R.string.descricao2), Servico.getSubtitle());

        String[] states = {"*Parado*", "Carregando...", "Tocando", "Parado"};
        // Media3 numbers STATE_IDLE to STATE_ENDED as 1 to 4, so states[state - 1] lines up:
        // STATE_READY, 3, expects "Tocando".
        for (int state = Player.STATE_IDLE; state <= Player.STATE_ENDED; state++) {
            service.playerListener.onPlaybackStateChanged(state);
            assertEquals(states[state - 1], Servico.getPlaybackState());
        }
    }
}
