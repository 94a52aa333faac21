/*
 * Shows the page whose address arrives in the BROWSER_URL extra, inside a WebView with JavaScript,
 * DOM storage and autoplay enabled. A progress dialog is shown before the first load and again
 * before each link the WebView follows. onPageFinished and onReceivedError dismiss it and show a
 * snackbar. shouldOverrideUrlLoading hands some links to external apps instead of loading them.
 * Back and Up step through the WebView history before leaving the screen.
 */
package br.com.solnonia.rpffm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

public class BrowserActivity extends AppCompatActivity {

    private WebView webView;
    private  ProgressDialog progressDialog;

    @Override
    public boolean onSupportNavigateUp() {

        // Goes back in the page history when possible but still runs the default Up handling
        // afterwards, so both happen in one press.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }

        super.onSupportNavigateUp();
          return true;

    }

    @Override
    public void onBackPressed () {
        // Back only leaves the screen when the page history is empty.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }

        Log.d("branco:Browser","onBack invocado");
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        webView = findViewById(R.id.webView1);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);


        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        // Lets media start playing without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // The field may hold a newer dialog created in shouldOverrideUrlLoading; only one
                // that is showing is dismissed.
                if (BrowserActivity.this.progressDialog.isShowing()) {
                    try {
                        BrowserActivity.this.progressDialog.dismiss();
                    } catch (Exception e) {

                    }
                }
                Snackbar.make(view, "Página carregada", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                if (BrowserActivity.this.progressDialog.isShowing()) {
                    try {
                        BrowserActivity.this.progressDialog.dismiss();
                    } catch (Exception e) {

                    }
                }
                Snackbar.make(view, "Ocorreu um erro ao tentar carregar a página", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WebView calls this for link navigations, not for loadUrl calls, so the first
                // load relies on the dialog created in onCreate; a new dialog replaces the field
                // only when none is showing.
                if (!(BrowserActivity.this.progressDialog.isShowing() )) {
                    BrowserActivity.this.progressDialog = ProgressDialog.show(BrowserActivity.this, "Por favor aguarde", "Carregando...");
                }
                // These are substring matches anywhere in the address, query string included. Any
                // URL containing one of these words goes to an external ACTION_VIEW handler, and
                // returning true keeps the WebView from loading it. With no handler installed, the
                // link is simply dropped.
                if (url.contains("rtsp") || url.contains("playlist.m3u8") || url.contains("facebook") || url.contains("whatsapp") || url.contains("www2") || url.contains("instagram") || url.contains("twitter") || url.contains("linkedin")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {

                    }
                    if (BrowserActivity.this.progressDialog.isShowing()) {
                        try {
                            BrowserActivity.this.progressDialog.dismiss();
                        }
                        catch (Exception e){

                        }
                    }
                    return true;
                }
                else
                    if (Uri.parse(url).getScheme().equals("market")) {
                        try {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            Activity host = (Activity) view.getContext();
                            host.startActivity(intent);
                            if (BrowserActivity.this.progressDialog.isShowing()) {
                                try {
                                    BrowserActivity.this.progressDialog.dismiss();
                                }
                                catch (Exception e){

                                }
                            }
                            return true;

                        } catch (ActivityNotFoundException e) {
                            Uri uri = Uri.parse(url);
                            // With no store app, the store web address is built from the market
                            // link's host and query; a host of details and a query of id=x give a
                            // path ending in details?id=x.
                            view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                            if (BrowserActivity.this.progressDialog.isShowing()) {
                                try {
                                    BrowserActivity.this.progressDialog.dismiss();
                                }
                                catch (Exception e2){}
                            }
                            return false;
                        }
                    }
                return false;
            }
        });
        // Created before loadUrl because the client callbacks call isShowing on this field and
        // would fail on null.
        progressDialog = ProgressDialog.show(this, "Por favor aguarde", "Carregando...");

        String url = getIntent().getStringExtra("BROWSER_URL");
        webView.loadUrl(url);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

            // Steps back once and drops the reference when the screen goes away. A screen that is
            // only stopped keeps its page and history for Back and Up.
            if (webView != null ) {
                if (webView.canGoBack())
                    webView.goBack();

                webView.removeAllViews();
                webView = null;
            }
        Log.d("branco:Browser","onDestroy invocado");
    }
}
