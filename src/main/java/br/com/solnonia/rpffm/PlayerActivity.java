/*
 * Plays one live stream, picked by an index passed in the launching intent, in an ExoPlayer shown
 * in a PlayerView, and offers the same stream to a Google Cast receiver. onCreate builds both the
 * Cast MediaInfo and the local player from the first "@"-separated field of the chosen
 * string-array entry, and sets the player's start-up buffer from a saved dialog choice. The
 * session listener and cast-state listener are added in onResume and removed in onPause, onDestroy
 * and the exit menu path, so Cast callbacks only arrive while the activity is in the foreground.
 * When a Cast session starts, the stream is loaded on the receiver with autoplay, while the local
 * player is paused and resumed with the activity lifecycle and released on exit.
 */
package br.com.solnonia.rpffm;

import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.media3.ui.PlayerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.RepeatModeUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.media3.datasource.DefaultHttpDataSource;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.android.gms.cast.MediaMetadata;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.images.WebImage;

public class PlayerActivity extends AppCompatActivity {

    private PlayerView playerView;
    private ExoPlayer player;

    private CastContext castContext;
    /**
     * Set by the session callbacks and, in onResume, from the session manager's current session;
     * loadCastMedia does nothing while it is null.
     */
    private CastSession castSession;
    /**
     * Describes the live stream for the receiver; built once in onCreate and reused by every load
     * request.
     */
    private MediaInfo mediaInfo;
    private MenuItem mediaRouteItem;
    private CastStateListener castStateListener;

