package br.com.solnonia.rpffm;

import a1.q_2;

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

import j0.c0_2;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import n0.l_2;

import p0.o_2;
import p0.u_2;

import u3.g_2;

import v3.f_2;

/**
 * Plays the stream picked by index from radiosUrls_array in an embedded player, and offers
 * casting, a buffer choice and a fullscreen toggle.
 */
public class PlayerActivity extends AppCompatActivity {

    private PlayerView playerView;
    private u_2 player;

    private v3.b_2 castContext;
    private v3.e_2 castSession;
    private MediaInfo mediaInfo;
    private MenuItem mediaRouteItem;
    private f_2 castStateListener;

    /**
     * Lida com alterações na sessão de transmissão (conexão, desconexão).
     */
    private class SessionListener implements v3.u_2<v3.e_2>  {
        @Override
        public void b(v3.e_2 session, boolean wasSuspended) {
            // Keeps the reported session as the target for loadCastMedia. Rebuilding the menu lets
            // the cast item reflect the change.
            castSession = session;
            invalidateOptionsMenu();
        }
        @Override
        public void a(v3.e_2 session) {
        }
        @Override
        public void d(v3.e_2 session, int error) {
        }
        @Override
        public void g(v3.e_2 session, String sessionId) {
        }
        @Override
        public void h(v3.e_2 session, String sessionId) {
            castSession = session;
            // Unlike b, this path also sends the stream to the session at once, through
            // updateSession.
            updateSession(session);
            invalidateOptionsMenu();
        }
        @Override
        public void c(v3.e_2 session) {
        }
        @Override
        public void f(v3.e_2 session, int error) {
            // Clears the field only when it holds this same session, so a late callback for
            // another session leaves the current one in place.
            if (session == castSession) {
                castSession = null;
            }
            invalidateOptionsMenu(); // Atualiza o menu na UI
        }
        @Override
        public void e(v3.e_2 session, int op) {
        }
        @Override
        public void i(v3.e_2 session, int op) {
        }
        /**
         * mediaInfo is set in onCreate, so from then on this always autoplays. The early return
         * skips the menu refresh, but h refreshes the menu right after this returns.
         */
        private void updateSession(v3.e_2 session) {
            castSession = session;
            if (mediaInfo != null) {
                loadCastMedia(true);  // Auto play
                return;
            }
            invalidateOptionsMenu(); // Atualiza o menu na UI
        }
    }
    /**
     * One instance, so the object passed in onResume is the same one passed in onPause, onDestroy
     * and onOptionsItemSelected.
     */
    private final v3.u_2<v3.e_2> sessionListener = new SessionListener();

    /**
     * Carrega o mediaInfo no dispositivo conectado
     */
    private void loadCastMedia (boolean autoplay) {
        // Does nothing when there is no session or no remote client; no error is raised.
        if (castSession == null) {
            return;// nenhuma sessão cast disponível
        }
        final RemoteMediaClient remoteMediaClient = castSession.p();
        if (remoteMediaClient == null) {
            return;// sem conexão remota de mídia
        }
        // The callback is attached before load is called, and inside g it passes itself back to
        // the same client.
        remoteMediaClient.x(new RemoteMediaClient.a_2() {
            @Override
            public void g() {
                remoteMediaClient.D(this);
            }
        });
        remoteMediaClient.load(
                new MediaLoadRequestData.Builder()
                        .setMediaInfo(mediaInfo)
                        .setAutoplay(autoplay)
                        .build());
    }

    /**
     * Single thread passed to the cast context lookup in both onCreate and onResume.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Starts false, matching the portrait layout with the 200dp player.
     */
    boolean fullscreen = false;
    /**
     * Returns -1 when nothing is saved, so callers must map it to a valid index. Servico reads its
     * station key from the same "tiporadio" file.
     */
    private int getSavedBufferSelection() {
        return getApplicationContext()
                .getSharedPreferences("tiporadio", 0)
                .getInt("bufferSelecionado", -1);
    }
    /**
     * apply writes in the background. The value is read only in onCreate, so the running player
     * keeps its old buffer.
     */
    private void saveBufferSelection(int lastSelection) {
        getApplicationContext()
                .getSharedPreferences("tiporadio", 0)
                .edit()
                .putInt("bufferSelecionado", lastSelection)
                .apply();
    }

