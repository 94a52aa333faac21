/*
 * Drives MainActivity end to end under Robolectric, with a Station started before each test whose
 * streams, as the assertions show, are at localhost:8000. launch builds the activity and idles the
 * main looper; click, select, key and drawerItem act on the screen and idle again, and started()
 * reads the next activity it launched. Playback is checked through Servico and ServiceHost, whose
 * until returns whether a condition came true, while icons and cover art are compared by their
 * top-left pixel colour. After each test the artwork is cleared and the service stopped, so the
 * next test begins with neither.
 */
package br.com.solnonia.rpffm;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import station.Station;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * ARGB values compared with pixel (0,0): PLAY and STOP for the two states of the play button's
     * icon, COVER for the expected cover art.
     */
    private static final int PLAY = 0xFF2E7D32, STOP = 0xFFC62828, COVER = 0xFF00897B;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Station station;

    @Before
    public void startStation() throws Exception {
        // A new Station for each test; currentTrack() gives the track name the assertions look
        // for.
        station = Station.start();
    }

    @After
    public void stopService() {
        // setArtwork is static, so clearing it keeps one test's cover out of the next.
        Servico.setArtwork(null);
        ServiceHost.stop();
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Idles so work posted during setup has run before any assertion.
        shadowOf(getMainLooper()).idle();
    }

    private void launch() {
        launch(new Intent(app, MainActivity.class));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int pixel(ImageView view) {
        // Assumes the view holds a BitmapDrawable and returns its top-left pixel as an ARGB int.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private int playIcon() {
        return pixel(activity.findViewById(R.id.imgPlayPause));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void select(int position) {
        AutoCompleteTextView selector = activity.findViewById(R.id.autoCompleteTextView);
        // Calls the selector's item listener directly, with the position as both position and id,
        // as a tap on that row would; the listener must cope with a null parent and view.
        selector.getOnItemClickListener().onItemClick(null, null, position, position);
        shadowOf(getMainLooper()).idle();
    }

    private Intent started() {
        // Each call consumes one recorded start, so it returns null once nothing further was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private ShadowService service() {
        return shadowOf(ServiceHost.service());
    }

    @Test
    public void launchSelectsStationZeroAndStartsServicoInTheForeground() throws Exception {
        launch();
        // On first launch station 0 is saved under tipoSelecionado in the tiporadio file and its
        // name fills the selector.
        assertEquals(0, app.getSharedPreferences("tiporadio", 0).getInt("tipoSelecionado", -1));
        assertEquals("Opção gravada com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getResources().getStringArray(R.array.radiosNome_array)[0], text(R.id.autoCompleteTextView));
        // One bound connection shows the activity bound to Servico; a foreground notification
        // shows the service was put in the foreground.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(service().getLastForegroundNotification() != null);
        assertTrue(ServiceHost.until(Servico::isPlaying));
        assertEquals("http://localhost:8000/radio1", ServiceHost.player().getCurrentMediaItem().localConfiguration.uri.toString());
        // Without the lock extra the window lacks FLAG_SHOW_WHEN_LOCKED; the lock-extra test
        // checks the reverse.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    private int pollsQueued() {
        // Walks the main looper's private message list by reflection, through the MessageQueue
        // fields mMessages and next, counting messages whose callback is the activity's
        // updateRunnable.
        int queued = 0;
        for (Message m = ReflectionHelpers.getField(getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() == activity.updateRunnable) queued++;
        }
        return queued;
    }

    @Test
    public void pollingRunsAsOneChainAfterEachResume() {
        launch();
        // A pause and resume must not start a second polling chain: after a second of polling
        // exactly one updateRunnable is waiting.
        controller.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pollsQueued());
    }

    @Test
    public void playStopStopsAndRestartsTheRadioAndTheIconFollows() throws Exception {
        launch();
        // Waits until both playback and the STOP icon hold before the first toggle.
        assertTrue(ServiceHost.until(() -> Servico.isPlaying() && playIcon() == STOP));
        click(R.id.imgPlayPause);
        // Stopping is checked right after the click, while the restart below is awaited with
        // until.
        assertFalse(Servico.isPlaying());
        assertEquals(PLAY, playIcon());
        click(R.id.imgPlayPause);
        assertEquals(STOP, playIcon());
        assertTrue(ServiceHost.until(Servico::isPlaying));
    }

    @Test
    public void playStopWithNoServiceBoundShowsTheError() {
        // Binding to Servico fails, so the play button finds no service and shows the error toast.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, Servico.class));
        launch();
        click(R.id.imgPlayPause);
        assertEquals("Ocorreu um erro ao carregar essa radio, toque em reiniciar o aplicativo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSelectorTunesAnotherStationOpensTheVideoAndRefusesTheSameOne() throws Exception {
        launch();
        assertTrue(ServiceHost.until(Servico::isPlaying));
        // Position 1 is saved, named in a toast and tuned, and the player's item moves to the
        // radio2 stream.
        select(1);
        assertEquals(1, app.getSharedPreferences("tiporadio", 0).getInt("tipoSelecionado", -1));
        assertEquals("Sintonizando a rádio Rádio Dois, aguarde...", ShadowToast.getTextOfLatestToast());
        assertTrue(ServiceHost.until(() -> Servico.isPlaying()
                && ServiceHost.player().getCurrentMediaItem().localConfiguration.uri.toString().equals("http://localhost:8000/radio2")));
        // Picking the station already selected only toasts.
        select(1);
        assertEquals("Essa rádio já está selecionada", ShadowToast.getTextOfLatestToast());

        // Position 2 opens PlayerActivity with the string 2 as BROWSER_URL instead of tuning a
        // radio.
        select(2);
        Intent video = started();
        assertEquals(PlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("2", video.getStringExtra("BROWSER_URL"));
    }

    @Test
    public void theStreamsTrackAndItsCoverAreShownAndPassedToTheNotification() throws Exception {
        launch();
        // Each check waits with until, since status, track title and cover are only expected to
        // appear some time after launch.
        assertTrue(ServiceHost.until(() -> text(R.id.textViewEstado).equals("Tocando")));
        assertTrue(ServiceHost.until(() -> text(R.id.textViewCantor).equals(station.currentTrack())));
        assertTrue(ServiceHost.until(() -> pixel(activity.findViewById(R.id.imgAlbumArt)) == COVER));
        // The foreground notification's large icon must carry the same cover.
        assertTrue(ServiceHost.until(() ->
                service().getLastForegroundNotification().getLargeIcon().getBitmap().getPixel(0, 0) == COVER));
    }

    @Test
    public void withoutStreamTitlesTheAdminPagesTrackIsShown() throws Exception {
        launch();
        select(1);
        // contains rather than equals: the label need not hold the track name alone for this
        // station.
        assertTrue(ServiceHost.until(() -> text(R.id.textViewCantor).contains(station.currentTrack())));
    }

    @Test
    public void volumeButtonsStepATenthOfTheMaximumAndStopAtTheEnds() {
        launch();
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // A step is max / 10 in integer division: if max were 15, a step is 1, so from 7 plus
        // gives 8 and minus gives 7 again.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        click(R.id.imgVolumeMais);
        assertEquals(max / 2 + max / 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.imgVolumeMenos);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // At the maximum, plus leaves the volume unchanged and shows a snackbar whose text ends
        // with the volume number.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        click(R.id.imgVolumeMais);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("O volume está no máximo" + max, snackbar());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // At zero, minus leaves the volume at 0 and the message ends with 0.
        click(R.id.imgVolumeMenos);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("O volume está no mínimo0", snackbar());
    }

    private String snackbar() {
        // No idle here: every caller reaches it after click, which has already idled.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    private Uri clicked(int id) {
        // Returns the data URI of the activity the click started; throws NullPointerException if
        // the click started nothing.
        click(id);
        return started().getData();
    }

    @Test
    public void contactButtonsOpenTheirAppWhenInstalledElseTheWeb() {
        launch();
        // With none of the apps installed, every button opens its web address from the string
        // resources.
        assertEquals("https://api.whatsapp.com/send/?phone=" + app.getString(R.string.whatsAppNumero)
                + "&text&type=phone_number&app_absent=0", clicked(R.id.imgWhatsapp).toString());
        assertEquals(app.getString(R.string.httpDaRadio), clicked(R.id.imgWww).toString());
        assertEquals(app.getString(R.string.promoURL), clicked(R.id.promocoes).toString());
        String facebook = app.getString(R.string.url_facebook), youtube = app.getString(R.string.url_youtube),
                instagram = app.getString(R.string.url_instagram);
        assertEquals(facebook, clicked(R.id.imgFacebook).toString());
        assertEquals(youtube, clicked(R.id.imgYoutube).toString());
        assertEquals(instagram, clicked(R.id.imgInstagram).toString());

        // Two apps are found as installed packages; the third only through the resolver entry
        // below, and with all three present each button switches to its app's own URI.
        for (String name : new String[] {"com.facebook.katana", "com.google.android.youtube"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        Intent instagramApp = new Intent(Intent.ACTION_VIEW, Uri.parse("instagram://user?username=example")).setPackage("com.instagram.android");
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new android.content.pm.ActivityInfo();
        resolve.activityInfo.packageName = "com.instagram.android";
        resolve.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(instagramApp, resolve);
        assertEquals("fb://facewebmodal/f?href=" + facebook, clicked(R.id.imgFacebook).toString());
        assertEquals("vnd.youtube:" + youtube, clicked(R.id.imgYoutube).toString());
        assertEquals(instagramApp.getData(), clicked(R.id.imgInstagram));
    }

    @Test
    public void whatsAppThatNothingCanOpenEndsInTheToast() {
        launch();
        // Nothing resolves any intent now, so the start fails, the toast is shown and nothing is
        // recorded as started.
        shadowOf(app).checkActivities(true);
        click(R.id.imgWhatsapp);
        assertEquals("Rede social não configurada", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void onlyATrackLabelPast1000CharactersIsSearchedInTheBrowser() {
        launch();
        TextView track = activity.findViewById(R.id.textViewCantor);
        // A short label is not searched: the click starts nothing.
        track.setText("curto");
        track.performClick();
        assertNull(started());
        // 1001 characters triggers the search; the whole label goes into the query between single
        // quotes, unescaped.
        String longText = "x".repeat(1001);
        track.setText(longText);
        track.performClick();
        Intent search = started();
        assertEquals(BrowserActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("https://www.google.com/search?q='" + longText + "'", search.getStringExtra("BROWSER_URL"));
    }

    private Intent drawerItem(int id) {
        // Opens the drawer without animation, fires the menu item, then lets the close animation
        // run and draws one frame via computeScroll, so the drawer reports closed before the
        // started activity is returned.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(id, 0);
        // Robolectric draws no frames: let the closing animation run its course, then draw one.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        return started();
    }

    @Test
    public void drawerItemsOpenTheLinksShareRateAndTheAlarm() {
        launch();
        // items and links are paired by index: the first item must open the first link in
        // BrowserActivity.
        int[] items = {R.id.nav_camera, R.id.nav_gallery, R.id.nav_slideshow, R.id.nav_novo};
        int[] links = {R.string.link_web1, R.string.link_web2, R.string.link_web3, R.string.link_web5};
        for (int i = 0; i < items.length; i++) {
            Intent page = drawerItem(items[i]);
            assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(app.getString(links[i]), page.getStringExtra("BROWSER_URL"));
        }
        Intent share = drawerItem(R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser carries the share intent in EXTRA_INTENT; its text must hold the app's store
        // details link.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=br.com.solnonia.rpffm"));
        assertEquals("market://details?id=br.com.solnonia.rpffm", drawerItem(R.id.nav_favorito).getData().toString());
        assertEquals(AlarmActivity.class.getName(), drawerItem(R.id.nav_alarme).getComponent().getClassName());
    }

    @Test
    public void rateWithNoStoreOpensTheStoresWebPage() {
        launch();
        // Only the https store page, registered here, resolves, so the rate item falls back to it.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=br.com.solnonia.rpffm"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        assertEquals(web.getData(), drawerItem(R.id.nav_favorito).getData());
    }

    @Test
    public void theEqualizerItemShowsTheDialogOnTheAppsAudioSessionOnlyForAPlayingRadio() throws Exception {
        launch();
        assertTrue(ServiceHost.until(Servico::isPlaying));
        // The item shows a DialogFragment tagged eq, and the static effectsSession read by
        // reflection must equal the player's audio session id.
        shadowOf(activity).clickMenuItem(R.id.action_buffer);
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("eq");
        assertTrue(dialog instanceof com.bullhead.equalizer.a_2);
        assertTrue(dialog.getDialog().isShowing());
        int equalized = ReflectionHelpers.getStaticField(com.bullhead.equalizer.a_2.class, "effectsSession");
        assertEquals(ServiceHost.player().getAudioSessionId(), equalized);

        // Once stopped, the item only toasts; with the video entry selected it toasts a different
        // message.
        click(R.id.imgPlayPause);
        shadowOf(activity).clickMenuItem(R.id.action_buffer);
        assertEquals("Uma música deverá estar tocando para ativar o equalizador", ShadowToast.getTextOfLatestToast());
        select(2);
        shadowOf(activity).clickMenuItem(R.id.action_buffer);
        assertEquals("Equalizador disponivel somente para rádios", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitLeavesTheForegroundAndFinishes() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_sair);
        shadowOf(getMainLooper()).idle();
        // Exit leaves the foreground and also finishes the activity.
        assertTrue(service().isForegroundStopped());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void equalizerSettingsAreRestoredOnResumeAndSavedOnStop() {
        // Settings stored as JSON under equalizer in the default preferences; launch must load
        // them into the static fields checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("equalizer", "{\"a\":[1,2,3,4,5],\"b\":2,\"c\":3,\"d\":400}").commit();
        launch();
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, x2.e_2.c);
        assertEquals(2, x2.e_2.d);
        assertEquals(3, x2.e_2.e);
        assertEquals(400, x2.e_2.f);
        assertEquals(400, x2.e_2.g.a());

        // Values changed here must be written back by pause and stop: the saved JSON has the new
        // array and 700, with the other two values kept.
        x2.e_2.g.e((short) 700);
        x2.e_2.g.i(new int[] {5, 4, 3, 2, 1});
        controller.pause().stop();
        w2.b_2 saved = new Gson().fromJson(
                PreferenceManager.getDefaultSharedPreferences(app).getString("equalizer", null), w2.b_2.class);
        assertArrayEquals(new int[] {5, 4, 3, 2, 1}, saved.a);
        assertEquals(2, saved.b);
        assertEquals(3, saved.c);
        assertEquals(700, saved.d);
    }

    private void key(int code) {
        // Only ACTION_UP is dispatched, so the activity must act on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void headsetKeysToggleTheRadio() throws Exception {
        launch();
        assertTrue(ServiceHost.until(Servico::isPlaying));
        // Headset hook and media play/pause both toggle the radio, each flipping the icon.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(Servico.isPlaying());
        assertEquals(PLAY, playIcon());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(STOP, playIcon());
        assertTrue(ServiceHost.until(Servico::isPlaying));
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(Servico.isPlaying());
    }

    @Test
    public void backClosesAnOpenDrawerThenLeavesKeepingTheForegroundWhilePlaying() throws Exception {
        launch();
        assertTrue(ServiceHost.until(Servico::isPlaying));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // With the drawer closed and the radio playing, back finishes the activity but leaves
        // Servico in the foreground.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(service().isForegroundStopped());
    }

    @Test
    public void backWhenStoppedLeavesTheForeground() {
        launch();
        // Stopped first, so back also takes the service out of the foreground.
        click(R.id.imgPlayPause);
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(service().isForegroundStopped());
    }

    @Test
    public void theLockExtraShowsOverTheLockScreenAndTurnsTheScreenOn() {
        // The lock extra sets both FLAG_SHOW_WHEN_LOCKED and FLAG_TURN_SCREEN_ON on the window.
        launch(new Intent(app, MainActivity.class).putExtra("lock", true));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
    }

    @Test
    public void theWebTvButtonIsHiddenUnlessTheSecondOfTwoEntriesIsAVideo() {
        launch();
        // With the entries as shipped, the web TV button is both invisible and disabled.
        View webTv = activity.findViewById(R.id.btnWebTv);
        assertEquals(View.INVISIBLE, webTv.getVisibility());
        assertFalse(webTv.isEnabled());
    }
}
