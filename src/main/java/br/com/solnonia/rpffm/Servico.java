/*
 * Plays the selected radio station's stream in a static ExoPlayer and keeps a foreground media
 * notification with Play and Stop actions. The station index comes from the "tiporadio"
 * preferences key "tipoSelecionado" and picks an "@"-separated entry, URL first, in the same array
 * PlayerActivity reads. Commands arrive two ways: intent actions handled in onStartCommand, and
 * broadcasts from the notification buttons handled by controlReceiver, which showNotification
 * registers. A Player.Listener writes the playback state, title and subtitle into static fields,
 * and static getters expose them and the player's state to other code in the process. onCreate
 * starts playback for audio entries and shows the notification, and onDestroy cancels it and
 * releases the session, receiver and player.
 */
package br.com.solnonia.rpffm;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import androidx.media3.common.MediaItem;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Timeline;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Tracks;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import java.util.List;

import androidx.media3.common.text.CueGroup;

import androidx.media3.exoplayer.ExoPlayer;

public class Servico extends Service {
    /**
     * Returned from onBind, so a client in the same process can call getService and reach this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        public Servico getService() {
            return Servico.this;
        }
    }
    private NotificationManager notificationManager;
    private MediaSessionCompat mediaSession;
    private final IBinder binder = new Servico.LocalBinder();
    private final String logTag = "branco:Servico";
    /**
     * Station index last read from preferences; onDestroy uses it to decide whether
     * controlReceiver was registered.
     */
    private static int currentIndex;
    @SuppressLint("UnsafeOptInUsageError")
    public static int getPlayerIndex() {
        // -1 without a player; with the single item set in startPlayback this is 0.
        return (player != null) ? player.getCurrentMediaItemIndex() : -1;
    }
    private String[] radioUrls;
    private static boolean userPaused;
    /**
     * Set from outside through setArtwork and used as the notification's large icon; when null the
     * app logo is used instead.
     */
    private static Bitmap artwork;
    private static String title = "";
    private static String subtitle = "";
    private final boolean keepAlive = false;
    /**
     * Static so the static getters can reach it; startPlayback releases any existing instance
     * before building a new one.
     */
    private static ExoPlayer player;
    Player.Listener playerListener = new Player.Listener() {
        // Erro: 1-IDLE:, 2-BUFFERING:, 3-READY:, 4-ENDED:
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Maps the player's state to the status text read through getPlaybackState; a value
            // outside the four states gives e.g. "Erro: 7".
            switch (playbackState) {
                case Player.STATE_IDLE:
                    Servico.playbackState = "*Parado*";
                    break;
                case Player.STATE_BUFFERING:
                    Servico.playbackState = "Carregando...";
                    break;
                case Player.STATE_READY:
                    Servico.playbackState = "Tocando";
                    break;
                case Player.STATE_ENDED:
                    Servico.playbackState = "Parado";
                    break;
                default:
                    Servico.playbackState = "Erro: " + playbackState;
                    break;
            }
        }
        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            if(mediaMetadata.title != null) {
                // Splits stream titles of the form "Artist - Song": "Band X - Hit" gives title
                // "Band X" and subtitle "Hit". With more hyphens only the first two pieces are
                // kept, so "A - B - C" gives "A" and "B"; with no hyphen the whole text becomes
                // the title untrimmed and the subtitle falls back to descricao2.
                String[] valor = mediaMetadata.title.toString().split("-");
                if(valor.length >= 2) {
                    setTitle(valor[0].trim());
                    setSubtitle(valor[1].trim());
                } else {
                    setTitle(valor[0]);
                    setSubtitle(getResources().getString(R.string.descricao2));
                }
                Log.d("branco:MetaData: ", "valor: " + mediaMetadata.title);
            } else {
                // No title in the metadata restores both default strings from resources.
                setTitle(getResources().getString(R.string.descricao1));
                setSubtitle(getResources().getString(R.string.descricao2));
            }
            if(mediaMetadata.mediaType != null) {
                Log.d("branco:MetaData: ", "tipo: " + mediaMetadata.mediaType);
            }
        }
        // The remaining overrides are empty, so these events are ignored.
        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) { }
        @Override
        public void onRepeatModeChanged(int repeatMode) { }
        @Override
        public void onDeviceInfoChanged(DeviceInfo deviceInfo) { }
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }
        @Override
        public void onPlayerError(PlaybackException error) { }
        @Override
        public void onRenderedFirstFrame() { }
        @Override
        public void onDeviceVolumeChanged(int volume, boolean muted) { }
        @Override
        public void onAudioAttributesChanged(AudioAttributes audioAttributes) { }
        @Override
        public void onIsLoadingChanged(boolean isLoading) { }
        @Override
        public void onEvents(Player player, Player.Events events) { }
        @Override
        public void onLoadingChanged(boolean isLoading) { }
        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }
        @Override
        public void onSurfaceSizeChanged(int width, int height) { }
        @Override
        public void onIsPlayingChanged(boolean isPlaying) { }
        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) { }
        @Override
        public void onAvailableCommandsChanged(Player.Commands availableCommands) { }
        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) { }
        @Override
        public void onPlayerErrorChanged(PlaybackException error) { }
        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) { }
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) { }
        @Override
        public void onCues(List cues) { }
        @Override
        public void onPositionDiscontinuity(int reason) { }
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { }
        @Override
        public void onAudioSessionIdChanged(int audioSessionId) { }
        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) { }

        @Override
        public void onCues(CueGroup cueGroup) { }

        @Override
        public void onMetadata(Metadata metadata) { }

        @Override
        public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) { }

        @Override
        public void onTracksChanged(Tracks tracks) { }
    };
    /**
     * Empty until the first state change reaches the listener.
     */
    private static String playbackState = "";
    public static String getPlaybackState() { return playbackState; }
    public static String getTitle() { return title; }
    public static String getSubtitle() { return subtitle; }
    /**
     * false when no player exists, e.g. after stopPlayback.
     */
    public static Boolean isPlaying() {
        return (player != null) ? player.isPlaying() : false;
    }

    @Override
    public IBinder onBind(Intent in) {
        return binder;
    }

    // Static-SET==========================================================
    public static void setArtwork(Bitmap bitmap) {
        artwork = bitmap;
    }
    private void setTitle(String title) {
        Servico.title = title;
    }
    private void setSubtitle(String subtitle) {
        Servico.subtitle = subtitle;
    }
    // -1 mantém o id de sessão de áudio padrão do player
    private static int audioSessionId = -1;
    /**
     * Applied only when startPlayback next builds a player; a player already running keeps its
     * session id.
     */
    public static void setAudioSessionId(int id) {
        audioSessionId = id;
    }
    // Player=============================================================
    @SuppressLint("UnsafeOptInUsageError")
    private void startPlayback() {
        // Reads the index again on every call, so a station saved since the last start is the one
        // played.
        currentIndex = getSavedStationIndex();
        if (currentIndex < 0) {
            return;
        }
        // The listener is removed before release, leaving one player whose events drive the static
        // status.
        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
        // Only urls[0], the stream URL, is played; any later fields are ignored here.
        String[] urls = radioUrls[currentIndex].split("@");
        player = new ExoPlayer.Builder(getApplicationContext()).build();
        // -1 keeps the session id the new player generated for itself.
        if (audioSessionId != -1) {
            player.setAudioSessionId(audioSessionId);
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .build();
        // true makes the player manage audio focus with default attributes.
        player.setAudioAttributes(audioAttributes, true);
        MediaItem mediaItem = MediaItem.fromUri(urls[0]);
        player.setMediaItem(mediaItem);
        // The listener is attached before prepare, so the buffering and ready transitions of this
        // start update the status text.
        player.addListener(playerListener);
        player.prepare();
        player.play();
    }
    /**
     * Fully releases the player rather than pausing it, so the next play rebuilds it through
     * startPlayback; titles return to the resource defaults and the flag is stored in userPaused.
     */
    private void stopPlayback(boolean paused) {
        if (player != null) {
            player.stop();
            player.removeListener(playerListener);
            if (player.getMediaItemCount() > 0) {
                player.removeMediaItem(0);
            }
            player.release();
            player = null;
        }
        setTitle(getResources().getString(R.string.descricao1));
        setSubtitle(getResources().getString(R.string.descricao2));
        userPaused = paused;
    }
    /**
     * A missing key yields -1, which is clamped to 0, so the first entry is the default station.
     */
    private int getSavedStationIndex() {
        SharedPreferences pref = getSharedPreferences("tiporadio", MODE_PRIVATE);
        int index = pref.getInt("tipoSelecionado", -1);
        if (index < 0) {
            index = 0;
        }
        return index;
    }

    // Service=========================================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded once per service instance; startPlayback indexes into it.
        radioUrls = this
                .getResources()
                .getStringArray(R.array.radiosUrls_array);
        currentIndex = getSavedStationIndex();
        if (currentIndex >= 0) {
            // Se for VIDEO não inicia nenhum player
            if (!radioUrls[currentIndex].contains("@VIDEO")) {
                startPlayback();
            }
            // The notification is built even for video entries, which keeps the service in the
            // foreground without a player.
            showNotification();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancelAll removes this app's notifications, including the foreground one.
        if(notificationManager != null) {
            notificationManager.cancelAll();
        }
        if (mediaSession != null) {
            mediaSession.release();
        }

        // Pairs with the registration in showNotification, which onCreate runs when this index is
        // non-negative.
        if(currentIndex >= 0) {
            unregisterReceiver(controlReceiver);
        }
        // Same teardown as stopPlayback, except stop runs only while playing and the titles and
        // userPaused are left as they are.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.removeListener(playerListener);
            if (player.getMediaItemCount() > 0) {
                player.removeMediaItem(0);
            }
            player.release();
            player = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is tested separately and any matching one runs; START_REDELIVER_INTENT asks
        // the system to restart the service and deliver the last intent again if it is killed.
        if(intent != null && intent.getAction() != null) {
            // Removes the notification and stops the service; onDestroy then releases the player.
            if(intent.getAction().equals("br.com.solnonia.rpffm.action.stopforeground")) {
                stopForeground(true);
                stopSelf();
            }
            if(intent.getAction().equals("br.com.solnonia.rpffm.action.trocarradio")) {
                // Starts the saved station only when nothing is playing; a running stream is left
                // as it is.
                if(!isPlaying()) {
                    startPlayback();
                }
            }
            if(intent.getAction().equals("br.com.solnonia.rpffm.action.pararradio")) {
                // Releases the player and records a user pause.
                stopPlayback(true);
            }
            if(intent.getAction().equals("br.com.solnonia.rpffm.action.album")) {
                // Rebuilds the notification so a new title, subtitle or artwork shows up.
                showNotification();
            }
            return START_REDELIVER_INTENT;
        } else {
            Log.d(logTag, "Erro: Intent ou getaction e nulo");
            return Service.START_REDELIVER_INTENT;
        }
    }

    // Notification
    public static boolean hasArtwork() {
        return hasArtwork;
    }
    /**
     * Reports whether the last notification used the artwork bitmap rather than the logo.
     */
    private static boolean hasArtwork = false;
    /**
     * Handles the notification buttons: pause releases the player through stopPlayback, and play
     * rebuilds it only if none exists, so repeated taps do nothing extra.
     */
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("br.com.solnonia.rpffm.action.pause")) {
                if (player != null) {
                    stopPlayback(true);
                }
            }

            if(intent.getAction().equals("br.com.solnonia.rpffm.action.play")) {
                if (player == null) {
                    startPlayback();
                }
            }
        }
    };
    private void showNotification() {
        Intent pauseIntent = new Intent("br.com.solnonia.rpffm.action.pause");
        // Both broadcasts use request code 0 but different actions, so they remain two distinct
        // PendingIntents.
        PendingIntent pausePI = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE);
        Intent playIntent = new Intent("br.com.solnonia.rpffm.action.play");
        PendingIntent playPI = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("br.com.solnonia.rpffm.action.pause");
        intentFilter.addAction("br.com.solnonia.rpffm.action.play");
        // From API 33 the overload with an export flag is used, declaring the receiver exported so
        // the notification's broadcasts can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(controlReceiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(controlReceiver, intentFilter);
        }

        Intent configure = new Intent(this, MainActivity.class);

        // Coloca a MainActivity (app) em primeiro plano
        configure.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification brings MainActivity forward; FLAG_UPDATE_CURRENT refreshes any
        // existing PendingIntent for the same intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, configure, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelID = "radioID14011971";
        String locTitle = getTitle();
        // Empty strings before the first metadata arrives fall back to the app name and "Audio
        // Player".
        if (locTitle.length() == 0) {
            locTitle = getResources().getString(R.string.app_name);
        }
        String locSubtitle = getSubtitle();
        if (locSubtitle.length() == 0) {
            locSubtitle = "Audio Player";
        }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // One media session serves every call, and its token goes to the media style.
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(this, "MediaNotification");
        }
        mediaSession.setMetadata(
                new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, locTitle)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, locSubtitle)
                        .build()
        );
        // Records which image was used so hasArtwork can report it.
        Bitmap imageBitmap = artwork;
        if (imageBitmap != null) {
            hasArtwork = true;
        } else {
            imageBitmap = BitmapFactory.decodeResource(
                    this.getResources(),
                    R.drawable.logotipo
            );
            hasArtwork = false;
        }
        // Ongoing and not auto-cancelled; the compact view shows actions 0 and 1, "Tocar" and
        // "Parar", and the session token ties the notification to the metadata set above.
        NotificationCompat.Builder builderNotification = new NotificationCompat.Builder(this, channelID)
                .setContentTitle(locTitle)
                .setContentText(locSubtitle)
                .setSmallIcon(R.drawable.ic_notificacao)
                .setLargeIcon(imageBitmap)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .addAction(R.drawable.exo_icon_play, "Tocar", playPI)
                .addAction(R.drawable.exo_icon_stop, "Parar", pausePI)
                .setStyle(new MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1)
                );
        // Notification channels exist from API 26; low importance with no sound keeps updates
        // silent.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            NotificationChannel channel = new NotificationChannel(
                    channelID,
                    "radioID14011971",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        // API 34 and later get the media playback type passed with startForeground; every call
        // uses the same notification id, so the notification is replaced rather than added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                    14011971,
                    builderNotification.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            );
        } else {
            startForeground(14011971, builderNotification.build());
        }
    }
}
