/*
 * Runs playback as a started and bound service whose main-thread state machine (Preparing,
 * Playing, Paused, Stopped) drives a single MediaPlayer. onStartCommand turns intents into
 * playTrack, pause, stopPlayback or a move in the playlist. startCurrentItem builds a fresh player
 * for the playlist's current item and prepares it asynchronously, and the MediaPlayer callbacks
 * then advance, stop or fail. Every state change goes through setState, which updates the
 * playlist, broadcasts and moves the service in or out of the foreground; playlist managers reach
 * the running instance through static methods that post to the main thread.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it (START), hand it
 * their playlist and drive it with PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it reports its
 * state through local broadcasts. The playlist is shared with the screen that handed it over, so
 * both see one current track, and the service keeps the playlist's playerState up to date.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum State {
        /**
         * Broadcast by name() in EXTRA_STATE, so receivers compare against these names.
         */
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * Carries a PlayerType ordinal; readPlayerType indexes values() with it, so sender and service
     * must agree on that enum's order.
     */
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    /**
     * One id for every startForeground call, so each state change replaces the same notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The cache the screens share; a downloaded track is played from its file.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The static hand-overs post through this handler, so they touch instance fields on the same
     * thread as onStartCommand and the MediaPlayer callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The running service, for the playlist managers' hand-overs. Set and cleared on the main
     * thread.
     */
    private static AudioService instance;

    /**
     * The track a pending start plays once the playlist it waits for is loaded.
     */
    public int trackIndex;
    /**
     * True while a PLAY waits for its playlist (pendingPlaylistId) to be loaded.
     */
    private boolean autoPlay;
    /**
     * The id of the playlist a PLAY waits for; null when nothing waits.
     */
    private String pendingPlaylistId;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; MediaPlayer gives duration and position only once
     * prepared, so every such call checks this flag first.
     */
    private boolean prepared;
    private boolean streaming;
    private Playlist playlist;
    /**
     * playTrack compares it with the playlist's current item to choose between resuming and
     * restarting.
     */
    private AudioItem currentItem;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Called on a playlist manager's worker thread with a playlist it loaded. A start waiting for
     * that playlist plays its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The id check keeps a late load of some other playlist from starting playback.
                if (service != null && service.autoPlay && loaded != null
                        && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoPlay = false;
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.playTrack(service.trackIndex);
                }
            }
        });
    }

    /**
     * Called on a playlist manager's worker thread with a playlist whose expansion replaces it.
     * While stopped the service lets go of that playlist, so the next screen to bind hands over
     * the new one; a track that is playing or paused keeps its playlist.
     */
    public static void onPlaylistExpanded(final Playlist replaced) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.state == State.Stopped
                        && service.playlist != null && service.playlist.matches(replaced)) {
                    service.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static hand-overs find this service; onDestroy clears it only while it
        // still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from O, and this one must be in place before the first
        // startForeground posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // releasePlayer frees the MediaPlayer; stopForeground(true) also removes a notification
        // that a paused track left behind.
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A binding screen's player type is taken even before any start intent, so later state
        // broadcasts carry it.
        readPlayerType(intent);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            readPlayerType(intent);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // -1 when absent, which playTrack treats as invalid, so it starts the first track
                // of the playlist's order.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // Example: the service holds playlist "a"; a PLAY with id "b" and index 3 stores 3
                // and "b" and sends the load intent, and when b's manager reports "b" loaded,
                // onPlaylistLoaded plays track 3. Without an id, or with the current playlist's
                // id, the track plays at once.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    // Wait for the playlist: its manager hands it over through onPlaylistLoaded.
                    trackIndex = index;
                    pendingPlaylistId = playlistId;
                    autoPlay = true;
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    // Without a load intent the wait stays set until onPlaylistLoaded sees that
                    // playlist or setAutoPlay(false) drops it.
                    if (loadIntent != null) {
                        try {
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // A cancelled load intent will never bring the playlist, so the wait
                            // is dropped.
                            autoPlay = false;
                            pendingPlaylistId = null;
                        }
                    }
                } else {
                    playTrack(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_NEXT.equals(action)) {
                // NEXT moves with AdvanceMode.MANUAL, as playTrack does; only onCompletion uses
                // AUTOMATIC. When the playlist can't move, the current track is left as it is.
                if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
                    startCurrentItem();
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.moveToPrevious()) {
                    startCurrentItem();
                }
            }
        }
        // A killed service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only changes the playlist: a track that is playing goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * false drops a start that waits for its playlist.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * True when a track is prepared, so its duration and position are known.
     */
    public boolean hasCurrentTrack() {
        return player != null && prepared;
    }

    /**
     * In milliseconds; -1 without a prepared track.
     */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 without a prepared track.
     */
    public int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True when the current track comes over the network rather than from the app or a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The track last started, or null when none was.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        // Without a prepared track the seek is dropped; a finished seek is reported by
        // onSeekComplete.
        if (hasCurrentTrack()) {
            player.seekTo(position);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL and OFF are reported while no playlist is held, and setRepeatMode then has
        // nothing to change.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause while preparing leaves the track paused.
        if (state == State.Preparing) {
            player.start();
            setState(State.Playing);
        }
    }

    /**
     * The next track follows the playlist's repeat mode and shuffle order; after the last one
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When moveToNext returns false, playback stops and the started service stops itself.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            startCurrentItem();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer doesn't follow it with
        // onCompletion, which would try the next track.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The position after the seek, in milliseconds.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void readPlayerType(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // Without the extra, the last player type stays.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
        }
    }

    /**
     * An invalid index starts the first track of the playlist's order. The track already started
     * goes on, or resumes when paused.
     */
    private void playTrack(int index) {
        if (playlist == null) {
            return;
        }
        // Example: with 3 tracks, index 5 or -1 is invalid; setCurrentIndex(-1) followed by
        // moveToNext picks the first track of the order, and an empty playlist returns without
        // playing.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else {
            playlist.setCurrentIndex(-1);
            if (!playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
                return;
            }
        }

        // player is null after a stop, so a stopped track always restarts. The same track left
        // playing is not touched, and a paused one resumes or, while still preparing, goes back to
        // Preparing so that onPrepared starts it.
        if (player != null && playlist.getCurrentItem().isSameTrack(currentItem)) {
            if (state == State.Paused) {
                if (prepared) {
                    player.start();
                    setState(State.Playing);
                } else {
                    setState(State.Preparing);
                }
            }
        } else {
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The chosen track leads a new order, so every other track follows it.
                playlist.shuffle();
            }
            startCurrentItem();
        }
    }

    /**
     * Starts the playlist's current track from its beginning. An asset is read from the
     * playlist's folder, a downloaded track from its cache file, anything else from its url.
     */
    private void startCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        // Only one MediaPlayer lives at a time: the old one is released, and prepared reset,
        // before the new one is built.
        releasePlayer();
        currentItem = item;
        streaming = false;
        // The title, or the url when the title is null or empty, feeds the broadcasts, the
        // notification and error messages.
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.url;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        // Sent before the data source is set, so screens show the new track even when opening it
        // fails.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.addCategory(Intent.CATEGORY_DEFAULT);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);

        try {
            if (item.isAsset()) {
                String path = item.url;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    // Example: folder "rock" and url "a.mp3" open the asset "rock/a.mp3"; without
                    // a folder the url is the asset path.
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closing right after setDataSource is allowed because the player keeps its
                    // own reference to the descriptor.
                    afd.close();
                }
            } else {
                String path = getCachedPath(item.url);
                if (path == null) {
                    path = item.url;
                    // A cached copy or a local FILE doesn't count as streaming; REMOTE and STREAM
                    // urls do.
                    streaming = item.source != AudioItem.Source.FILE;
                }
                player.setDataSource(path);
            }
            // The state is set before prepareAsync so onPrepared finds Preparing, and a pause
            // arriving meanwhile turns it into Paused.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        } catch (RuntimeException e) {
            // Covers IllegalArgumentException and IllegalStateException from setDataSource and
            // prepareAsync; a missing asset arrives as an IOException from openFd.
            fail();
        }
    }

    /**
     * The file of a downloaded copy of the url, or null when there is none.
     */
    private String getCachedPath(String url) {
        // Both the downloaded flag and the file's existence are checked, so a deleted cache file
        // falls back to playing the url.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isDownloaded(url)) {
            String path = cache.getPath(url);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // While still preparing, the player hasn't started, so only the state changes and
            // onPrepared then won't start it.
            setState(State.Paused);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the started part; the service lives on while screens are bound to it.
        stopSelf();
    }

    /**
     * The track can't be played: playback stops and the screens get the reason.
     */
    private void fail() {
        // Built before stopPlayback so the message names the failing track; the Stopped broadcast
        // goes out before the error.
        String message = getString(R.string.error_unable_to_play_track, nowPlayingText);
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the shared playlist's playerState in step, so a screen holding the same
            // playlist sees the state without a broadcast.
            playlist.playerState = newState;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcastManager.sendBroadcast(intent);

        if (newState == State.Preparing || newState == State.Playing) {
            // Called again on each Preparing or Playing change, which also refreshes the
            // notification's title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // A paused track keeps its notification; a stopped one removes it.
            stopForeground(newState == State.Stopped);
        }
    }

    /**
     * Touching the notification reopens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (playlist != null) {
            // The playlist's name is the second line; without a playlist the notification shows
            // only the track text.
            builder.setContentText(playlist.name);
            if (playlist.ownerName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, playlist.ownerName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            }
        }
        return builder.build();
    }
}