    /**
     * Option order must match bufferItens in onCreate: index 0 is 2500 ms and index 5 is 30000 ms.
     * The saved index is used directly as the array index.
     */
    private void showBufferDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(PlayerActivity.this);
        dialog.c(R.drawable.ic_menu_manage);
        dialog.setTitle("Selecione um novo valor");
        String[] options = { "2.5 (Padrão)", "5 segundos", "10 segundos",
                "15 segundos", "20 segundos", "30 segundos" };
        final int[] checkedItem = new int[1];
        // With nothing saved this is -1, and no row starts checked.
        checkedItem[0] = getSavedBufferSelection();
        dialog.setSingleChoiceItems(options, checkedItem[0], (dialogInterface, which) -> {
            checkedItem[0] = which;
            // Saved on the tap itself. No separate confirm button exists.
            saveBufferSelection(checkedItem[0]);
            dialogInterface.dismiss();
        });
        dialog.g("Informação", (dialog1, which) -> {
            AlertDialog.Builder message = new AlertDialog.Builder(PlayerActivity.this);
            message.c(R.drawable.ic_menu_manage);
            message.e("O buffer é a quantidade de dados armazenados antes do player ser iniciado.\n\nUm valor alto evita travamento no vídeo, porém o vídeo demora um pouco mais a iniciar.\n\nVocê deverá reiniciar o vídeo para que o novo valor tenha efeito");
            message.f("Fechar", (dialog2, which1) -> dialog2.dismiss());
            message.create().show();
        });
        dialog.f("Fechar", (dialog12, which) -> dialog12.dismiss());
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Only logs; a state value of 1 is the one case that is not logged.
        castStateListener = c -> {
            if (c != 1) {
                Log.d("PlayerActivity","Nenhum dispositivo cast encontrado");
            }
        };
        // A failed lookup is logged and leaves castContext null, and every later cast step checks
        // for null. The first catch differs only in its log text.
        try {
            castContext = v3.b_2.g(this, executor).f();
        } catch (IllegalStateException ex){
            Log.d("PlayerActivity","Erro iniciando o contexto no onCreate, erro0: " + ex.getMessage());
        } catch (RuntimeException ex){
            Log.d("PlayerActivity","Erro iniciando o contexto no onCreate, erro1: " + ex.getMessage());
        }

        String[] favoritePathList = this.getResources()
                .getStringArray(R.array.radiosUrls_array);

        // The extra holds a decimal index into radiosUrls_array, not a URL. A missing or
        // non-numeric value makes parseInt throw, and an index outside the array fails on the next
        // line.
        int position = Integer.parseInt(getIntent().getStringExtra("BROWSER_URL"));

        // Entries look like "<url>@VIDEO". Only part 0, the URL, is used here and for casting.
        String[] seleciona = favoritePathList[position].split("@");

        // Cria o metadado para o Google Cast
        g_2 movieMetadata = new g_2(1);

        movieMetadata.A("com.google.android.gms.cast.metadata.TITLE",
                getResources().getString(R.string.descricao1));

        movieMetadata.A("com.google.android.gms.cast.metadata.SUBTITLE",
                getResources().getString(R.string.descricao2));
        // Two images are added in order, the large one first and then the small one.
        movieMetadata.t(
                new d4.a_2(
                        Uri.parse(getString(R.string.imagemCastGrande))
                ));
        movieMetadata.t(
                new d4.a_2(
                        Uri.parse(getString(R.string.imagemCastPequena))
                ));

        // Declared as live HLS, using the same URL the local player opens.
        mediaInfo = new MediaInfo.Builder()
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .b("application/x-mpegURL")
                .setMetadata(movieMetadata)
                .c(seleciona[0])
                .build();

        playerView = findViewById(R.id.player_view);

        // Configurando a visibilidade dos botões de controle

        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        // 0 offers no repeat modes. The position and duration below are hidden as well, since the
        // stream is live.
        playerView.setRepeatToggleModes(0);
        TextView currentPositionTextView = playerView.findViewById(R.id.exo_position);
        currentPositionTextView.setVisibility(View.INVISIBLE);
        TextView totalDurationTextView = playerView.findViewById(R.id.exo_duration);
        totalDurationTextView.setVisibility(View.INVISIBLE);
        int lastSelection = getSavedBufferSelection();
        // -1 (nothing saved) falls back to index 0, which is 2500 ms. Only the dialog writes this
        // key, and it writes 0 to 5.
        if (lastSelection < 0) {
            lastSelection = 0;
        }
        int[] bufferItens = {2500, 5000, 10000, 15000, 20000, 30000};
        int bufferSelect = bufferItens[lastSelection];
        int minBufferMs = 50000;    // Mínimo de buffer em milissegundos
        int maxBufferMs = 50000;    // Máximo de buffer em milissegundos
        int playbackBufferMs = bufferSelect;        // Buffer pra iniciar a transmissão
        int rebufferBufferMs = 5000;
        o_2.a_2 loadControlBuilder = new o_2.a_2();
        // Passed in the order min, max, playback, rebuffer. With selection 2 the start threshold
        // is 10000 ms, while min and max stay at 50000.
        loadControlBuilder.c(
                minBufferMs,
                maxBufferMs,
                playbackBufferMs,
                rebufferBufferMs);
        o_2 loadControl = loadControlBuilder.b();
        l_2.b_2 dataSourceFactory = new l_2.b_2();
        q_2 mediaSourceFactory = new q_2(dataSourceFactory);
        player = new u_2.b_2(getApplicationContext())
                .n(loadControl)
                .o(mediaSourceFactory)
                .g();
        // Inicio do codigo gerenciamento do fullscreen player
        playerView.setPlayer(player);
        ImageView fullScreenButton = playerView.findViewById(R.id.exo_fullscreen);
        fullScreenButton.setVisibility(View.VISIBLE);

