package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the list's click and context-menu callbacks itself, so refreshList passes this
 * activity to the adapter three times. Views are looked up lazily and cached in fields; onStop
 * nulls titleView and seekBar so the next start looks them up again.
 */
public class Audio607862
        extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {
    // Constants
    private static final String APP_PREFIX
            = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.";
    /**
     * Name of the saved playlist file. The playlist manager receives it for LOAD, SAVE and EXPAND
     * requests and for the load intent nested in a download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Audio607862_playlist.json";
    /**
     * Cache data merged into the cache service each time it connects, after the service has been
     * switched to its shared cache file.
     */
    private static final String CACHE_FILENAME = "Audio607862_cache.dat";
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000. It is computed in int arithmetic,
     * well under Integer.MAX_VALUE, and then widened to long. onCreate and onRestart pass it as
     * the age limit when loading; onCreate passes 0 instead while a track info dialog is being
     * restored.
     */
    private static final long PLAYLIST_MAX_AGE = 24 * 3600 * 1000;
    // Saved preference keys
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_LIST_INDEX = "listIndex";
    // Dialog and request ids
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the pending sound change.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    // Sound types, also used as permission request codes
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 3;
    // Context menu groups
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_START_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE_STREAM = 16;
    private static final int CONTEXT_STOP_STREAM = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE_DOWNLOAD = 19;
    // Fields
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background of the controls bar once the toolbar palette yields a vibrant color; stays 0
     * otherwise.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing and saved
     * across recreation. It is compared with the no_track string to decide whether the service's
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most actions do nothing
     * while it is null, so play, pause and stop pressed before the connection have no effect.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart only when null, and are unregistered and
     * nulled in onStop, which keeps each one registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache service succeeds or its connection arrives; onStop
     * unbinds only when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop if one exists.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout inflated for the track info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. It is saved while the dialog shows and reapplied
     * after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. showTrackInfo fills them, the instance state carries
     * them across recreation, and onPrepareDialog hides any row whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is loading while the progress dialog shows. A non-null value is saved as a
     * parcelable, and onCreate treats its presence as a restored info request.
     */
    AudioItem gettingTrackItem;
    /**
     * Background task loading the info. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose info came back null or as TrackInfo.none(). Later requests
     * for that URL skip the network and show only the title. Written in the stream listener's
     * callback and read by differsFromLastBad.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe a playlist the manager must expand. It decides between
     * loading the saved file and building the playlist from resources, and whether onRestart and
     * onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh start that did not come from a notification. It is consumed by
     * the first refreshList or service connection that finds both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, whose action view becomes a progress bar while the playlist loads. Null
     * before the menu is built or when the menu drops the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefresh call made before the menu existed, so onCreateOptionsMenu can show
     * the spinner once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingDownload pendingDownload;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from SourceHelper.getSourceId. It is then passed to
     * SourceHelper.getSourceName for the fallback share text.
     */
    int sourceId = -1;
    /**
     * Sound type and list index waiting for a permission or settings result; -1 means none. Both
     * are reset together after every outcome, so an old request is never replayed by a later
     * result.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one showing instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls; applyColors recomputes both from the theme or the toolbar palette.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, while bindRequested records that bindService
     * was called. onStop unbinds on bindRequested, so a bind still waiting for its connection is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Menu switches checked both when the menu is built and when an item is chosen, so a hidden
     * action can't run through its group id either.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareButton = true;
    /**
     * Visibility the next blink tick applies to the current-time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread. Info results and dialog removals are
     * posted to it, so the dialog calls run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; the first auto-play attempt
     * consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service. Each time it connects, the activity's and the service's
     * playlists are reconciled, any pending auto-play is tried, and the controls and mode icons
     * are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder
        ) {
            // The binder exposes the service through serviceRef; the null checks below cover a
            // missing service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so isCurrentPlaylistPlaying here compares
            // against the service's playlist as it was when binding.
            refreshMusicControls();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServiceList
                        = audioService.getPlaylist();

                // An empty or absent service playlist is replaced by ours. A matching one replaces
                // ours instead, so both sides share one object, and the adapter is pointed at it.
                // A service busy with a different playlist is left alone.
                if (audioServiceList != null && audioServiceList.size() != 0) {
                    if (playlist.matches(audioServiceList)) {
                        playlist = audioServiceList;
                        // trackIndex and auto-play are reset every time this activity hands a
                        // playlist to or takes one from the service. The same steps repeat in
                        // playTrack and the stream actions.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter
                                = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServiceList);
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the "AutoPlayTrack" extra wins over plain auto-play,
                // which starts at track 0. As in refreshList, either plays only when the service
                // is stopped, or is paused on another playlist. Both flags are cleared so each
                // applies only once.
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so idle means stopped, or paused while holding another
                // playlist. A stopped service auto-plays even on our playlist, but a paused one on
                // our playlist does not, so returning to a paused track doesn't restart it.
                boolean idle = audioService.isStopped() || audioService.isPaused()
                                && !currentPlaylist;
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle)
                        playTrack(0);
                    autoPlayPending = false;
                }

            }

            // Runs whether or not a playlist exists, so the indicators show the saved modes as
            // soon as the service connects.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // bindRequested stays set, so onStart won't bind a second connection and onStop still
            // unbinds this one.
            serviceBound = false;
        }

    };

    /**
     * Connection to the cache service. On connect it selects and merges cache files; on disconnect
     * it drops the pending download.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder
        ) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Each connection first switches the service to the named shared cache file, then
            // merges this activity's own cache file into the service.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingDownload = null;
        }

    };

    /**
     * Timer callback that flips the current-time view. startBlinking runs it while paused, and
     * stopBlinking ends it and forces the view visible. Because blinkVisible starts false, the
     * first tick hides the time and the second shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);

                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Refreshes the seek bar and time, then posts itself again after 1000 ms while the service is
     * playing. Once playback stops, the chain ends after one last update. A position of -1 is
     * written to the bar as it is and shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition
                        = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    Audio607862.this.setCurrentTime(TimeFormat.format(
                            currentPosition));

                } else {
                    seekBar.setProgress(currentPosition);
                    Audio607862.this.setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }

            }
        }

    };

    /**
     * Gives "audio_event", the lowercase activity type plus a suffix.
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    // Private methods
    private String getListeningText(AudioItem audioItem) {
        // Builds the share text for one item. With a title, any of album, artist and year are
        // added in parentheses in that order, comma-separated, followed by the URL if it is
        // shareable: title Song, artist Band and year 1999 give Song (Band, 1999). Without a title
        // only the URL is used. The result is always wrapped in the listening_to string, even when
        // the inner text is empty.
        String listeningText = "";
        if (audioItem != null) {
            String itemText = audioItem.title;
            if (itemText != null && itemText.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    listeningText = itemText + " (";
                    if (hasAlbum) {
                        listeningText += album;
                        if (hasArtist)
                            listeningText += ", " + artist;
                        if (hasYear)
                            listeningText += ", " + year;

                    } else if (hasArtist) {
                        listeningText += artist;
                        if (hasYear)
                            listeningText += ", " + year;

                    } else if (hasYear) {
                        listeningText += year;

                    }

                    listeningText += ")";
                } else {
                    listeningText = itemText;
                }

                if (audioItem.hasShareableUrl()) {
                    if (listeningText.length() > 0)
                        listeningText += " ";
                    listeningText += audioItem.url;
                }

            } else {
                String audioItemUrl = audioItem.url;
                if (audioItemUrl != null && audioItemUrl.length() > 0)
                    listeningText = audioItem.url;
            }

        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Records the request, then sets the sound only if external storage write permission is held.
     * Otherwise it asks for the permission, first through an explaining dialog when the system
     * says a rationale is due. The grant is finished in onRequestPermissionsResult with the saved
     * index.
     */
    private void setSoundWithPermission(int soundType, int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;
        final String permission
                = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission)
            ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which
                            ) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound type, read from the field
                                        // because this runs later, from the dialog.
                                        ActivityCompat.requestPermissions(
                                                Audio607862.this,
                                                new String[]{permission},
                                                pendingSoundType
                                        );
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the explanation drops the
                                        // pending request.
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }

                        }
                );
                return;

            } else {
                // Without a rationale the system prompt is shown directly; the pending fields stay
                // set for the result callback.
                ActivityCompat.requestPermissions(
                        this, new String[]{permission}, soundType
                );
            }

            return;
        }

        // Permission is held, so the local sound type is mapped to its RingtoneManager type. An
        // unknown type sets nothing but still clears the pending request.
        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SOUND_TYPE_NOTIFICATION:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SOUND_TYPE_ALARM:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the age
     * limit extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter starts expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent
                = new Intent(
                        APP_PREFIX + "Audio607862.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio607862_PlaylistManager.class
                );
        intent.putExtra(
                APP_PREFIX + "PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME
        );
        intent.putExtra(
                APP_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge
        );
        startService(intent);
    }

    /**
     * Ends an info request and shows its result. The task references are cleared at once. The
     * dialog work is posted to the main-thread handler because this method is reached from
     * listener callbacks and from the asset error path.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackTitle;
                    String trackDetails;
                    // TrackInfo.none() is compared by identity, so it works as a shared "no info"
                    // value. Any other instance, even one with no fields set, counts as real info.
                    if (trackInfo != null
                            && trackInfo != TrackInfo.none()
                    ) {
                        String separator = System.getProperty("line.separator");
                        // With a song title from the stream, the dialog title becomes the item
                        // title, a blank line, then the song: Radio and Now Song give Radio, two
                        // line separators, Now Song. An empty song title leaves just the item
                        // title.
                        trackTitle = trackInfo.getSongTitle();

                        if (trackTitle.length() > 0)
                            trackTitle = audioItem.title + separator + separator
                                    + trackTitle;
                        else
                            trackTitle = audioItem.title;

                        // The details are five lines joined by the line separator: online or
                        // offline by status, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        trackDetails
                                = getString(
                                trackInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                        ) + separator
                                + getString(
                                R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners
                        ) + separator
                                + getString(
                                R.string.metadata_peak_listeners,
                                trackInfo.peakListeners
                        ) + separator
                                + getString(
                                R.string.metadata_max_listeners,
                                trackInfo.maxListeners
                        ) + separator
                                + getString(
                                R.string.metadata_bitrate,
                                trackInfo.bitrate
                        );

                    } else {
                        // No stream info. Files and assets always land here because their listener
                        // passes null, so only the title and description appear.
                        trackTitle = audioItem.title;
                        trackDetails = "";
                    }

                    // Kept in fields rather than passed along, because onPrepareDialog reads them
                    // and onSaveInstanceState keeps them across recreation. Artist, album and year
                    // are blanked so their rows stay hidden.
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackDetails;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog through onCreateDialog on first use and runs
                    // onPrepareDialog on every show, which fills the rows from the fields above.
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(audioItem.url);
                }

            });
        }
    }

    /**
     * Tints the shuffle button. Shuffle on keeps the current image and uses the text color; any
     * other mode restores the shuffle image and uses the secondary icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(
                            textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, saves it, and
     * shows the optional message. The activity's playlist is reshuffled first, and the service's
     * copy is shuffled only when hasSameShuffle says its order differs, so when both fields hold
     * the same object it isn't shuffled twice.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode,
            String message
    ) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();

        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ?
                            !serviceList.hasSameShuffle(playlist) : true)
            ) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        // commit writes synchronously. From now on getShuffleMode reads this saved value back, so
        // it wins over the playlist's own field.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        PREFS_PLAYLIST_MODE, shuffleMode.name()
                );
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Both repeat modes that are on use the text color and OFF uses the secondary icon color. Only
     * ONE_TRACK swaps in the repeat-one image.
     */
    private void updateRepeatIcon(
            Playlist.RepeatMode repeatMode
    ) {
        ImageView repeatIndicator
                = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(
                            textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(
                            textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, saves it under
     * REPEAT_MODE and shows the optional message. Unlike shuffle, the service is told through
     * setRepeatMode rather than by editing its playlist.
     */
    private void setRepeatMode(
            Playlist.RepeatMode repeatMode,
            String message
    ) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and outside taps, which reach neither button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okClickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * holds this activity's playlist, so playback of another playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause
                = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise checks for
     * the file at the service's cache path.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null URL, so a live stream without a URL never starts a metadata request.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks, through a confirm dialog, to open the system screen that lets this package modify
     * settings. Its result returns to onActivityResult, which re-runs setSoundWithPermission with
     * the saved type and index once the permission is granted.
     */
    private void requestWriteSettings(int soundType, int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse(
                                                "package:com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra"
                                        )
                                );
                                startActivityForResult(settingsIntent,
                                        REQUEST_PERMISSION_WRITE_SETTINGS
                                );
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }

                }
        );
    }

    // Keeps the service's copy of the playlist in step with a newly loaded one.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // When the service holds a playlist other than the current one but the new
                // playlist matches it, the service's track is carried over into the new playlist's
                // current index. A service playlist that matches neither keeps playing untouched,
                // because the method returns before replacing it.
                if (!serviceList.refersTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is trusted only if it points at the item
                    // the service is playing. Otherwise the playing item is searched for in the
                    // new playlist, first as an item and then by URL. Example: index 3 holds
                    // another track and the playing track sits at 5 in the new list, so 5 is used.
                    // Not found gives -1, which leaves the new index alone.
                    int playlistIndex = serviceList.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSameTrack(
                            serviceList.getItem(playlistIndex),
                            audioService.getCurrentItem())
                    ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1)
                                playlistIndex = newPlaylist.indexOfUrl(currentItem.url);
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // Copies the service's state onto the new playlist so its rows can show playing or
                // paused.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service playlist was not rejected above, including when the
            // service has none. trackIndex is reset as at every other hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; the first real message creates the shared toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }

        }
    }

    /**
     * Chooses the control colors. A swatchColor of -1 means there is no palette color, so the
     * primary text color of the themed toolbar context is used; if the toolbar theme attribute is
     * missing, textColor keeps its previous value. iconColor starts as textColor and is replaced
     * by the toolbar theme's secondary text color for it. Play, pause, prev, next, title and times
     * take textColor, and the two mode indicators take iconColor.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme
            );
            if (toolbarThemeResId != 0) {
                swatchColor
                        = ThemeUtils.getTextColorPrimary(
                                ThemeUtils.createThemedContext(this, toolbarThemeResId)
                );
                textColor = swatchColor;
            }

        } else
            textColor = swatchColor;

        iconColor = textColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme
        );
        if (toolbarThemeResId != 0) {
            iconColor = ThemeUtils.getTextColorSecondary(
                    ThemeUtils.createThemedContext(this, toolbarThemeResId), textColor
            );
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(textColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(textColor);
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(textColor);
        }

    }

    /**
     * Hands one playlist item to SetRingtoneService together with the playlist folder and the
     * RingtoneManager type. It refuses, with a toast, when external storage isn't mounted, there
     * is no playlist or no item at the index, the item is a live stream, or a ringtone is asked
     * for on a device without phone service.
     */
    private void setAsSound(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem
                        = playlist.isValidIndex(index)
                                ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)
                                ), Toast.LENGTH_LONG
                        ).show();
                        return;

                    } else if (!supportsRingtones()
                            && type == RingtoneManager.TYPE_RINGTONE
                    ) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    Intent intent
                            = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            APP_PREFIX + "SetRingtoneService.AUDIO_ITEM",
                            audioItem
                    );
                    intent.putExtra(
                            APP_PREFIX + "SetRingtoneService.AUDIO_FOLDER", playlist.folder
                    );
                    intent.putExtra(
                            APP_PREFIX + "SetRingtoneService.RINGTONE_TYPE", type
                    );
                    startService(intent);

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }

            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(type)
                ), Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Looks the total-time view up once and caches it; does nothing if the layout lacks it.
     */
    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Plays one row. It marks the row current, hands the playlist to the service and starts the
     * service's play action with the index. The item is read from the adapter, which shows the
     * same playlist, and nothing happens when the item or the service is missing. titleView is
     * nulled so the next refreshMusicControls looks the view up again and, finding it null,
     * replaces the title with the service's now-playing text.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        TrackListAdapter adapter
                = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent
                    = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
            intent.putExtra(
                    APP_PREFIX + "extra.TRACK_INDEX", trackIndex
            );
            startService(intent);
            titleView = null;

            // Before the first connection this binds with the same intent, and onServiceConnected
            // then redraws the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);

            } else {
                refreshMusicControls();
            }

        }
    }

    /**
     * Looks the current-time view up once and caches it; the blink timer and stopBlinking rely on
     * this cached view.
     */
    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Accepts only the three RingtoneManager types, which are all setAsSound receives; anything
     * else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the view can't be found, so the saved instance state and the
     * no_track checks stay current.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(titleText);
        }

    }

    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist from the track
        // resources and save it afterwards.
        Intent intent
                = new Intent(
                        APP_PREFIX + "Audio607862.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio607862_PlaylistManager.class
        );
        // The expander builds an empty named playlist that carries the current shuffle and repeat
        // modes. It becomes the manager's current playlist before the EXPAND request starts, and
        // PLAYLIST_EXPANDED later reads the manager's current playlist back.
        Playlist.PlaylistExpander playlistExpander
                = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio607862/playlist_1";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = getClass().getName();
        Audio607862_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // Resource ids for the parallel arrays of files, titles, descriptions and types; the
        // manager reads the arrays itself.
        intent.putExtra(
                APP_PREFIX + "PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio607862_track_files
        );
        intent.putExtra(
                APP_PREFIX + "PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio607862_track_titles
        );
        intent.putExtra(
                APP_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio607862_track_descriptions
        );
        intent.putExtra(
                APP_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio607862_track_types
        );
        intent.putExtra(
                APP_PREFIX + "PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME
        );
        intent.putExtra(
                APP_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true
        );
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop hides it.
        showRefresh();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and only swapping
     * its playlist afterwards. It then restores the saved scroll position and tries any pending
     * auto-play. The auto-play rules match onServiceConnected, except that nothing is consumed
     * while the playlist or the service is missing, so a call before the service connects leaves
     * the request for the connection.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio607862
            ));

        } else {
            TrackListAdapter adapter
                    = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused()
                                && !currentPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1; // Only auto-play once.

            } else if (autoPlayPending) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused()
                                && !currentPlaylist) {
                    playTrack(0);
                }
            }

            autoPlayPending = false; // Only auto-play once.
        }

    }

    /**
     * Preference file for the shuffle and repeat modes, named by the package prefix plus
     * AudioActivity rather than after this class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(APP_PREFIX + "AudioActivity", MODE_PRIVATE);
    }

    // Get the repeat mode from preferences, the current playlist, or the
    // service.
    private Playlist.RepeatMode getRepeatMode() {
        // readSavedRepeatMode falls back to OFF when nothing is saved, so it yields null only if
        // getPrefs returns null; only then do the playlist, the service and finally OFF decide.
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Get the shuffle mode from preferences, the current playlist, or the
    // service.
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat: the saved value defaults to SEQUENTIAL, so the playlist and service
        // fallbacks apply only if getPrefs returns null.
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text names no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            PREFS_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()
                    )
            );
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text names no ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            PREFS_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
            );
        }

        return shuffleMode;
    }

    /**
     * Reads from the activity's own preference file, where saveListPosition stores the first fully
     * visible row. With nothing saved the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex
                    = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when the layout manager reports -1 because no row is
     * fully visible, together with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex
                    = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState", playlist.playerState.name()
                        );
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex()
                        );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the bar to 0 and the time to 0:00, looking the bar up first if it isn't cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds a playlist matching this activity's, whether it is playing,
     * paused or stopped. Every playback check in this class relies on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio and is treated as unable to use a
     * ringtone; a missing TelephonyManager counts as able.
     */
    private boolean supportsRingtones() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType()
                        != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * External storage counts only in the MEDIA_MOUNTED state, which is read-write; read-only or
     * absent storage fails.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()
        );
    }

    /**
     * Puts a progress bar in the refresh item's place. Before the menu exists, only
     * startProgressWhenReady is left set, and onCreateOptionsMenu calls back here.
     */
    private void showRefresh() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(
                    refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        }

    }

    /**
     * Removes the progress view and cancels any deferred spinner.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this playlist, the bar is enabled and sized to the duration, the position and times
     * are filled in, the progress chain starts if playing, and a seek listener is attached.
     * Otherwise everything resets to 0:00 and no_track, blinking stops and the list is redrawn.
     */
    private void refreshMusicControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title was set, the view
                    // was reset, or no_track is showing, so a title set from a broadcast isn't
                    // overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))
                    ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    // -1 from the service means no position yet and is shown as 0 and 0:00; a
                    // duration of -1 is shown the same way.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormat.format(currentPosition);

                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTime(currentTimeText);
                    int duration = audioService.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormat.format(duration);

                    } else {
                        totalTimeText = "0:00";
                    }

                    setTotalTime(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each refresh. It seeks only while the service holds
                // this playlist, but always updates the shown time when the user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // When the user moves the seeker, seek and show the new time.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            Audio607862.this.setCurrentTime(
                                    TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // With no service, or with another playlist in the service, the controls are reset
                // and the bar is disabled.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Saves the current playlist through the manager: the playlist is handed over as the manager's
     * current one, and the SAVE request carries only the file name. The PLAYLIST_SAVED broadcast
     * that follows needs no handling here.
     */
    private void savePlaylistFile() {
        Intent intent
                = new Intent(
                        APP_PREFIX + "Audio607862.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio607862_PlaylistManager.class
        );
        intent.putExtra(
                APP_PREFIX + "PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME
        );
        Audio607862_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the effective modes, which come from saved preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Leaves the timer running if the time view has never been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Implementation of ItemClickListener

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that row.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item carries the row index as its item id and
     * the action as its group, which onContextItemSelected reads back. The track info item is
     * added only for a real item, and the ringtone item only on devices with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
        if (playlist == null || !playlist.isValidIndex(selectedIndex))
            return;
        AudioItem audioItem = playlist.getItem(selectedIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_TRACK_INFO, selectedIndex, 0,
                    R.string.audio_context_menu_track_info
            );

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneItem && supportsRingtones()) {
            menu.add(CONTEXT_SET_RINGTONE, selectedIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (showNotificationItem) {
            menu.add(CONTEXT_SET_NOTIFICATION_SOUND, selectedIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmItem) {
            menu.add(CONTEXT_SET_ALARM_SOUND, selectedIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (showShareItem) {
            menu.add(CONTEXT_SHARE, selectedIndex, 0,
                    R.string.audio_context_menu_share);
        }

    }

    // ABSTRACT METHOD IMPLEMENTATIONS

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio607862_activity_title);
    }

    // Return the analytics string for the activity type.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether a parent activity can be reached, passing material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if the permission is now granted, the pending sound
     * change continues into the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(
                            pendingSoundType, pendingItemIndex
                    );
                }

            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar's buttons. Play, pause and stop send the service's own actions and do
     * nothing before the service connects. Prev and next steer the service only while it holds
     * this playlist; otherwise they just move this playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int buttonId = view.getId();

        if (buttonId == R.id.play) {
            // Start the service
            if (audioService != null) {
                // Play hands the playlist to the service and resumes from the playlist's current
                // index (0 without a playlist) with player type 0.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent
                        = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                int currentTrackIndex
                        = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(
                        APP_PREFIX + "extra.TRACK_INDEX",
                        currentTrackIndex
                );
                intent.putExtra(
                        APP_PREFIX + "extra.PLAYER_TYPE", 0
                );
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (buttonId == R.id.pause) {
            // Pause the service
            if (audioService != null)
                startService(
                        new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );

        } else if (buttonId == R.id.stop) {
            // Stop the service
            if (audioService != null) {
                startService(
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            }

        } else if (buttonId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(
                        new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );

            } else {
                if (playlist == null) {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                playlist.moveToPrevious();
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

        } else if (buttonId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(
                        new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );

            } else {
                if (playlist == null) {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

        } else if (buttonId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle based on the effective mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }

        } else if (buttonId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Runs the action picked from a row's long-press menu. The group says which action, and each
     * branch checks the playlist, the item and the needed service before acting, showing a toast
     * where a playlist or item is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu; -1 means no row and goes to
        // the superclass.
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1) {
            // no item selected
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();
        AudioItem audioItem;
        switch (menuGroup) {
            case CONTEXT_SET_RINGTONE:
                if (!showRingtoneItem)
                    break;
                // Setting a sound needs two grants in turn: the write-settings permission here,
                // then storage permission in setSoundWithPermission.
                if (canWriteSettings()) {
                    setSoundWithPermission(SOUND_TYPE_RINGTONE,
                            selectedIndex);

                } else {
                    requestWriteSettings(SOUND_TYPE_RINGTONE,
                            selectedIndex);
                }

                break;
            case CONTEXT_SET_NOTIFICATION_SOUND:
                if (!showNotificationItem)
                    break;
                if (canWriteSettings()) {
                    setSoundWithPermission(SOUND_TYPE_NOTIFICATION,
                            selectedIndex);

                } else {
                    requestWriteSettings(SOUND_TYPE_NOTIFICATION,
                            selectedIndex);
                }

                break;
            case CONTEXT_SET_ALARM_SOUND:
                if (!showAlarmItem)
                    break;
                if (canWriteSettings()) {
                    setSoundWithPermission(SOUND_TYPE_ALARM,
                            selectedIndex);

                } else {
                    requestWriteSettings(SOUND_TYPE_ALARM,
                            selectedIndex);
                }

                break;
            case CONTEXT_SHARE:
                if (!showShareItem) {
                    break;
                }

                // Shares the row's text; the source-name fallback applies only if the listening
                // text comes back empty.
                Intent shareIntent = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        String listeningText = getListeningText(audioItem);
                        if (listeningText.length() == 0) {
                            listeningText =
                                    getString(R.string.listening_to,
                                            SourceHelper.getSourceName(this, sourceId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG
                    ).show();
                }

                if (shareIntent != null)
                    startActivity(shareIntent);
                break;
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        // Showing the progress dialog is what starts the load: onPrepareDialog
                        // reads gettingTrackItem and launches the matching task.
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                }

                break;
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null &&
                            audioItem.isCacheable() && !audioItem.source.isLiveStream()
                    ) {
                        // Builds a PendingIntent that the cache service fires after the download
                        // to play this row. Each PendingIntent gets its own request code from
                        // IdGenerator, so one made earlier for another track isn't returned again
                        // with its old extras. A second PendingIntent wraps the manager's load
                        // intent for the playlist file.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String audioItemTitle = audioItem.title;
                        Intent playIntent
                                = new Intent(
                                        APP_PREFIX + "audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        playIntent.putExtra(APP_PREFIX + "extra.TRACK_INDEX",
                                selectedIndex);
                        playIntent.putExtra(APP_PREFIX + "extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(APP_PREFIX + "extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra(
                                APP_PREFIX + "extra.PLAYLIST_MANAGER_PREFIX",
                                Audio607862_PlaylistManager.getActionPrefix()
                        );
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playIntent.putExtra(
                                    APP_PREFIX + "extra.TITLE", audioItemTitle
                            );
                        }

                        Intent loadIntent
                                = Audio607862_PlaylistManager.createLoadIntent(
                                        this, PLAYLIST_FILENAME
                        );
                        playIntent.putExtra(
                                APP_PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0)
                        );
                        PendingIntent pi
                                = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                        if (pi != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with autoplay and the same PendingIntent starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url,
                                        false, true, pi);

                            } else {
                                Intent downloadIntent
                                        = new Intent(
                                                APP_PREFIX + "AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                );
                                downloadIntent.putExtra(
                                        APP_PREFIX + "extra.FROM_URI",
                                        audioItem.url
                                );
                                downloadIntent.putExtra(
                                        APP_PREFIX + "extra.AUTOPLAY", true
                                );
                                downloadIntent.putExtra(
                                        APP_PREFIX + "extra.AUTOPLAY_INTENT",
                                        pi
                                );
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                    }

                }

                break;
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null &&
                            audioItem.isCacheable() && !audioItem.source.isLiveStream()
                    ) {
                        // A download without playback, sent by intent with autoplay off when the
                        // cache service isn't bound.
                        if (cacheService == null) {
                            Intent downloadIntent
                                    = new Intent(
                                            APP_PREFIX + "AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra(
                                    APP_PREFIX + "extra.FROM_URI",
                                    audioItem.url
                            );
                            downloadIntent.putExtra(
                                    APP_PREFIX + "extra.AUTOPLAY", false
                            );
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(audioItem.url);
                        }

                    }

                }

                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.url);
                }

                break;
            case CONTEXT_START_STREAM:
            // Starting a stream and playing both just play the row.
            case CONTEXT_PLAY:
                playTrack(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PAUSE_STREAM:
                // Pause applies only when the long-pressed row is the current track of the
                // service's playlist and that playlist is this one; stop below uses the same test.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }

                break;
            case CONTEXT_STOP_STREAM:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }

                break;
            case CONTEXT_REWIND:
                // Rewind seeks to 0 when the row is playing here, and in either case resets the
                // row's cached size to 0 when the cache service is bound. The list is redrawn only
                // if something changed.
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(
                                    playlist.getUrl(selectedIndex), 0
                            );
                        }
                        updateList = true;

                    } else if (cacheService != null) {
                        cacheService.setItemSize(
                                playlist.getUrl(selectedIndex), 0
                        );
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                }

                break;
            case CONTEXT_DELETE_DOWNLOAD:
                // Deletes the cached copy directly through the bound service, or by a DELETE
                // intent when it isn't bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent
                                    = new Intent(
                                            APP_PREFIX + "AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                            );
                            cacheIntent.putExtra(
                                    APP_PREFIX + "extra.FROM_URI",
                                    audioItem.url
                            );
                            startService(cacheIntent);

                        } else {
                            cacheService.deleteCached(audioItem.url);
                        }

                    }

                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores saved dialog and title state, then obtains the
     * playlist. If the playlist manager is idle, an expandable playlist is loaded from the saved
     * file and a fixed one is built from the resource arrays at once; if the manager is busy, its
     * broadcast delivers the playlist later. Auto-play is armed only for a fresh start not opened
     * from a notification.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio607862_activity_title);
        // Inflate the layout for the "Music Controls" view stub
        ViewStub controlsViewStub
                = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // the stub's id.
            controlsViewStub.setInflatedId(View.NO_ID);
            View view = controlsViewStub.inflate();
            if (view == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton
                = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // performance improvement

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // sourceId is filled only once; the -1 check keeps a value already set.
        if (sourceId == -1)
            sourceId = SourceHelper.getSourceId(this);
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match that method's keys exactly.
        if (savedInstanceState != null) {
            showingTrackInfo
                    = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml
                    = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = gettingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast
                    = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription
                    = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY
                    = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Restoring these flags lets a recreated activity keep the refresh item and its
            // spinner while a load is still running.
            startProgressWhenReady
                    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction
                    = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable
                    = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack
                    = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification
                    = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playing automatically if we started without saved state and
        // not from a notification.
        autoPlayPending
                = savedInstanceState == null &&
                    !fromNotification;
        // An idle manager means no load is running, so this activity starts one. An expandable
        // playlist reloads the saved file, with age limit 0 when a track info dialog is being
        // restored; a fixed playlist is built from the resource arrays and shown at once.
        if (!Audio607862_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable
                    = Playlist.isExpandable(this,
                            R.array.Audio607862_track_types,
                            R.array.Audio607862_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile(showingTrackInfo || gettingTrackInfo
                                ? 0L : PLAYLIST_MAX_AGE);
            } else {
                Playlist.PlaylistExpander playlistExpander
                        = new Playlist.PlaylistExpander(this);
                playlistExpander.key
                        = "Audio607862/playlist_1";
                playlistExpander =
                        playlistExpander.fromResources(this,
                                R.array.Audio607862_track_files,
                                R.array.Audio607862_track_titles,
                                R.array.Audio607862_track_descriptions,
                                R.array.Audio607862_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerName = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }

        } else {
            // The manager is busy and its broadcast will deliver the playlist. On a fresh start
            // expandability is still worked out here for the refresh item, and the spinner shows
            // while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this,
                                R.array.Audio607862_track_types,
                                R.array.Audio607862_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio607862_PlaylistManager.isExpanding(this))
                showRefresh();
        }

        // Volume keys control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Default color for the music controls
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs on their first showDialog. The info dialog keeps its inflated
     * view in trackInfoView for onPrepareDialog, and both its OK and cancel paths clear
     * showingTrackInfo. The progress dialog's cancel aborts the load and removes the dialog, so
     * the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView
                        = LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(
                                    DialogInterface dialogInterface, int i
                            ) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(
                                    DialogInterface dialogInterface
                            ) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog getTrackInfoDialog
                        = new ProgressDialog(this);
                dialog = getTrackInfoDialog;
                getTrackInfoDialog.setMessage(
                        getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);
                getTrackInfoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Only a running load is cancelled; removeDialog then discards the
                                // dialog so it is rebuilt next time.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }

                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is forced onto the action bar with its icon. Refresh stays only when needRefreshAction
     * is set, and picks up any spinner deferred by showRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any metadata load and drops the service reference and the pending info item.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // goto_current_track only shows no_current_track. Refresh saves the scroll position first,
        // because the list is rebuilt when the expanded playlist arrives and refreshList restores
        // the position then.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG
                ).show();
                result = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            case R.id.share:
                // The share text prefers the service's now-playing text plus a shareable URL, then
                // the playlist's current item, then the source name.
                String listeningText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioServiceTitle = audioService.getNowPlayingText();
                    if (audioServiceTitle != null && audioServiceTitle.length() > 0 &&
                            !audioServiceTitle.equals(getString(R.string.no_track))
                    ) {
                        listeningText = getString(R.string.listening_to,
                                audioServiceTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += audioItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText
                            = getListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText =
                            getString(R.string.listening_to,
                                    SourceHelper.getSourceName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                result = true;
                break;
            // The shuffle items leave result false, so the superclass also sees them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and player state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the track info fields each time it shows, and starts the metadata
     * load each time the progress dialog shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of artist, album, year, details and description shows its heading, rule and
                // text only when the text is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText
                            = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading
                            = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText
                            = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading
                            = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText
                            = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading
                            = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText
                            = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading
                            = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText
                            = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading
                            = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine
                            = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText
                            = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0
                    ) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView
                                    = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }

                        }

                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }

                }

                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts loading info for gettingTrackItem. With no item, the progress dialog is
                // removed by a posted runnable, since the dialog is still being prepared at this
                // moment.
                final AudioItem audioItem = gettingTrackItem;
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }

                        });
                    }

                    break;
                }

                // Live streams have their metadata fetched from the URL on a background task,
                // unless this URL already gave no info; in that case the title is shown at once.
                if (audioItem.source.isLiveStream()) {
                    if (differsFromLastBad(audioItem.url)) {
                        gettingTrackItem = audioItem;
                        // Get the info on another thread.
                        TrackInfoListener streamListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A failed answer records the URL, so the next request for it
                                // skips the fetch.
                                if (trackInfo == null || trackInfo == TrackInfo.none())
                                    lastBadHtml = audioItem.url;
                                showTrackInfo(audioItem, trackInfo);
                            }

                        };
                        MetadataLoadTask streamInfoTask = new MetadataLoadTask(streamListener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.url);

                    } else {
                        // Don't ask the same stream again after it gave bad info.
                        showTrackInfo(audioItem, TrackInfo.none());
                    }

                    break;
                }

                gettingTrackItem = audioItem;
                // Files and assets share a listener that ignores the result and shows only the
                // title and description.
                TrackInfoListener fileListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        showTrackInfo(audioItem, null);
                    }

                };
                if (audioItem.isAsset()) { // Bundled asset
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    metadataTask = assetInfoTask;
                    try {
                        String trackUri = audioItem.url;
                        // Assets are opened relative to the playlist folder when it is set. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3"; with an
                        // empty folder the uri is used as it is. A playlist still loading after
                        // a restore gives no folder.
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            trackUri = assetFolder + "/" + trackUri;
                        }

                        assetInfoTask.execute(getAssets().openFd(trackUri));

                    } catch (IOException e) {
                        // An asset that can't be opened still closes the progress dialog and shows
                        // the title, posted to the handler like a normal result.
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, null);
                                }

                            });
                        }

                    }

                    break;
                }

                // Any other item is read by its URL.
                FileInfoTask fileInfoTask = new FileInfoTask(fileListener);
                metadataTask = fileInfoTask;
                fileInfoTask.execute(audioItem.url);
                break;
            default:
                break;
        }

    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes; repeat
     * defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode
                        = getShuffleMode();
                MenuItem itemShuffleMode
                        = subMenu.findItem(
                                shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemShuffleMode != null)
                    itemShuffleMode.setChecked(true);
            }

        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentRepeatMode
                        = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem itemRepeatMode = submenu.findItem(menuItemId);
                if (itemRepeatMode != null)
                    itemRepeatMode.setChecked(true);
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request whose code is the sound type. A grant sets the pending
     * row's sound; a denial does nothing more. In every case, including codes passed to the
     * superclass, the pending request is cleared.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        switch (requestCode) {
            case SOUND_TYPE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case SOUND_TYPE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case SOUND_TYPE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back to a stopped activity with an expandable playlist: an EXPANDED status expands
     * again and a SAVED status reloads the file with the one-day limit. Other statuses leave the
     * current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reloadAds();
            PlaylistStatus playlistStatus = Audio607862_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_MAX_AGE);
            }

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate restores. The scroll offset is read from the dialog only while it
     * shows; otherwise the key is absent and restoring yields 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView
                    = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY
                        = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind is already outstanding, binds the cache service,
     * registers the three receivers, and redraws the controls from whatever service state is
     * known. The START intent carries player type 0.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent
                    = new Intent(
                            APP_PREFIX + "audio.action.START",
                            null,
                            this,
                            AudioService.class
            );
            intent.putExtra(
                    APP_PREFIX + "extra.PLAYER_TYPE",
                    0
            );
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value of bindService is stored, so a refused bind isn't unbound in onStop
            // and is tried again on the next start.
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Create the filter for status broadcasts from the audio service and
        // register ourselves with the broadcast receiver.
        if (audioServiceReceiver == null) {
            // State, now-playing, position, track and error broadcasts from the audio service all
            // reach AudioServiceReceiver.
            IntentFilter intentFilter
                    = new IntentFilter(
                            APP_PREFIX + "broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    APP_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    APP_PREFIX + "broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    APP_PREFIX + "broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    APP_PREFIX + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver
                    = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter(
                            APP_PREFIX + "SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    APP_PREFIX + "SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }

        }

        if (playlistReceiver == null) {
            // All five playlist manager broadcasts go to one receiver, which tells them apart by
            // action.
            IntentFilter intentFilter
                    = new IntentFilter(
                            APP_PREFIX + "Audio607862.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    APP_PREFIX + "Audio607862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    APP_PREFIX + "Audio607862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    APP_PREFIX + "Audio607862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    APP_PREFIX + "Audio607862.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }

        }

        refreshMusicControls();

    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache syncing, unbinds both services, unregisters the receivers and hides
     * the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable
                   && !Audio607862_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or left after a disconnect, is unbound too.
        // Unbinding resets bindRequested, so the next onStart binds again.
        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * Palette callback. A vibrant color other than -1 colors the controls bar, and the swatch text
     * color (-1 for none) picks the control tints through applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(
            int vibrantColor,
            int swatchTextColor
    ) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlsLayout
                    = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(
                        toolbarColor);
        }

        applyColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while registered between
     * onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(
                Context context, Intent intent
        ) {
            String action = intent.getAction();
            if (!(APP_PREFIX + "SetRingtoneService.RINGTONE_SET")
                    .equals(action)) {
                (APP_PREFIX + "SetRingtoneService.ERROR")
                        .equals(action);
            }

        }

    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist becomes the activity's
     * playlist with the effective modes, is reconciled with the service and shown. A load that
     * found nothing starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((APP_PREFIX + "Audio607862.PlaylistManager.broadcast.PLAYLIST_LOADED")
                    .equals(action)) {
                // Reuse the playlist in the service unless it is playing
                // a different one.
                boolean currentPlaylist = true;
                // Evaluated before the playlist is replaced, so it compares the service against
                // the old playlist. A service with no playlist counts as current; a missing
                // service does not.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)) {
                    currentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode
                        = getRepeatMode();
                Playlist.ShuffleMode shuffleMode
                        = getShuffleMode();
                Playlist newPlaylist
                        = Audio607862_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode
                            = shuffleMode;
                    // Reconciles with the service first, then shows the list (which may auto-play)
                    // and saves the loaded playlist back through the manager.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Save playlist
                    savePlaylistFile();
                    // When the service was on the old playlist, it is handed the new one.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshMusicControls();
                    // A paused service on this playlist makes the time blink again.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }

                }

            } else if ((APP_PREFIX + "Audio607862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                        .equals(action)) {
                // Expand playlist
                expandPlaylist();

            } else if ((APP_PREFIX + "Audio607862.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                        .equals(action)) {
                // Reuse the playlist in the service unless it is playing
                // a different one.
                boolean currentPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)) {
                    currentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode
                        = getRepeatMode();
                Playlist.ShuffleMode shuffleMode
                        = getShuffleMode();
                Playlist newPlaylist
                        = Audio607862_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode
                            = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Stop showing that we're loading the playlist
                hideRefresh();

            } else if (!(APP_PREFIX + "Audio607862.PlaylistManager.broadcast.PLAYLIST_SAVED")
                                .equals(action) &&
                        (APP_PREFIX + "Audio607862.PlaylistManager.broadcast.ERROR")
                                .equals(action)
            ) {
                // The branch above is reached only for the ERROR action, since an ERROR action is
                // never PLAYLIST_SAVED. Only ERROR_EXPANDING needs handling here: it hides the
                // spinner. PlaylistStatus.valueOf throws for a status name it doesn't know.
                String status
                        = intent.getStringExtra(APP_PREFIX + "PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus
                            = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }

                }

            }

        }

    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Applies the audio service's broadcasts to the controls, but only while the service holds
     * this activity's playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent action
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // Only broadcasts for this playlist matter.
                return;
            }

            if ((APP_PREFIX + "broadcast.STATE_CHANGED")
                    .equals(action)) {
                String state
                        = intent.getStringExtra(
                                APP_PREFIX + "extra.STATE");
                intent.getIntExtra(
                        APP_PREFIX + "extra.PLAYER_TYPE",
                        0);
                // Preparing and Playing show pause; Stopped and Paused show play; only Paused
                // makes the time blink. Stopped clears a real title to blank rather than to
                // no_track.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(
                                        R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshMusicControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ((APP_PREFIX + "broadcast.POSITION_CHANGED")
                        .equals(action)) {
                if (seekBar != null) {
                    int position
                            = intent.getIntExtra(
                                    APP_PREFIX + "extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ((APP_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                        .equals(action)) {
                String nowPlayingText
                        = intent.getStringExtra(
                                APP_PREFIX + "extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and a real title is
                // showing, new text is blanked instead, matching how the Stopped state clears the
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))
                ) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            } else if ((APP_PREFIX + "broadcast.TRACK_CHANGED")
                        .equals(action)) {
                // Ignore this action.

            } else if ((APP_PREFIX + "broadcast.ERROR")
                        .equals(action)) {
                // An error message replaces the title.
                final String errorMessage
                        = intent.getStringExtra(
                                APP_PREFIX + "extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }

        }

    }

    /**
     * Background pass that brings the cache service's records for every playlist item in line with
     * the files on disk and with what the service is playing. owner must be set before execute.
     * The Boolean result reports whether anything changed, and onPostExecute redraws the list only
     * then.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio607862 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean didSomething = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // File checks run only when NetworkUtils.isConnected is true, and queued downloads
                // only on Wi-Fi. When isConnected is false, every downloaded flag is cleared,
                // because the file check counts as failed.
                boolean wantToCacheCheck
                        = NetworkUtils.isConnected();
                boolean wantToQueueDownloads
                        = NetworkUtils.isWifiConnected();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist
                            = owner.playlist.matches(owner.audioService.getPlaylist());
                    // For another playlist the current item is an empty item and isCurrentPlaylist
                    // is false, so no row is treated as playing.
                    AudioItem currentItem
                            = isCurrentPlaylist
                                    ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0;
                                i < size && !isCancelled(); i++) {
                        AudioItem audioItem
                                = owner.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String itemId = audioItem.url;
                        boolean isCurrent
                                = audioItem.isSameTrack(currentItem);
                        if (owner.cacheService.hasItem(itemId)) {
                            CacheItem cacheItem
                                    = owner.cacheService.getCacheItem(itemId);
                            // A downloaded flag whose file can't be confirmed is cleared. A
                            // DOWNLOADED state without the flag gains the flag if its file is
                            // confirmed, or falls back to NONE.
                            if (cacheItem.downloaded) {
                                if (!(wantToCacheCheck && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setItemFlag(
                                            itemId, false
                                    );
                                    didSomething = true;
                                }

                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                if (wantToCacheCheck && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setItemFlag(
                                            itemId, true
                                    );
                                } else
                                    owner.cacheService.setItemState(
                                            itemId, CacheItem.Status.NONE
                                    );
                                didSomething = true;
                            }

                            CacheItem.Status cacheState
                                    = cacheItem.state;
                            // Queued items are queued again on Wi-Fi. Rows still marked playing or
                            // streaming that aren't the service's current track become STOPPED.
                            if (wantToQueueDownloads &&
                                    cacheState == CacheItem.Status.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                    owner.cacheService.queueDownload(audioItem.url);
                                }

                            } else if ((cacheState == CacheItem.Status.PLAYING
                                         || cacheState == CacheItem.Status.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrent)) {
                                owner.cacheService.setItemState(
                                        itemId, CacheItem.Status.STOPPED
                                );
                                didSomething = true;
                            }

                        }

                        // The current track's record follows the service: streaming or playing
                        // while it plays, paused while paused; in any other state the record is
                        // left as it is.
                        if (isCurrentPlaylist && isCurrent) {
                            CacheItem.Status cacheState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    cacheState = CacheItem.Status.STREAMING;

                                } else {
                                    cacheState = CacheItem.Status.PLAYING;
                                }

                            } else {
                                if (!owner.audioService.isPaused())
                                    continue;
                                cacheState = CacheItem.Status.PAUSED;
                            }

                            owner.cacheService.setItemState(
                                    itemId, cacheState
                            );
                            didSomething = true;
                        }

                    }

                } else {
                    // Without the audio service, only check cached items
                    // against the files on disk.
                    int size = owner.playlist.size();
                    for (int i = 0;
                                i < size && !isCancelled(); i++) {
                        AudioItem audioItem
                                = owner.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String itemId = audioItem.url;
                        if (owner.cacheService.hasItem(itemId)) {
                            CacheItem cacheItem
                                    = owner.cacheService.getCacheItem(itemId);
                            // Same disk check as above, without any playback state.
                            if (cacheItem.downloaded) {
                                if (wantToCacheCheck && owner.cachedFileExists(cacheItem.fileName))
                                    continue;
                                owner.cacheService.setItemFlag(
                                        itemId, false
                                );

                            } else {
                                if (cacheItem.state != CacheItem.Status.DOWNLOADED)
                                    continue;
                                if (wantToCacheCheck && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setItemFlag(
                                            itemId, true
                                    );
                                } else
                                    owner.cacheService.setItemState(
                                            itemId, CacheItem.Status.NONE
                                    );
                            }

                            didSomething = true;
                        }

                    }

                }

            }

            return didSomething;
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do here.
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Cancelled tasks and results with no change leave the list alone.
            Boolean didSomething
                    = (Boolean) result;
            if (!isCancelled() && didSomething && owner.recyclerView != null) {
                RecyclerView.Adapter adapter
                        = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

        }

    }
}