    /**
     * Lida com alterações na sessão de transmissão (conexão, desconexão).
     */
    private class SessionListener implements SessionManagerListener<CastSession>  {
        /**
         * Only records the session and refreshes the menu; no load request is sent for a resumed
         * session.
         */
        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            castSession = session;
            invalidateOptionsMenu();
        }
        @Override
        public void onSessionEnding(CastSession session) {
        }
        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }
        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            castSession = session;
            // Unlike onSessionResumed, this path also sends the stream to the session at once,
            // through updateSession.
            updateSession(session);
            invalidateOptionsMenu();
        }
        @Override
        public void onSessionStarting(CastSession session) {
        }
        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Ending a session other than the one held leaves castSession untouched; the menu is
            // refreshed either way.
            if (session == castSession) {
                castSession = null;
            }
            invalidateOptionsMenu(); // Atualiza o menu na UI
        }
        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }
        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
        /**
         * mediaInfo is set in onCreate, so from then on this always autoplays. The early return
         * skips the menu refresh, but onSessionStarted refreshes the menu right after this
         * returns.
         */
        private void updateSession(CastSession session) {
            castSession = session;
            if (mediaInfo != null) {
                loadCastMedia(true);  // Auto play
                return;
            }
            invalidateOptionsMenu(); // Atualiza o menu na UI
        }
    }
    /**
     * One shared instance, so the remove calls in onPause, onDestroy and onOptionsItemSelected
     * detach the same object that onResume added.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionListener();

    /**
     * Carrega o mediaInfo no dispositivo conectado
     */
    private void loadCastMedia (boolean autoplay) {
        // Called only from updateSession; both null checks make it a no-op rather than an error
        // when Cast is not ready.
        if (castSession == null) {
            return;// nenhuma sessão cast disponível
        }
        final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;// sem conexão remota de mídia
        }
        // The callback is attached before load is called, and inside onStatusUpdated it passes
        // itself back to the same client.
        remoteMediaClient.registerCallback(new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                // The callback removes itself on the first status update, so callbacks added by
                // repeated loads do not accumulate on the client.
                remoteMediaClient.unregisterCallback(this);
            }
        });
        // With autoplay true, as passed from updateSession, the receiver starts the live stream as
        // soon as it is loaded.
        remoteMediaClient.load(
                new MediaLoadRequestData.Builder()
                        .setMediaInfo(mediaInfo)
                        .setAutoplay(autoplay)
                        .build());
    }

    /**
     * Single background thread handed to CastContext.getSharedInstance in onCreate and onResume;
     * shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Decides which branch the fullscreen button runs next; it starts false, so the first tap
     * enters fullscreen.
     */
    boolean fullscreen = false;
    /**
     * Returns the row index chosen in the buffer dialog, or -1 if none was ever saved; the same
     * "tiporadio" file is read by Servico under the key "tipoSelecionado".
     */
    private int getSavedBufferSelection() {
        return getApplicationContext()
                .getSharedPreferences("tiporadio", MODE_PRIVATE)
                .getInt("bufferSelecionado", -1);
    }
    /**
     * apply() updates the in-memory preferences at once, so the next getSavedBufferSelection sees
     * the value, and writes to disk in the background.
     */
    private void saveBufferSelection(int lastSelection) {
        getApplicationContext()
                .getSharedPreferences("tiporadio", MODE_PRIVATE)
                .edit()
                .putInt("bufferSelecionado", lastSelection)
                .apply();
    }

    private void showBufferDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(PlayerActivity.this);
        dialog.setIcon(R.drawable.ic_menu_manage);
        dialog.setTitle("Selecione um novo valor");
        // Row order must match bufferItens in onCreate: row 0 maps to 2500 ms, row 2 to 10000 ms,
        // row 5 to 30000 ms.
        String[] options = { "2.5 (Padrão)", "5 segundos", "10 segundos",
                "15 segundos", "20 segundos", "30 segundos" };
        // A one-element array lets the lambda below update the selection, since a captured local
        // must be effectively final.
        final int[] checkedItem = new int[1];
        // With no saved value this is -1, which shows the list with no row checked.
        checkedItem[0] = getSavedBufferSelection();
        dialog.setSingleChoiceItems(options, checkedItem[0], (dialogInterface, which) -> {
            checkedItem[0] = which;
            // Saved at once and the dialog closes; the load control is built only in onCreate, so
            // the new value applies the next time this activity is created.
            saveBufferSelection(checkedItem[0]);
            dialogInterface.dismiss();
        });
        dialog.setPositiveButton("Informação", (dialog1, which) -> {
            AlertDialog.Builder message = new AlertDialog.Builder(PlayerActivity.this);
            message.setIcon(R.drawable.ic_menu_manage);
            message.setMessage("O buffer é a quantidade de dados armazenados antes do player ser iniciado.\n\nUm valor alto evita travamento no vídeo, porém o vídeo demora um pouco mais a iniciar.\n\nVocê deverá reiniciar o vídeo para que o novo valor tenha efeito");
            message.setNegativeButton("Fechar", (dialog2, which1) -> dialog2.dismiss());
            message.create().show();
        });
        dialog.setNegativeButton("Fechar", (dialog12, which) -> dialog12.dismiss());
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Only logs; NO_DEVICES_AVAILABLE is the one state that is not logged.
        castStateListener = state -> {
            if (state != CastState.NO_DEVICES_AVAILABLE) {
                Log.d("PlayerActivity","Nenhum dispositivo cast encontrado");
            }
        };
        try {
            // Task.getResult returns the context only if the task has already completed and throws
            // IllegalStateException otherwise; either catch leaves castContext null, so no Cast
            // listeners are registered until onResume tries again.
            castContext = CastContext.getSharedInstance(this, executor).getResult();
        } catch (IllegalStateException ex){
            Log.d("PlayerActivity","Erro iniciando o contexto no onCreate, erro0: " + ex.getMessage());
        } catch (RuntimeException ex){
            Log.d("PlayerActivity","Erro iniciando o contexto no onCreate, erro1: " + ex.getMessage());
        }

        String[] radioUrls = this.getResources()
                .getStringArray(R.array.radiosUrls_array);

        // The "BROWSER_URL" extra carries the array index as decimal text, e.g. "3" selects the
        // fourth entry; a missing or non-numeric extra makes parseInt throw NumberFormatException.
        int position = Integer.parseInt(getIntent().getStringExtra("BROWSER_URL"));

        // Entries hold fields separated by "@", with the stream URL first; "URL@VIDEO" splits into
        // {"URL", "VIDEO"}, and only items[0] is used here.
        String[] items = radioUrls[position].split("@");

        // Cria o metadado para o Google Cast
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        movieMetadata.putString(MediaMetadata.KEY_TITLE,
                getResources().getString(R.string.descricao1));

        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE,
                getResources().getString(R.string.descricao2));
        // Two images from string resources are attached to the receiver metadata, the large one
        // first.
        movieMetadata.addImage(
                new WebImage(
                        Uri.parse(getString(R.string.imagemCastGrande))
                ));
        movieMetadata.addImage(
                new WebImage(
                        Uri.parse(getString(R.string.imagemCastPequena))
                ));

        // Marked as a live HLS stream ("application/x-mpegURL") with the same URL the local player
        // opens below.
        mediaInfo = new MediaInfo.Builder()
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("application/x-mpegURL")
                .setMetadata(movieMetadata)
                .setContentUrl(items[0])
                .build();

        playerView = findViewById(R.id.player_view);

        // Configurando a visibilidade dos botões de controle

        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        // No repeat modes are offered. The position and duration below are hidden as well, since the
        // stream is live.
        playerView.setRepeatToggleModes(RepeatModeUtil.REPEAT_TOGGLE_MODE_NONE);
        TextView currentPositionTextView = playerView.findViewById(R.id.exo_position);
        currentPositionTextView.setVisibility(View.INVISIBLE);
        TextView totalDurationTextView = playerView.findViewById(R.id.exo_duration);
        totalDurationTextView.setVisibility(View.INVISIBLE);
        int lastSelection = getSavedBufferSelection();
        // Clamps the unsaved value -1 to row 0, the 2.5-second default.
        if (lastSelection < 0) {
            lastSelection = 0;
        }
        int[] bufferItens = {2500, 5000, 10000, 15000, 20000, 30000};
        // Min and max are both 50000 ms, so the player aims to keep 50 s of media buffered;
        // playback first starts once bufferItens[lastSelection] ms are buffered, e.g. 10000 ms for
        // row 2, and resumes after a stall once 5000 ms are buffered.
        int minBufferMs = 50000;    // Mínimo de buffer em milissegundos
        int maxBufferMs = 50000;    // Máximo de buffer em milissegundos
        int playbackBufferMs = bufferItens[lastSelection];        // Buffer pra iniciar a transmissão
        int rebufferBufferMs = 5000;
        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        loadControlBuilder.setBufferDurationsMs(
                minBufferMs,
                maxBufferMs,
                playbackBufferMs,
                rebufferBufferMs);
        DefaultLoadControl loadControl = loadControlBuilder.build();
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        // HTTP data source behind the default media source factory, which chooses the media source
        // type from the media item's URI.
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        player = new ExoPlayer.Builder(getApplicationContext())
                .setLoadControl(loadControl)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();
        // Inicio do codigo gerenciamento do fullscreen player
        playerView.setPlayer(player);
        // The fullscreen button lives inside the player's controller layout and is made visible
        // here.
        ImageView fullScreenButton = playerView.findViewById(R.id.exo_fullscreen);
        fullScreenButton.setVisibility(View.VISIBLE);

        fullScreenButton.setOnClickListener(v -> {
            // Leaving fullscreen restores the system bars and action bar, locks portrait and
            // shrinks the view back to 200 dp tall, e.g. 600 px on a screen with density 3.0.
            if (fullscreen) {
                fullScreenButton.setImageDrawable(ContextCompat.getDrawable(PlayerActivity.this, R.drawable.ic_fullscreen_expand));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)playerView.getLayoutParams();
                params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                params.height = (int) (200 * getApplicationContext().getResources().getDisplayMetrics().density);
                playerView.setLayoutParams(params);
                fullscreen = false;
            } else {
                fullScreenButton.setImageDrawable(ContextCompat.getDrawable(PlayerActivity.this, R.drawable.ic_fullscreen_shrink));
                // Sticky immersive mode hides the status and navigation bars. Setting
                // SYSTEM_UI_FLAG_VISIBLE in the other branch restores them.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }

                // Locks landscape and lets the view fill the ConstraintLayout in both directions.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)playerView.getLayoutParams();
                params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                params.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                playerView.setLayoutParams(params);
                fullscreen = true;
            }
        });
        // Fim do codigo gerenciamento do fullscreen player

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .build();
        // Passing true makes the player handle audio focus itself, using default attributes.
        player.setAudioAttributes(audioAttributes, true);
        // prepare then play starts loading, and sound begins once the start threshold set above is
        // buffered.
        player.setMediaItem(MediaItem.fromUri(items[0]));
        player.prepare();
        player.play();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        // Binds the Cast button to the menu item with id media_route_menu_item, so the inflated
        // menu must contain an item with that id.
        mediaRouteItem = CastButtonFactory.setUpMediaRouteButton(
                getApplicationContext(),
                menu,
                R.id.media_route_menu_item);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is detached after release, and player is nulled so onPause and onResume skip
        // it.
        if (player != null) {
            player.release();
            player = null;
            playerView.setPlayer(null);
        }
        // Mirrors onPause; castContext is nulled afterwards either way.
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }
        castContext = null;
        // Ends the executor that was passed to CastContext.getSharedInstance.
        executor.shutdown();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_buffer opens the dialog; any other item, including the home button if shown,
        // stops and releases the player, detaches the Cast listeners and finishes the activity.
        if (item.getItemId() == R.id.action_buffer) {
            showBufferDialog();
        } else {
            if (player != null) {
                player.stop();
                // Index 0 is the only item set in onCreate.
                if (player.getMediaItemCount() > 0) {
                    player.removeMediaItem(0);
                }
                playerView.setPlayer(null);
                player.release();
                player = null;
            }
            if (castContext != null) {
                castContext.removeCastStateListener(castStateListener);
                castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
            }
            castContext = null;
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners removed here are added back in onResume, so they stay registered only between
        // the two.
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Fetches the context again, since it may still be null after onCreate.
            castContext = CastContext.getSharedInstance(this, executor).getResult();
        } catch(IllegalStateException ex){
            Log.d("PlayerActivity","Erro iniciando o contexto no onResume, erro2: " + ex.getMessage());
        } catch (RuntimeException ex){
            Log.d("PlayerActivity","Erro iniciando o contexto no onResume, erro3: " + ex.getMessage());
        }
        if (castContext != null) {
            castContext.addCastStateListener(castStateListener);
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
            // Picks up a session already connected before this activity resumed; unlike
            // onSessionStarted, nothing is loaded onto it.
            if (castSession == null) {
                castSession = CastContext.getSharedInstance(this, executor).getResult().getSessionManager().getCurrentCastSession();
            }
        }
        if (player != null) {
            // Resumes local playback that onPause paused; once the exit menu has released the
            // player this is skipped.
            player.play();
        }
    }
}