        fullScreenButton.setOnClickListener(v -> {
            if (fullscreen) {
                fullScreenButton.setImageDrawable(ContextCompat.getDrawable(PlayerActivity.this, R.drawable.ic_fullscreen_expand));
                getWindow().getDecorView().setSystemUiVisibility(0);
                if (I() != null) {
                    I().w();
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)playerView.getLayoutParams();
                params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                // 200dp converted to pixels; for example, a density of 2.0 gives 400 px.
                params.height = (int) (200 * getApplicationContext().getResources().getDisplayMetrics().density);
                playerView.setLayoutParams(params);
                fullscreen = false;
            } else {
                fullScreenButton.setImageDrawable(ContextCompat.getDrawable(PlayerActivity.this, R.drawable.ic_fullscreen_shrink));
                // Sticky immersive mode hides the status and navigation bars. Setting the flag
                // back to 0 in the other branch restores them.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                if (I() != null) {
                    I().k();
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)playerView.getLayoutParams();
                params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                params.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                playerView.setLayoutParams(params);
                fullscreen = true;
            }
        });
        // Fim do codigo gerenciamento do fullscreen player

        j0.f_2 audioAttributes = new j0.f_2.e_2()
                .a();
        player.o(audioAttributes, true);
        player.L(c0_2.e(seleciona[0]));
        player.k();
        player.l();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        // The route item is kept in a field. Returning true makes the menu show.
        mediaRouteItem = v3.a_2.a(
                getApplicationContext(),
                menu,
                R.id.media_route_menu_item);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is nulled so the null checks in onPause and onResume skip the released player.
        if (player != null) {
            player.a();
            player = null;
            playerView.setPlayer(null);
        }
        // Same cast teardown as onPause and onOptionsItemSelected. castContext is nulled
        // afterwards.
        if (castContext != null) {
            castContext.h(castStateListener);
            castContext.d().e(sessionListener, v3.e_2.class);
        }
        castContext = null;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item other than action_buffer stops playback, detaches the view, and finishes the
        // activity.
        if (item.getItemId() == R.id.action_buffer) {
            showBufferDialog();
        } else {
            if (player != null) {
                player.stop();
                if (player.a0() > 0) {
                    player.Y(0);
                }
                playerView.setPlayer(null);
                player.a();
                player = null;
            }
            if (castContext != null) {
                castContext.h(castStateListener);
                castContext.d().e(sessionListener, v3.e_2.class);
            }
            // Nulled so the check in onDestroy skips a second teardown.
            castContext = null;
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the listeners are attached only while the
        // activity is in the foreground.
        if (castContext != null) {
            castContext.h(castStateListener);
            castContext.d().e(sessionListener, v3.e_2.class);
        }
        if (player != null) {
            player.m();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again on every resume. If the lookup throws, castContext keeps whatever value it
        // had before.
        try {
            castContext = v3.b_2.g(this, executor).f();
        } catch(IllegalStateException ex){
            Log.d("PlayerActivity","Erro iniciando o contexto no onResume, erro2: " + ex.getMessage());
        } catch (RuntimeException ex){
            Log.d("PlayerActivity","Erro iniciando o contexto no onResume, erro3: " + ex.getMessage());
        }
        if (castContext != null) {
            castContext.a(castStateListener);
            castContext.d().a(sessionListener, v3.e_2.class);
            // Fills castSession only when it is empty; a session already reported by the listener
            // is kept.
            if (castSession == null) {
                v3.b_2 boot = v3.b_2.g(this, executor).f();
                castSession = boot.d().c();
            }
        }
        if (player != null) {
            player.l();
        }
    }
}
