/*
 * Tests the in-app browser by launching BrowserActivity with a BROWSER_URL extra and calling the
 * WebViewClient it installed directly, standing in for page events. The shadow WebView records the
 * last URL loaded and how often goBack ran; ShadowDialog gives the progress dialog; snackbar()
 * reads the message shown on the decor view. shouldOverrideUrlLoading returns true for links
 * handed to another app and false for ones the WebView loads itself.
 */
package br.com.solnonia.rpffm;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * Passed as BROWSER_URL and expected as the first URL the WebView loads.
     */
    private static final String PAGE = "https://www.example.com/programacao";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;
    private WebView web;
    private ShadowWebView shadowWeb;
    private WebViewClient client;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).putExtra("BROWSER_URL", PAGE)).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView1);
        shadowWeb = shadowOf(web);
        // Taken once after setup; the tests call its callbacks to drive the page lifecycle.
        client = shadowWeb.getWebViewClient();
    }

    private String snackbar() {
        // Idles first so posted work that shows the snackbar has run before its text view is
        // looked up.
        shadowOf(getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    @Test
    public void thePageLoadsUnderTheProgressDialogThatItsEndOrErrorDismisses() {
        assertEquals(PAGE, shadowWeb.getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(web, PAGE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Página carregada", snackbar());

        // false lets the WebView load the link itself, and the progress dialog shows again for it.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.com/outra"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Null request and error suffice here: only the dismissal and the error message are
        // checked.
        client.onReceivedError(web, null, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Ocorreu um erro ao tentar carregar a página", snackbar());
    }

    @Test
    public void socialStreamAndPlaylistLinksGoToAnotherApp() {
        // One link of each kind that should leave the app: a social page, an rtsp stream and an
        // .m3u8 playlist.
        for (String link : new String[] {"https://www.facebook.com/example", "rtsp://example.com/ao-vivo",
                "https://example.com/tv/playlist.m3u8"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // None of these links was loaded in the WebView: the last loaded URL is still the start
        // page.
        assertEquals(PAGE, shadowWeb.getLastLoadedUrl());

        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent; the link is still reported handled and no progress dialog is left
        // showing.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "rtsp://example.com/ao-vivo"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void marketLinksGoToTheStoreOrElseItsWebPage() {
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=br.com.solnonia.rpffm"));
        assertEquals("market://details?id=br.com.solnonia.rpffm", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no store app to open it, the market link is rewritten to the store's http page and
        // loaded in the WebView, so false is returned.
        shadowOf(app).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(web, "market://details?id=br.com.solnonia.rpffm"));
        assertEquals("http://play.google.com/store/apps/details?id=br.com.solnonia.rpffm", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistoryAlsoAfterTheScreenStoppedThenCloses() {
        shadowWeb.setCanGoBack(true);
        // A full stop and restart first, so back handling must still work after the screen has
        // come back.
        controller.pause().stop().restart().start().resume();
        // With history, back calls goBack once and keeps the activity; with none, the next back
        // finishes it.
        activity.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowWeb.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
