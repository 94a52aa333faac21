/*
 * Runs a streaming radio player screen: it reads stations from parallel resource arrays, drives a
 * bound Servico by sending it action intents, and polls Servico every 100 ms on the main Handler
 * to keep the play icon, status and track text in step. Once the track text has been stable for
 * long enough, the poll starts AsyncTasks that fetch now-playing text or cover art. Their results
 * flow back into the views, into albumArtUrl and into the service notification. A Cast session
 * listener uses buildMediaInfo and loadCastMedia to send the current stream to a receiver.
 * onCreate must read the arrays and bind the service before onResume, which restarts playback and
 * the poll every time it runs.
 */
package br.com.solnonia.rpffm;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.cast.MediaMetadata;

import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;

import x2.a_2;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
   /**
    * Assigned only in onServiceConnected and cleared in onServiceDisconnected, so it stays null
    * until the asynchronous bind completes; the poll, the play button and onRadioSelected all test
    * it before acting.
    */
   private Servico playerService;
   private ServiceConnection serviceConnection;
   /**
    * Set as soon as bindService is requested, not when the connection arrives;
    * unbindPlaybackService uses it together with serviceConnection to avoid a second unbind.
    */
   private boolean serviceBound;
   private final boolean isCasting = false;
   /**
    * One Intent reused for every command sent to Servico: each sender overwrites the action and
    * then starts the service, so the service receives whichever action was set just before that
    * call. It stays null until startPlaybackService first runs, and senders that find it null send
    * nothing.
    */
   private Intent serviceIntent = null;
    private ImageView albumArtView, playPauseButton, webTvButton;
    private String albumArtUrl = "";
    /**
     * Holds the drawable id currently shown on the play button (0 before the first update), so the
     * poll calls setImageResource only when the playing state actually changes.
     */
    private int playIcon = 0;
    private AudioManager audioManager;
    private TextView artistTextView, statusTextView;
    private String[] radioUrls, radioNames, albumArtUrls;
    private int currentRadioIndex;
    private static int audioSessionId = -1; //variavel para impedir de gerar um novo id cada vez que voltamos para activity

  private final SessionManagerListener<CastSession> sessionListener = new SessionListener();
  private CastStateListener castStateListener;
  /**
   * Single background thread passed to CastContext.getSharedInstance in onCreate and onResume; it
   * is shut down in onDestroy.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Filled by buildMediaInfo and read by loadCastMedia; it keeps its previous value when
   * buildMediaInfo returns early or hits the default case.
   */
  private MediaInfo castMediaInfo;
  private CastContext castContext;
  private CastSession castSession;
  ArrayAdapter<CharSequence> radioAdapter;

    /**
     * Track text last shown by the poll; resetting it to "" guarantees that the next stable text
     * counts as a change and is redrawn.
     */
    private String lastTrackText = "";
    /**
     * Created without a Looper, so it posts to the thread that constructs the activity; onDestroy
     * sets it to null after removing the poll.
     */
    Handler handler = new Handler();


    /**
     * Polling loop that re-posts itself every 100 ms. ticks counts the polls since the last
     * display update, and the thresholds below turn that count into delays: 20 ticks is about 2 s
     * and 30 ticks is about 3 s.
     */
    Runnable updateRunnable = new Runnable() {
        // Contador de quantas vezes o runnable é chamado
        private int ticks = 0;

        public void run() {
            // Chamar estar função a cada 1/10 de segundo e então checar quanto tempo
            // não tivemos nenhuma nova informação sobre a música. Isso evita piscar
            // muito a tela nas atualizações (STOP/PLAY/STOP/PLAY)
            //
            // Qualquer atualização da música resetará o ticks, então a página não será
            // atualizadas totalmente obtendo um novo nome de uma imagem da internet até
            // que obtenhamos um novo nome da música
            if (currentRadioIndex >= 0 && playerService != null) {
                // Verificar se a tela está desligada, se estiver então não fazer nada para economizar baterias
                DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                // Any single display in STATE_OFF is enough to skip the update, even when other
                // displays are on.
                for (Display display : displayManager.getDisplays()) {
                    // temos que verificar todos os displays por cada multiscren e o app não renderizar em um que não é usado

                    if (display.getState() == Display.STATE_OFF) {
                        // Esteja tocando ou não, a tela está desligada, não atualizaremos a tela, resetaremos para o label
                        // Tocando para mostrar o label tocando após o usuario reabrir a interface e forçar para atualizar e recomeçar
                        // a contar novamente
                        ticks = 0;
                        lastTrackText = "";
                        // Returning without postDelayed ends the polling chain, so nothing runs
                        // while the screen is off; onResume posts updateRunnable again when the
                        // activity returns.
                        return;
                    }
                }

                // Servico.isPlaying() is a static query, so this branch does not depend on
                // playerService beyond the null check above.
                if (Servico.isPlaying()) {
                    // Estar tocando. Checar para Forçar o ícone de Stop tocando nele
                    if (playIcon != R.drawable.btn_stop) {
                        playPauseButton.setImageResource(R.drawable.btn_stop);
                        playIcon = R.drawable.btn_stop;
                    }

                    // Agora obtermos o nome do cantor e da musica do serviço
                    String strMN = Servico.getTitle();

                    // Fires when the title is the placeholder string or empty. Because the text
                    // then does not change, the else branch below keeps incrementing ticks, so the
                    // admin page is fetched after about 30 polls (3 s) and then again every 3 s
                    // while the title stays unknown.
                    if ((strMN.equals(getResources().getString(R.string.descricao1)) ||
                            strMN.length() == 0)  && ticks >= 30 ) {
                        // Esta tocando, mas não temos informação sobre a musica ainda, faremos a busca no site administrativo

                        // Obter o link da rede e baixar a informação atualizadas sobre a música, onde
                        // a informação deverá retornar algo parecido com isso:
                        // <br>Artista A - Musica B<br>

                        String httpDaRadio = getString(R.string.link_web4);
                        // Agora vamos pegar os dados sobre a informação do administrador
                        // Essa chamada é feita em ASYNC
                        new AdminInfoLoader().execute(httpDaRadio);

                        // The view is looked up again here, as in several other places, before the
                        // default cover image is restored while the text is unknown.
                        albumArtView = findViewById(R.id.imgAlbumArt);
                        albumArtView.setImageResource(R.drawable.albumart);

                        // Limpar a figura no notification
                        if (Servico.hasArtwork()) {
                            // When Servico reports artwork of its own, the notification picture is cleared
                            // and the service is asked to redraw it with the album action.
                            Servico.setArtwork(null);
                            if (serviceIntent != null) {
                                serviceIntent.setAction("br.com.solnonia.rpffm.action.album");

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    startForegroundService(serviceIntent);
                                else
                                    startService(serviceIntent);
                            }
                        }
                        // limpar ticks para começar contando novamente
                        ticks = 0;
                        lastTrackText = "";
                        // This path re-posts and returns early, so the display-update code below
                        // is skipped on this tick.
                        statusTextView.setText(Servico.getPlaybackState());
                        handler.postDelayed(this, 100); // verificar novamente em 1/10 de segundo
                        return;
                    }

                    // só atualizar uma vez, evitar piscar constante mesmo quando não ha nenhuma mudança a ser feita
                    String strCantor = Servico.getTitle();
                    String strFaixa = Servico.getSubtitle();
                    // Joins title and subtitle with " - " only when both are non-empty; for
                    // example "A" and "B" give "A - B", while "A" and "" give just "A".
                    String strTextoBase = strCantor + (strCantor.length() > 0 && strFaixa.length() > 0 ? " - " : "") + strFaixa;
                    // A changed text is applied only once ticks is in the range 20 to 40. After an
                    // update resets ticks to 0, the next change appears no sooner than 20 polls
                    // (about 2 s) later, which limits flicker when the metadata changes quickly.
                    if ((ticks >= 20) && (!strTextoBase.equals(lastTrackText))) {
                        lastTrackText = strTextoBase;
                        artistTextView.setText(lastTrackText);

                        boolean centovaAlbum = false;

                        String urlAlbumArt = "";
                        // Only the entry of the current station is used; an empty string there
                        // falls through to the Last.fm lookup below.
                        if (albumArtUrls.length > 0) {
                            urlAlbumArt = albumArtUrls[currentRadioIndex];

                            if (urlAlbumArt.length() > 0) {
                                centovaAlbum = true;
                                new CentovaCoverLoader().execute(urlAlbumArt);
                            }
                        }

                        if (!centovaAlbum) {

                            String lastFmUrl = "";
                            try {
                                // Builds a Last.fm track.getInfo query from the service title as
                                // artist and the subtitle as track, both URL-encoded in UTF-8, and
                                // asks for a JSON reply.
                                lastFmUrl = "http://ws.audioscrobbler.com/2.0/" +
                                        "?method=track.getInfo" +
                                        "&api_key=" + "YOUR_LASTFM_API_KEY" +
                                        "&artist=" + URLEncoder.encode(strCantor, "utf-8") +
                                        "&track=" + URLEncoder.encode(strFaixa, "utf-8") +
                                        "&format=json";
                            } catch (Exception Ex) {
                                albumArtView = findViewById(R.id.imgAlbumArt);
                                albumArtView.setImageResource(R.drawable.albumart);
                            }

                            // lastFmUrl stays empty only if the encoding above threw. In that case
                            // no request is sent and the default art was already set.
                            if (lastFmUrl.length() > 0) {
                                new LastFmTrackLoader().execute(lastFmUrl);
                            }
                        }
                        // Starting from 0 opens a new 20-poll window before another text change
                        // can be shown.
                        ticks = 0;
                    } else {
                        ticks++;
                        // Wrapping after 40 keeps the counter small; from 21 to 40 a text change
                        // is picked up at once, and after the wrap the 2 s wait starts again.
                        if (ticks > 40) ticks = 0;
                    }
                    statusTextView.setText(Servico.getPlaybackState());
                    handler.postDelayed(this, 100); // verificar novamente em 1/10 de segundo
                    return;
                }

                // Se não está tocando então atualizar o icone para play
                if (playIcon != R.drawable.btn_play) {
                    playPauseButton.setImageResource(R.drawable.btn_play);
                    playIcon = R.drawable.btn_play;
                }

                statusTextView.setText(Servico.getPlaybackState());

                // Resetar a máscara do texto para iniciar a contagem novamente
                ticks = 0;
                lastTrackText = "";
            }
            handler.postDelayed(this, 100); // verificar novamente em 1/10 de segundo
            // Reached when no station index is valid, when the service is not bound yet, or when
            // playback is stopped; in each case the chain keeps polling with the counter held at
            // zero.
            ticks = 0;
        }
    };





    /**
     * Tracks the current CastSession for the activity. Only onSessionStarted pushes media to the
     * receiver; a resumed session is recorded and the menu is rebuilt, but no stream is loaded.
     */
    private class SessionListener implements SessionManagerListener<CastSession> {

    @Override
    public void onSessionEnded(CastSession session, int code) {
        // Only the session this activity is holding is cleared; an unrelated session that ends
        // leaves castSession untouched.
        if (session == castSession) {
            castSession = null;
        }

        invalidateOptionsMenu();

    }

    @Override
    public void onSessionEnding(CastSession session) {
    }

    @Override
    public void onSessionStartFailed(CastSession session, int code) {
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        castSession = session;

        invalidateOptionsMenu();
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int code) {
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        // castSession is also set inside updateCastSession, which then loads the current stream on
        // the new receiver through loadCastMedia.
        castSession = session;
        updateCastSession(session);
        invalidateOptionsMenu();
    }

    @Override
    public void onSessionStarting(CastSession session) {
    }

    @Override
    public void onSessionSuspended(CastSession session, int code) {
    }



    /**
     * With a non-null session the current stream is loaded on the receiver; with null, only the
     * options menu is rebuilt.
     */
    private void updateCastSession(CastSession session) {

        castSession = session;
        // Obter o objeto de media da sessão atual
        if (castSession != null) {
            loadCastMedia();
        } else {
            invalidateOptionsMenu();
        }
    }
}
    /**
     * Creates the shared serviceIntent on first use and sends the startforeground action. From
     * Android O onward startForegroundService is used, which the platform requires when a service
     * is started to run in the foreground.
     */
    private void startPlaybackService() {
        // Realizar algumas ações para fazer o serviço rodar em primeiro plano
        if (serviceIntent == null)
            serviceIntent = new Intent(MainActivity.this, Servico.class);

        serviceIntent.setAction("br.com.solnonia.rpffm.action.startforeground");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(serviceIntent);
        else
            startService(serviceIntent);
    }
/**
 * Static handler for the CastStateListener registered in onResume; it only logs when the state
 * shows that at least one device is available.
 */
private static void onCastStateChanged(int state){
    if (state != CastState.NO_DEVICES_AVAILABLE) {
        Log.d("branco:PlayerActivity","Dispositivo cast encontrado");
    }
}

private void openSearchOnGoogle(View v) {
    if(artistTextView.length() > 1000) {
        Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
        intent.putExtra("BROWSER_URL", "https://www.google.com/search?q='" + artistTextView.getText() + "'");
        startActivity(intent);
    }
}

/**
 * Steps down by a tenth of the maximum using integer division: with a maximum of 15 the step is 1,
 * so a volume of 7 becomes 6. With a maximum below 10 the step is 0 and the volume stays where it
 * is. At 0 a Snackbar is shown instead.
 */
private void decreaseVolume(View view) {
    // diminuir o som geral do celular
    // Obter o volume máximo
    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    // Obter o volume atual
    int iVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    if (iVolume > 0) {
        // Retirar 10% do volume
        iVolume = iVolume - (maxVolume / 10);
        // Passar o volume para diminuir
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iVolume, AudioManager.FLAG_SHOW_UI);
    } else {
        // Está muito baixo, notificar o usuario desse caso
        Snackbar.make(view, "O volume está no mínimo" + iVolume, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }
}

/**
 * Mirrors decreaseVolume: with a maximum of 15 and a current volume of 14, the step of 1 gives 15,
 * and the next press shows the Snackbar because the volume already equals the maximum.
 */
private void increaseVolume(View view) {
    // aumentar o som geral do celular
    // Obter o volume máximo
    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    // Obter o volume atual
    int iVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    if (iVolume < maxVolume) {
        // Adicionar 10% de volume
        iVolume = iVolume + (maxVolume / 10);
        // Passar o volume para aumentar
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iVolume, AudioManager.FLAG_SHOW_UI);
    } else {
        // Está no máximo, notificar o usuario desse caso
        Snackbar.make(view, "O volume está no máximo" + iVolume, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }
}
    /**
     * With a number configured in resources, it first opens the WhatsApp web send link for that
     * number and returns. If that fails, or no number is set, it falls back to sharing the text
     * "Olá" directly to the WhatsApp package.
     */
    private void openWhatsApp(View v) {
        String phoneNumber = getString(R.string.whatsAppNumero);
        if(phoneNumber.length() > 0) {
            try {
                String url = "https://api.whatsapp.com/send/?phone=" + phoneNumber + "&text&type=phone_number&app_absent=0";
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return;
            }catch(Exception E){
                // Se falhar, tentar enviar pelo app do WhatsApp
            }
        }

        // The fallback is pinned to the WhatsApp package, so resolveActivity returning null means
        // that app is not installed; the user then gets a toast instead of a chooser.
        try {
        // Cria a Intent do WhatsApp
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Texto inicial da mensagem
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Olá");

        sendIntent.setPackage("com.whatsapp");
        if (sendIntent.resolveActivity(getPackageManager()) == null) {
            showToast("Rede social não configurada");
            return;
        }
        // Inicia o WhatsApp
        startActivity(sendIntent);
    } catch (ActivityNotFoundException e) {
        // WhatsApp não foi encontrado, nada a fazer
    }
}

    private void enablePlayButton() {
        playPauseButton.setEnabled(true);
    }

    /**
     * Selecting the station already playing only shows a toast. Otherwise the new index is saved
     * and any current playback is stopped. A video entry opens PlayerActivity with the index
     * passed as a string extra, and an audio entry asks Servico to switch streams.
     */
    private void onRadioSelected(AdapterView parent, View v, int position, long id) {
        if(currentRadioIndex != position) {
            currentRadioIndex = position;
            saveRadioType(position);
            if (playerService != null) {
                // The button is disabled only when a service is bound, but the delayed task below
                // re-enables it in every case.
                playPauseButton.setEnabled(false);
                stopRadio();
            }
            if (radioUrls[currentRadioIndex].contains("@VIDEO")) {
                Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                intent.putExtra("BROWSER_URL", String.valueOf(currentRadioIndex));
                startActivity(intent);
            }
            else {
                showToast("Sintonizando a rádio "+ radioNames[position]+", aguarde...");
                switchRadio();
            }
            // The 5 s delay gives the service time to switch streams before another play or stop
            // tap is accepted.
            new Handler().postDelayed(() -> {
                enablePlayButton();
            }, 5000);
        } else
            showToast("Essa rádio já está selecionada");
    }

    /**
     * Passes index 1, which matches onCreate enabling this button only when there are exactly two
     * stations and the second one is a video entry.
     */
    private void openWebTv(View v) {
        webTvButton.setEnabled(false);
        stopRadio();
        Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
        intent.putExtra("BROWSER_URL", String.valueOf(1));
        startActivity(intent);
        webTvButton.setEnabled(true);
    }

    /**
     * The null check on playerService comes first, so nothing is sent before the service is bound.
     * The icon is set right away from the state before the toggle, and the next poll corrects it
     * if the service reports something else.
     */
    private void onPlayPauseClick(View v) {
        int iconResource = 0;
        if(playerService == null) {
            showToast("Ocorreu um erro ao carregar essa radio, toque em reiniciar o aplicativo");
            return;
        }
       if (radioUrls[currentRadioIndex].contains("@VIDEO")) {
            Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
            intent.putExtra("BROWSER_URL", String.valueOf(currentRadioIndex));
            startActivity(intent);
       }
       else {
           // Toggles on the service's static state: playing leads to stop and the play icon,
           // stopped leads to switchRadio and the stop icon.
           if (Servico.isPlaying()) {
               stopRadio();
               iconResource = R.drawable.btn_play;
           } else {
               switchRadio();
               iconResource = R.drawable.btn_stop;
           }
           // Atualizar a imagem para parar o play
           playPauseButton.setImageResource(iconResource);
           playIcon = iconResource;
       }
    }

    /**
     * Reverses saveEqualizer: it parses the JSON stored under "equalizer" with Gson, using "{}"
     * when nothing was saved, and passes the fields to a new a_2. Field d goes to e(), b to g(), c
     * to h() and a to i(). The same values are mirrored into the static fields of x2.e_2 together
     * with the a_2 instance.
     */
    private void restoreEqualizer(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String equalizer = preferences.getString("equalizer","{}");
        Gson gson = new Gson();
        w2.b_2 eq = gson.fromJson(equalizer, w2.b_2.class);
        a_2 equalizerModel = new a_2();
        equalizerModel.e(eq.d);
        equalizerModel.g(eq.b);
        equalizerModel.h(eq.c);
        equalizerModel.i(eq.a);
        // Both flags are set to true on every restore, whatever the stored values are.
        x2.e_2.a = true;
        x2.e_2.b = true;
        x2.e_2.f = eq.d;
        x2.e_2.d = eq.b;
        x2.e_2.e = eq.c;
        x2.e_2.c = eq.a;
        x2.e_2.g = equalizerModel;
    }

    /**
     * Returns quietly when there is no session or no remote client. Otherwise it builds
     * castMediaInfo from the current station and asks the receiver to load and autoplay it. Any
     * exception from building or loading only rebuilds the options menu.
     */
    private void loadCastMedia() {
    if(castSession == null) return;
        RemoteMediaClient remoteClient = castSession.getRemoteMediaClient();

    if (remoteClient == null) {
        return;
    }
        // The callback unregisters itself on the first status update, so each call to
        // loadCastMedia leaves no listener behind.
        remoteClient.registerCallback(new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                remoteClient.unregisterCallback(this);

            }
        });

        try {
            buildMediaInfo();
            remoteClient.load(new MediaLoadRequestData.Builder()
                    .setMediaInfo(castMediaInfo)
                    .setAutoplay(Boolean.TRUE)
                    .build());
        }catch (Exception e) {
            invalidateOptionsMenu();
        }
    }

    private void buildMediaInfo(){
    String[] items = radioUrls[currentRadioIndex].split("@");

    // An entry without "@" yields a single item, so the user is told the URL is wrong and
    // castMediaInfo is left as it was.
    if(items.length < 2) {
        Log.d("branco:MainActivity", "A url informada nao esta correta");
        showToast("A URL dessa rádio não está correta");
        return;
    }
    // Tipo 3: faixa de música
    MediaMetadata mediaMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
    mediaMetaData.putString(MediaMetadata.KEY_TITLE, getString(R.string.app_name));
    mediaMetaData.putString(MediaMetadata.KEY_ALBUM_TITLE, Servico.getTitle());
    mediaMetaData.putString(MediaMetadata.KEY_ARTIST, Servico.getSubtitle());
    mediaMetaData.putInt(MediaMetadata.KEY_TRACK_NUMBER, 1);

    // The large image is always added first; the second image is the downloaded cover when
    // albumArtUrl is set and the small default otherwise.
    mediaMetaData.addImage(new WebImage(Uri.parse(getString(R.string.imagemCastGrande))));
    if(albumArtUrl.length() > 0)
        mediaMetaData.addImage(new WebImage(Uri.parse(albumArtUrl)));
    else
        mediaMetaData.addImage(new WebImage(Uri.parse(getString(R.string.imagemCastPequena))));

    MediaMetadata videoMetaData = null;
    switch (items[1]) {
        case "HLS_AAC":
            castMediaInfo = new MediaInfo.Builder()
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("application/x-mpegurl")
                    .setHlsSegmentFormat("aac")
                    .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                    .setMetadata(mediaMetaData)
                    .setContentUrl(items[0])
                    .build();
            break;
        case "HLS_MP3":
            castMediaInfo = new MediaInfo.Builder()
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("application/x-mpegurl")
                    .setHlsSegmentFormat("mp3")
                    .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                    .setMetadata(mediaMetaData)
                    .setContentUrl(items[0])
                    .build();
            break;
        // The two SHOUT types append ";" to the stream URL; the ICE and HLS types use it
        // unchanged.
        case "SHOUT_MP3":
            castMediaInfo = new MediaInfo.Builder()
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("audio/mp3")
                    .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                    .setMetadata(mediaMetaData)
                    .setContentUrl(items[0] + ";")
                    .build();
            break;
        case "SHOUT_AAC":
            castMediaInfo = new MediaInfo.Builder()
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("audio/mp4")
                    .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                    .setMetadata(mediaMetaData)
                    .setContentUrl(items[0] + ";")
                    .build();
            break;
        case "ICE_AAC":
            castMediaInfo = new MediaInfo.Builder()
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("audio/mp4")
                    .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                    .setMetadata(mediaMetaData)
                    .setContentUrl(items[0])
                    .build();
            break;
        case "ICE_MP3":
            castMediaInfo = new MediaInfo.Builder()
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("audio/mp3")
                    .setStreamDuration(MediaInfo.UNKNOWN_DURATION)
                    .setMetadata(mediaMetaData)
                    .setContentUrl(items[0])
                    .build();
            break;

        // Video entries replace the audio metadata with movie metadata built from the description
        // strings and both default images, and they set no stream duration.
        case "VIDEO":
            videoMetaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

            videoMetaData.putString(MediaMetadata.KEY_TITLE, getResources().getString(R.string.descricao1));
            videoMetaData.putString(MediaMetadata.KEY_SUBTITLE, getResources().getString(R.string.descricao2));

            videoMetaData.addImage(new WebImage(Uri.parse(getString(R.string.imagemCastGrande))));
            videoMetaData.addImage(new WebImage(Uri.parse(getString(R.string.imagemCastPequena))));

            castMediaInfo = new MediaInfo.Builder()
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("application/x-mpegURL")
                    .setMetadata(videoMetaData)
                    .setContentUrl(items[0])
                    .build();
            break;
        // An unknown type is reported by log and toast, and castMediaInfo keeps its previous
        // value.
        default:
            Log.d("branco:MainActivity", "Algo errado na url, valor separado: " + items[1] );
            showToast("Algo errado na url, valor separado: " + items[1] );
            break;
    }
}
    /**
     * Uses the application context, so the toast does not depend on this activity's window.
     */
    private void showToast(String message){
        // Criar e exibir um mensagem curta
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    /**
     * Sends the stop action only when serviceIntent already exists; before the first
     * startPlaybackService there is nothing to stop.
     */
    private void stopRadio() {
        // Parar a radio
        if (serviceIntent != null) {
            // Pedir ao serviço para parar a radio
            serviceIntent.setAction("br.com.solnonia.rpffm.action.pararradio");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);
        }
    }

    /**
     * Asks the service to leave the foreground through the shared intent. onBackPressed does this
     * only when nothing is playing, and the exit menu item does it unconditionally before
     * finish().
     */
    private void stopForegroundService(){
        // Pedir ao serviço para sair do primeiro plano
        if (serviceIntent != null) {
            serviceIntent.setAction("br.com.solnonia.rpffm.action.stopforeground");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);
        }
    }

    /**
     * Saves only when x2.e_2.g is set, writing its a() to d, b() to b, c() to c and d() to a,
     * which is the same mapping restoreEqualizer reads back. apply() writes the preferences
     * asynchronously.
     */
    private void saveEqualizer() {
        if(x2.e_2.g != null){
            w2.b_2 equalizerModel = new w2.b_2();
            equalizerModel.d = x2.e_2.g.a();
            equalizerModel.b = x2.e_2.g.b();
            equalizerModel.c = x2.e_2.g.c();
            equalizerModel.a = x2.e_2.g.d();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            Gson gson = new Gson();
            sp.edit().putString("equalizer", gson.toJson(equalizerModel)).apply();
        }
    }

    /**
     * When the shared intent already exists the switch action is sent directly. Otherwise
     * startPlaybackService creates it and sends startforeground first, so the service receives the
     * two commands in that order.
     */
    private void switchRadio() {
        // Chamar o método play
        if (serviceIntent != null) {
            // Mudar para o serviço e tocar na URL especificada
            serviceIntent.setAction("br.com.solnonia.rpffm.action.trocarradio");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);
        } else {
            // Contactar o serviço para tocar, iniciar o serviço se estiver parado
            startPlaybackService();

            // startPlaybackService always assigns serviceIntent, so this branch runs whenever the
            // outer else is taken.
            if (serviceIntent != null) {
                // Mudar para o serviço e tocar na URL especificada
                serviceIntent.setAction("br.com.solnonia.rpffm.action.trocarradio");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(serviceIntent);
                else
                    startService(serviceIntent);
            }
        }
    }

    // Tarefa para carregar a imagem em async
    class AlbumArtLoader extends AsyncTask<String, String, Bitmap> {

        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Only args[0] is read; the second argument that callers pass is ignored. Any failure,
         * including a stream that cannot be decoded, ends in a null result.
         */
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;

            String imageurl = args[0];

            try {
                URL url = new URL(imageurl);
                try (InputStream in = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                // Fazer log do erro, o resultado nulo é tratado no onPostExecute
                Log.d("branco", "Erro baixando a imagem do AlbumArt, erro: " + e.getMessage());
                bitmap = null;
            }
            return bitmap;
        }

        /**
         * Scales the image to 300x300 without filtering and shows it. It hands the same bitmap to
         * Servico and sends the album action so the notification picks it up. A null bitmap makes
         * the scaling throw, which is caught and logged, and the previous picture stays.
         */
        protected void onPostExecute(Bitmap bitmap) {
            try {
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, 300, 300,  false);
                albumArtView.setImageBitmap(resized);
                albumArtView.setVisibility(View.VISIBLE);
                // Adicionar ao notification
                Servico.setArtwork(resized);

                // The album action is sent only after setArtwork, so the service already holds the
                // new bitmap when the command arrives.
                if (serviceIntent != null) {
                    serviceIntent.setAction("br.com.solnonia.rpffm.action.album");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(serviceIntent);
                    else
                        startService(serviceIntent);
                }
                Log.d("branco", "carregando a imagem: AlbumArt");
            } catch(Exception  Ex){
                Log.d("branco", "Erro carregando a imagem do AlbumArt, erro: " + Ex.getMessage());
            }
        }
    }

    class LastFmTrackLoader extends AsyncTask<String, Void, JSONObject> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads the whole response line by line and parses it as one JSON object. An I/O or parse
         * error is logged, and the method falls through to return null after the finally block has
         * closed the connection and the reader.
         */
        protected JSONObject doInBackground(String... params) {
            StringBuilder response = new StringBuilder();
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line).append("\n");
                }
                return new JSONObject(response.toString());
            } catch (JSONException | IOException e) {
                Log.d("branco", "Erro baixando JSON lastfm, erro: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.d("branco", "Erro baixando JSON lastfm, erro: " + e.getMessage());
                    }
                }
            }
            return null;
        }

        /**
         * Looks for track.album.image and takes the first entry whose "#text" URL contains
         * "300x300". It stores that URL in albumArtUrl, which buildMediaInfo later sends to Cast,
         * and starts the download. When no entry matches, the current cover and albumArtUrl are
         * left as they were.
         */
        protected void onPostExecute(JSONObject dados) {
            super.onPostExecute(dados);
            if(dados == null){
                return;
            }
            try {
                // Obter as imagens, pegar a de 300 como preferencia
                JSONObject json = dados.getJSONObject("track");
                JSONObject albumObj = json.getJSONObject("album");
                JSONArray imagens = albumObj.getJSONArray("image");
                //loop para achar a imagem de tamanho 300

                for(int i=0; i<imagens.length();i++){
                    String imageUrl = imagens.getJSONObject(i).getString("#text");
                    if(imageUrl.contains("300x300")) {
                        albumArtUrl = imageUrl;
                        new AlbumArtLoader().execute(albumArtUrl,"albumArt");
                        break;
                    }
                }
            } catch (JSONException e) {
                // A reply without track, album or image data clears albumArtUrl, so a later Cast
                // load uses the small default image, and it restores the default cover.
                albumArtUrl = "";
                albumArtView = findViewById(R.id.imgAlbumArt);
                albumArtView.setImageResource(R.drawable.albumart);
            }
        }
    }


    /**
     * Fetches the JSON at the station's own cover URL and reads data[0].track.imageurl. A
     * non-empty value is stored in albumArtUrl and downloaded with AlbumArtLoader. An empty value
     * or a missing key clears albumArtUrl and restores the default cover.
     */
    class CentovaCoverLoader extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            StringBuilder response = new StringBuilder();
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line).append("\n");
                }
                return new JSONObject(response.toString());
            } catch (JSONException | IOException e) {
                Log.d("branco", "Erro baixando JSON lastfm, erro: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.d("branco", "Erro baixando JSON lastfm, erro: " + e.getMessage());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject dados) {
            super.onPostExecute(dados);
            if(dados == null){
                return;
            }
            String nomeImagem = "imageurl";
            try {
                // Any missing array element or key along this path throws JSONException and lands
                // in the catch below.
                String imageUrl = dados.getJSONArray("data").getJSONObject(0).getJSONObject("track").getString(nomeImagem);
                if (imageUrl.length() > 0) {
                    albumArtUrl = imageUrl;
                    new AlbumArtLoader().execute(albumArtUrl,"albumArt");
                } else  {
                    albumArtUrl = "";
                    albumArtView = findViewById(R.id.imgAlbumArt);
                    albumArtView.setImageResource(R.drawable.albumart);
                }
            } catch (JSONException e) {
                albumArtUrl = "";
                albumArtView = findViewById(R.id.imgAlbumArt);
                albumArtView.setImageResource(R.drawable.albumart);
                Log.d("branco", "Erro CentovaAlbum: " + e.getMessage());
            }

        }
    }

    // Acessar o site do administrador da radio para obter informações novas sobre o Artista
    class AdminInfoLoader extends AsyncTask<String, Void, String> {

        /**
         * Downloads the admin page as text and returns it whole, with "\n" after each line. On an
         * I/O error it returns the placeholder description string, so onPostExecute always
         * receives a non-null value.
         */
        protected String doInBackground(String... args) {
            StringBuilder response = new StringBuilder();
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            String strURLBase = args[0];

            try {
                //Connect
                URL url = new URL(strURLBase);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                //Read
                InputStream inputStream = connection.getInputStream();
                // The page is decoded as ISO-8859-1, so every byte maps to one character whatever
                // the server sends.
                reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line).append("\n");
                }
                return response.toString();
            } catch (IOException e) {
                Log.d("branco", "Erro baixando informacoes do site administrativo [" + args[0] + "], erro: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.d("branco", "Erro baixando informacoes site administrativo, erro: " + e.getMessage());
                    }
                }
            }
            return getString(R.string.descricao1) ;
        }

        /**
         * Splits on "<br>" and trims each part. For "<br>Artista A - Musica B<br>" plus the
         * appended "\n", the split gives "", the text and "\n"; after trimming, the result is a
         * separator, the text, a separator and another separator. Input with no "<br>" is shown as
         * received, and an empty input keeps the placeholder.
         */
        protected void onPostExecute(String respostaHTML) {
            String resultado = getString(R.string.descricao1);
            try {
                if (respostaHTML.length() > 0) {
                //    <br>Artista - Musica<br>
                    String[] partes = respostaHTML.split("<br>");
                    String separator = System.getProperty("line.separator");

                    if(partes.length >= 2) {
                        resultado = "";
                        for (int i = 0; i < partes.length; i++) {
                            partes[i] = partes[i].trim();
                            resultado += partes[i] + separator;
                        }
                    } else resultado = respostaHTML;
                }
            } catch (Exception ex) {
                Log.d("branco:MainActivity", "Erro ao receber o valor do site administravel, erro: " + ex.getMessage());
            }
            artistTextView.setText(resultado);
        }
    }


    /**
     * The headset hook and media play/pause keys toggle playback on key release, with the same
     * icon handling as the play button. Both keys are consumed even when neither branch runs, and
     * every other key goes to the default dispatch.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
    boolean handled = false;

    // Obter o código do evento atual
    int keyCode = event.getKeyCode();

    // Verificar o envio do play pause
    if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode && event.getAction() == KeyEvent.ACTION_UP)  {
        // Esse botão normalmente fica em todos os dispositivos bluethoot
        if (currentRadioIndex >= 0 && Servico.isPlaying()) {
            stopRadio();
            // Atualizar os ícones
            playPauseButton.setImageResource(R.drawable.btn_play);
            playIcon = R.drawable.btn_play;

        } else if (currentRadioIndex >= 0 && !Servico.isPlaying()) {
            // Tocar essa radio
            switchRadio();
            // Atualizar os ícones
            playPauseButton.setImageResource(R.drawable.btn_stop);
            playIcon = R.drawable.btn_stop;
        }
        // Marks the event handled, so its ACTION_DOWN half also passes through here without
        // reaching super; only the release toggles playback.
        handled = true;
    } else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
        // Esse botão não é padrão em todos Bluetoots, mas está incluido
        if (currentRadioIndex >= 0 && Servico.isPlaying()) {
            stopRadio();
            // Atualizar os ícones
            playPauseButton.setImageResource(R.drawable.btn_play);
            playIcon = R.drawable.btn_play;

        } else if (currentRadioIndex >= 0 && !Servico.isPlaying()) {
            // Tocar essa radio
            switchRadio();
            // Atualizar os ícones
            playPauseButton.setImageResource(R.drawable.btn_stop);
            playIcon = R.drawable.btn_stop;
        }
        handled = true;
    }

    if (!handled) handled = super.dispatchKeyEvent(event);
    return handled;
}

    /**
     * Each web entry opens BrowserActivity with a different link resource, the alarm entry opens
     * AlarmActivity, and share and rate build their own intents. The drawer is closed and true is
     * returned for every id, including ids not listed here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent = null;

        // Manusear a seleção do item
        int id = item.getItemId();

        if (id == R.id.nav_camera) {
            intent = new Intent(MainActivity.this, BrowserActivity.class);
            intent.putExtra("BROWSER_URL", getResources().getString(R.string.link_web1));
            startActivity(intent);
        } else if (id == R.id.nav_slideshow) {
            intent = new Intent(MainActivity.this, BrowserActivity.class);
            intent.putExtra("BROWSER_URL", getResources().getString(R.string.link_web3));
            startActivity(intent);

        }else if (id == R.id.nav_gallery) {
            intent = new Intent(MainActivity.this, BrowserActivity.class);
            intent.putExtra("BROWSER_URL", getResources().getString(R.string.link_web2));
            startActivity(intent);
        } else if (id == R.id.nav_novo) {
            intent = new Intent(MainActivity.this, BrowserActivity.class);
            intent.putExtra("BROWSER_URL", getResources().getString(R.string.link_web5));
            startActivity(intent);

        } else if (id == R.id.nav_share) {
            // Shares a recommendation text that ends with the store page link built from this
            // app's package name, through a chooser.
            String appPackageName = getApplicationContext().getPackageName();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String shareSub = getString(R.string.app_name);

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
            String leadParte = "\nRecomendado - https://play.google.com/store/apps/details?id=";
            String trailParte = "\n\n";
            String shareBody = leadParte + appPackageName + trailParte;
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            shareIntent = Intent.createChooser(shareIntent, "Compartilhar app via...");
            startActivity(shareIntent);
        } else if (id == R.id.nav_favorito) {
            String appPackageName = getApplicationContext().getPackageName();
            String link1 = "https://play.google.com/store/apps/details?id=";
            String link2 = "market://details?id=";
            Intent intentFav = new Intent(Intent.ACTION_VIEW);

            // Tries the market: scheme first and falls back to the web store page when no activity
            // handles it.
            try {
                //Avaliar o app na lojinha
                intentFav.setData(Uri.parse(link2 + appPackageName));
                startActivity(intentFav);

            } catch (ActivityNotFoundException e) {
                // Caso não abra a play store, ira abrir o navegador
                intentFav.setData(Uri.parse(link1 + appPackageName));
                startActivity(intentFav);
            }
        }  else if (id == R.id.nav_alarme) {
            intent = new Intent(MainActivity.this, AlarmActivity.class);
            startActivity(intent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Closes an open drawer before anything else. On a real back press it asks the service to
     * leave the foreground only when nothing is playing, so playback that is still running keeps
     * its foreground state.
     */
    @Override
    public void onBackPressed() {
        /*
        Esconder o drawer primeiro, se estiver aberto, senão
        sair da activity
     */
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else {
            if (!Servico.isPlaying())
                stopForegroundService();

            super.onBackPressed();
        }
    }
    /**
     * Sets up the cast context, the station arrays, the service bind and every click handler. The
     * station index is reset to 0 on each creation and saved, which also shows the confirmation
     * toast from saveRadioType. Playback and polling start in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ouvinte do estado do cast
        castStateListener = state -> onCastStateChanged(state);

        try{
            // Task.getResult throws IllegalStateException when the task has not completed yet, so
            // castContext can remain null here, and every later use of it is null-checked.
            castContext = CastContext.getSharedInstance(this, executor).getResult();
        }
        catch (IllegalStateException e) {
            Log.d("branco:MainActivity", "Erro iniciando o contexto no onResume, erro0: " + e.getMessage());
        }catch (RuntimeException e) {
            Log.d("branco:MainActivity", "Erro iniciando o contexto no onResume, erro1: " + e.getMessage());
        }

        setContentView(R.layout.activity_main);

        radioNames = getResources().getStringArray(R.array.radiosNome_array);
        radioUrls = getResources().getStringArray(R.array.radiosUrls_array);
        albumArtUrls = getResources().getStringArray(R.array.urlsAlbumArt);
        currentRadioIndex = 0;

        saveRadioType(currentRadioIndex);

         // Binding is asynchronous; playerService stays null until onServiceConnected runs, which
         // is why onResume and the poll tolerate a null service.
         bindPlaybackService();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // When started with the "lock" extra set to true, the window is allowed to show over the
        // lock screen and to turn the screen on.
        boolean lock = getIntent().getBooleanExtra("lock", false);
        if (lock){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        //Populate UI elements
        artistTextView = findViewById(R.id.textViewCantor);
        statusTextView = findViewById(R.id.textViewEstado);
        //adicionar o evento para o click no label

        artistTextView.setOnClickListener(v -> openSearchOnGoogle(v));

        // Obter o serviço Audio Manager para acessor o serviço
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioSessionId == -1) {
            audioSessionId = audioManager.generateAudioSessionId();
            // Definir o id da seção
            Servico.setAudioSessionId(audioSessionId);
        }

        albumArtView = findViewById(R.id.imgAlbumArt);

        // Crier o evento do click na imagem
        ImageView buttonView = findViewById(R.id.imgVolumeMenos);
        buttonView.setOnClickListener(v -> decreaseVolume(v));
        buttonView = findViewById(R.id.imgVolumeMais);
        buttonView.setOnClickListener(v -> increaseVolume(v));

        buttonView = findViewById(R.id.imgWhatsapp);
        buttonView.setOnClickListener(v -> openWhatsApp(v));

        buttonView = findViewById(R.id.imgWww);
        final String siteUrl = getString(R.string.httpDaRadio);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl));
                startActivity(intent);
            }
        });

        buttonView = findViewById(R.id.promocoes);
        final String url = getString(R.string.promoURL);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        buttonView = findViewById(R.id.imgFacebook);
        final String url_facebook = getString(R.string.url_facebook);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    MainActivity.this.getPackageManager()
                            .getPackageInfo("com.facebook.katana", 0);
                    String facebookUrl = "fb://facewebmodal/f?href=" + url_facebook;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_facebook));
                    startActivity(intent);
                }
            }
        });

        buttonView = findViewById(R.id.imgYoutube);
        final String url_youtube = getString(R.string.url_youtube);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same pattern as Facebook: the installed YouTube app gets a vnd.youtube: URI
                    // built from the configured value, and otherwise the value is opened as a web
                    // URL.
                    MainActivity.this.getPackageManager().getPackageInfo("com.google.android.youtube", 0);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + url_youtube));
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_youtube));
                    startActivity(intent);
                }
            }
        });

        buttonView = findViewById(R.id.imgInstagram);
        final String url_instagram = getString(R.string.url_instagram);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is the text after the last "/" of the configured profile URL. A URL
                // that ends in "/" therefore gives an empty username.
                int index = url_instagram.lastIndexOf("/");
                String user = url_instagram.substring(index+1);
                String url = "instagram://user?username=" + user;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setPackage("com.instagram.android");

                PackageManager packageManager = getPackageManager();
                // When the Instagram app cannot resolve the deep link, the data is switched back
                // to the web profile URL and the package restriction is cleared, so any browser
                // can take it.
                if (packageManager.resolveActivity(intent, 0) == null) { // URL da web!
                    intent.setData(Uri.parse(url_instagram));
                    intent.setPackage(null);
                }
                startActivity(intent);
            }
        });

        // Aqui esta o eevento para o drawer do menu
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // onResume builds this adapter again, so a dropdown reset by the framework gets its full
        // station list back.
        radioAdapter = ArrayAdapter.createFromResource(this, R.array.radiosNome_array, R.layout.dropdown_item);
        AutoCompleteTextView radioDropdown = findViewById(R.id.autoCompleteTextView);
        radioDropdown.setAdapter(radioAdapter);
        radioDropdown.setOnItemClickListener((parent, v,  position, id) -> {
            onRadioSelected(parent, v,  position, id);
        });

        // The false argument sets the text without filtering the dropdown list down to the
        // matching entry.
        radioDropdown.setText(radioNames[currentRadioIndex],false);
        final TextInputLayout textInput = findViewById(R.id.txtImputLayout);
        // With a single station the selector is hidden, although its hint still names that
        // station.
        if(radioNames.length < 2) {
            textInput.setHint(radioNames[currentRadioIndex]);
            textInput.setVisibility(View.INVISIBLE);
        }

        webTvButton = findViewById(R.id.btnWebTv);

        // The web TV button is shown only when there are exactly two stations and the second is a
        // video entry; in every other case it is disabled and hidden.
        if(radioUrls.length == 2 && radioUrls[1].contains("@VIDEO")) {
            textInput.setVisibility(View.INVISIBLE);
            webTvButton.setOnClickListener(v -> {
                openWebTv(v);
            });
        } else {
            webTvButton.setEnabled(false);
            webTvButton.setVisibility(View.INVISIBLE);
        }

        playPauseButton = findViewById(R.id.imgPlayPause);
        playPauseButton.setOnClickListener(v -> {
            onPlayPauseClick(v);
        });
    }

    /**
     * Adds the Cast route button to the menu item and shows the equalizer item only when the
     * current station is audio; invalidateOptionsMenu calls from the session listener run this
     * again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Infltar o menu; adicionar itens a barra de ações se ela estiver presente.
        getMenuInflater().inflate(R.menu.main, menu);

        // Botão da barra de ação de conectar ao Cast
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);

        MenuItem bufferMenu = menu.findItem(R.id.action_buffer);
        bufferMenu.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_menu_equalizador));
        bufferMenu.setTitle(R.string.eq);
        if (radioUrls[currentRadioIndex].contains("@VIDEO"))
            bufferMenu.setVisible(false);

        return true;
    }

    /**
     * The poll is removed before the handler reference is dropped, so no queued tick runs against
     * a destroyed activity. Cast listeners are detached, the service is unbound and the cast
     * executor is shut down.
     */
    @Override
    protected void onDestroy() {
        if(null != handler) {
            handler.removeCallbacks(updateRunnable);
            handler = null;
        }
        // Remover a sessão do cast chrome caso ainda estiver ativo
        if(castContext != null) {
            castContext.removeCastStateListener(castStateListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }
        castContext = null;

        // Desconectar a conexão com o serviço iniciando e destruindo o objeto de conexão
        unbindPlaybackService();
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * The exit item stops the foreground service, detaches the cast listeners and finishes the
     * activity. The equalizer item opens the dialog only for audio stations whose player index is
     * above -1, and otherwise explains why with a toast. Any other id throws
     * IllegalStateException.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case R.id.action_sair:
            // A parada do serviço irá destruir todo o resto
            stopForegroundService();
            // Remover a sessão do cast chrome caso ainda estiver ativo
            if(castContext != null) {
                castContext.removeCastStateListener(castStateListener);
                castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
            }
            castContext = null;

            // Desconectar e fechar a activity
            MainActivity.this.finish();
            break;
        case R.id.action_buffer:
            // show eq
            String toastMessage = "";

            if (radioUrls[currentRadioIndex].contains("@VIDEO")) {
                toastMessage = "Equalizador disponivel somente para rádios";
            }
            else if(Servico.getPlayerIndex() > -1) {
                // The dialog is built around the shared audioSessionId, the same id that onCreate
                // gives Servico, and is not cancelable.
                DialogFragment equalizerDialog = com.bullhead.equalizer.a_2.v2()
                        .e(audioSessionId) //required
                        .g(ContextCompat.getColor(this, R.color.EQprimaryColor)) //int or resourceid
                        .f(ContextCompat.getColor(this, R.color.EQtextColor)) //int or resourceId
                        .a(ContextCompat.getColor(this, R.color.EQplayingCardColor)) //int or resourceId
                        .c(ContextCompat.getColor(this, R.color.EQprimaryDarkColor)) //int or resourceId
                        .d(ContextCompat.getColor(this, R.color.EQsecondaryColor)) //int or resourceId
                        .b(); //required
                equalizerDialog.setCancelable(false);
                equalizerDialog.show(getSupportFragmentManager(), "eq");
            } else toastMessage = "Uma música deverá estar tocando para ativar o equalizador";

            if(toastMessage.length() > 0)
                showToast(toastMessage);

            return true;

        default:
            throw new IllegalStateException("Unexpected value: " + item.getItemId());
    }

    return true;
}

    /**
     * Paired with onResume, which registers both listeners again, so callbacks arrive only while
     * the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        if(castContext != null) {
            castContext.removeCastStateListener(castStateListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }
        super.onPause();
    }

    /**
     * Removes any pending poll first so that only one chain runs. It then attaches the cast
     * listeners and restores the equalizer. An audio station starts the service, schedules the
     * poll after 150 ms and sends the switch command on every resume. A video station only
     * schedules the poll after 2 s.
     */
    @Override
    protected void onResume() {
        // uma só cadeia de atualização: a postada abaixo volta a atualizar os dados na tela 10 x por segundo
        if(null != handler)
            handler.removeCallbacks(updateRunnable);

        radioAdapter = ArrayAdapter.createFromResource(this, R.array.radiosNome_array, R.layout.dropdown_item);
        AutoCompleteTextView radioDropdown = findViewById(R.id.autoCompleteTextView);
        radioDropdown.setAdapter(radioAdapter);
        try {
            castContext = CastContext.getSharedInstance(this, executor).getResult();
        }
        catch (IllegalStateException e) {
             Log.d("branco:PlayerActivity", "Erro iniciando o contexto no onResume, erro2: " + e.getMessage());
        }catch (RuntimeException e) {
             Log.d("branco:PlayerActivity", "Erro iniciando o contexto no onResume, erro3: "+ e.getMessage());
        }

        if(castContext != null) {
            castContext.addCastStateListener(castStateListener);
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
            // An existing session is adopted here without loading media; the stream is sent only
            // when a new session starts.
            if (castSession == null) {
                castSession = CastContext.getSharedInstance(this, executor).getResult()
                        .getSessionManager().getCurrentCastSession();
            }
        }

        restoreEqualizer();
        Log.d("branco:Eq","valor da sessao no onResume: " + audioSessionId);
        // Iniciar radio escolhida ou não
        if (currentRadioIndex >= 0) { // é uma url válida esta selecionada, iniciar ela
            if (radioUrls[currentRadioIndex].contains("@VIDEO")) {
                // Esta sendo iniciado atraves do onResume ou do Onclick
                handler.postDelayed(updateRunnable, 2000);
                Log.d("branco:MainActivity", "onResume: Iniciando o video: " + currentRadioIndex);
            } else {
                // This call creates serviceIntent, so the switchRadio below takes its direct
                // branch and the service receives startforeground and then the switch command.
                startPlaybackService();
                // Atualizar as configurações do fundo e pegar informação do cantor
                handler.postDelayed(updateRunnable, 150);
                switchRadio(); // passar o valor da radio selecionada
                Log.d("branco:MainActivity", "onResume: Iniciando a radio: " + currentRadioIndex);
            }
            Log.d("branco:MainActivity", "onResume: TIPORADIO: " + currentRadioIndex);
        }

        super.onResume();
}

    /**
     * Saves the current equalizer values every time the activity stops, so onResume can restore
     * them with restoreEqualizer.
     */
    @Override
    protected void onStop() {
        // salvar com o que estiver setado no momento a configuração o equalizador
        super.onStop();
        saveEqualizer();
    }
    //----Servico de conexão------------
    void bindPlaybackService() {   // Conectar no serviço de playback de audio
        // Guarded by serviceConnection, so repeated calls bind only once until
        // unbindPlaybackService clears it.
        if (serviceConnection == null) {
            createServiceConnection();
            bindService(new Intent(this, Servico.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }
    /**
     * Clears both flags after unbinding, so a second call returns early and a later
     * bindPlaybackService can bind again.
     */
    void unbindPlaybackService() {
        if (!serviceBound || serviceConnection == null) return;
        unbindService(serviceConnection);
        serviceBound = false;
        serviceConnection = null;
    }
    /**
     * The connection only stores or clears playerService; the binder is cast to
     * Servico.LocalBinder, so binding works only with that service's binder.
     */
    private void createServiceConnection() {
        serviceConnection = new ServiceConnection() {
            // Chamado quando a conexão é feita
            @Override
            public void onServiceConnected(ComponentName cname, IBinder service) {
                // A conexão foi feita, podemos usar o objeto de serviço para
                // interagir com o servico e falar com ela diretamente por esse objeto
                playerService = ((Servico.LocalBinder) service).getService();
            }

            // Chamado quando conexão cair acidentalmente
            @Override
            public void onServiceDisconnected(ComponentName cname) {
                playerService = null;
            }
        };
    }
    //--
    private void saveRadioType(int index) {
        // Stores the index in the "tiporadio" preferences under "tipoSelecionado" with an
        // asynchronous apply, and shows a toast on every call, including the one made from
        // onCreate.
        SharedPreferences preferencias = getApplicationContext().getSharedPreferences("tiporadio", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putInt("tipoSelecionado",index);
        editor.apply();

        showToast("Opção gravada com sucesso");
    }

}
