package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.AlarmManager;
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
import android.content.res.AssetFileDescriptor;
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
 * Listens for clicks on its own control buttons and for row clicks and row context menus from
 * TrackListAdapter, so every list action arrives here as a row position that is resolved against
 * the playlist field. The fields below are read and written by the lifecycle methods, the two
 * ServiceConnections and the broadcast receivers alike.
 */
public class Audio606984 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Context-menu group ids: onCreateItemContextMenu adds each entry with one of these as its
     * group and the row position as its item id, and onContextItemSelected switches on the group
     * to choose the action and reads the position back from the item id.
     */
    private static final int MENU_CATEGORY_FILE_INFO = 6;
    private static final int MENU_CATEGORY_RINGTONE = 1;
    private static final int MENU_CATEGORY_NOTIFICATION = 2;
    private static final int MENU_CATEGORY_ALARM = 3;
    private static final int MENU_CATEGORY_SHARE = 4;
    /**
     * The cache actions are numbered from this base, giving ids 11 through 19, so they stay apart
     * from the plain categories 1 to 6 in the same switch.
     */
    private static final int MENU_CATEGORY_STREAM_CACHING_BASE = 10;
    private static final int MENU_CATEGORY_CACHE_AND_PLAY = MENU_CATEGORY_STREAM_CACHING_BASE + 1;
    private static final int MENU_CATEGORY_CACHE = MENU_CATEGORY_STREAM_CACHING_BASE + 2;
    private static final int MENU_CATEGORY_CANCEL_DOWNLOAD = MENU_CATEGORY_STREAM_CACHING_BASE + 3;
    private static final int MENU_CATEGORY_PLAY_CACHED = MENU_CATEGORY_STREAM_CACHING_BASE + 4;
    private static final int MENU_CATEGORY_CACHE_PLAY = MENU_CATEGORY_STREAM_CACHING_BASE + 5;
    private static final int MENU_CATEGORY_PAUSE_CACHED = MENU_CATEGORY_STREAM_CACHING_BASE + 6;
    private static final int MENU_CATEGORY_STOP_CACHED = MENU_CATEGORY_STREAM_CACHING_BASE + 7;
    private static final int MENU_CATEGORY_RESTART_CACHED = MENU_CATEGORY_STREAM_CACHING_BASE + 8;
    private static final int MENU_CATEGORY_DELETE_CACHED = MENU_CATEGORY_STREAM_CACHING_BASE + 9;
    /**
     * Name of the preferences file that holds the saved shuffle and repeat modes;
     * getActivityPreferences opens it, which is a different store from the getPreferences store
     * used for the list position.
     */
    private static final String ACTIVITY_PREFERENCES_NAME = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Keys in the activity's own getPreferences store, written together by saveListPosition;
     * restoreListPosition reads the list index back to scroll the list.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys for the saved instance state bundle, written in onSaveInstanceState and read back in
     * onCreate; the track-info scroll offset uses the literal key TrackInfoScrollY instead of a
     * constant.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Managed dialog ids passed to showDialog and dispatched on in onCreateDialog and
     * onPrepareDialog; preparing the getting-info dialog is what starts the metadata task.
     */
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Storage permission request codes; the same value is stored in pendingRequestCode and is
     * mapped to a RingtoneManager sound type in setSoundWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static boolean autoStartEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar swatch colour, used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved in
     * the bundle and compared with the no_track string to decide whether a now-playing text may
     * overwrite it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; while it is null, the
     * player actions that need it are skipped.
     */
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Takes bindService's return value in onStart, so it becomes true before the connection
     * arrives; unbinding or a disconnect sets it false again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background cache pass does not run on after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for the track-info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents, filled by showTrackInfoDialog, shown by onPrepareDialog and kept
     * across recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched and the task fetching them; both are cleared when the
     * spinner dialog is cancelled, when opening an asset fails and when showTrackInfoDialog runs,
     * and the task is cancelled in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URL that onPrepareDialog compares a live-stream track against through
     * differsFromLastBadHtml; a match skips the metadata download and shows the dialog with
     * TrackInfo.none(). It is kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that the manager must expand; it
     * decides whether the list is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification; refreshList or
     * onServiceConnected, whichever first has both a playlist and the service, plays row 0 if the
     * player is idle and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when needRefresh was set as the options menu was built; null
     * means the spinner cannot be shown yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once the refresh item is available, and the flag survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is up; its OK and cancel listeners clear it, and a restored
     * true value makes onCreate refuse the day-old saved playlist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingDownload activeCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up; onCreate fills it from SourceHelper, and it names the source in
     * share texts that have no track text.
     */
    int sourceId = -1;
    /**
     * Sound request code and row position carried across the explanation dialogs, the storage
     * permission request and the write-settings screen; -1 in either means nothing is pending, and
     * the outcome handlers reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a new mode message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tint colours for the controls; applyThemeColors overwrites both at the end of onCreate and
     * again whenever a toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound tracks a live connection and bindRequested an outstanding bindService call;
     * onStart binds only when both are false, and onStop unbinds whenever a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the row context menu entries and the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the blinking current-time label, flipped on each BlinkTimer tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so its posts run on the looper of the thread that constructed it;
     * the dialog code posts here to remove and show dialogs and to run the fallback runnables.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, -1 for none; it takes priority over
     * autoPlayPending and is cleared once tried.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binder; on connect it reconciles the activity's playlist with the
     * service's, runs any pending auto-play and refreshes the controls and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // The binder exposes the service through serviceRef; its get() result may be null,
            // which the null checks below allow for.
            playerService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls first reflect
            // whatever the service already holds.
            refreshPlaybackState();
            // A track paused on this playlist makes the current time blink, as the Paused
            // broadcast does.
            if (playerService != null && isPlayingCurrentPlaylist()) {
                if (playerService.getState() == AudioService.State.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && playerService != null) {
                Playlist serviceList = playerService.getPlaylist();
                // Three cases: the service holds a non-empty list that matches ours, and we adopt
                // its instance so both sides share one object and the adapter shows it; the
                // service holds nothing or an empty list, and we give it ours; or it holds a
                // different non-empty list, and neither list is changed here.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        playerService.trackIndex = 0;
                        playerService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.trackIndex = 0;
                    playerService.setAutoPlay(false);
                }

                // A pending auto-play waits here until the service is bound, because playTrackAt
                // does nothing without playerService. As in refreshList, it plays only when the
                // service is stopped, or is paused on a different playlist. Both markers are
                // cleared so refreshList won't start the same track again.
                boolean replace = playlist.matches(playerService.getPlaylist());
                boolean idle = playerService.isStopped() || (playerService.isPaused() && !replace);
                // An explicit AutoPlayTrack index takes priority over the default start: a launch
                // with AutoPlayTrack 4 onto a stopped service plays row 4, while a plain launch
                // plays row 0. If the player is busy with this playlist, the request is dropped,
                // not kept for later.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The icons come from getShuffleMode and getRepeatMode, which read the saved
            // preferences first, so they show the persisted modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; playerService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };
    /**
     * Receives the AudioCacheService binder and points the service at its cache data files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            // Selects the shared audio_cache.dat file first, then loads and merges the file named
            // after this activity.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio606984_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            activeCacheTask = null;
        }
    };
    /**
     * Toggles the current-time label on each tick: with titleBlinkOn false the label hides and the
     * flag flips to true, so the next tick shows it again. It is started for a paused track, and
     * stopTimeBlink stops it and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the player position and reposts itself on the seek bar
     * every 1000 ms for as long as the service reports playing; once playback stops the chain
     * ends, and refreshPlaybackState starts a new one. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, decides whether to auto-play, and either
     * builds a static playlist at once or asks the playlist manager for one. The playlist branch
     * comes after the restore because it reads the restored showingTrackInfo, pendingItem and
     * playlistExpandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio606984_activity_title);

        // set up the playback ui
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // music_controls is a ViewStub; it is inflated here so the lookups below can find the
        // play, pause, prev, next, shuffle and repeat buttons. A null inflate result hides the
        // stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so it can skip re-measuring
        // itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance; -1 marks the field as unset.
        if (sourceId == -1) {
            sourceId = SourceHelper.getSourceId(this);
        }

        boolean displayingTrackInfo = false;

        // restore state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A saved pendingItem means the getting-info dialog was up; it marks this restore as
            // involving track info, so the saved playlist file is not accepted below.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                displayingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restoring the last status keeps an error or now-playing text across recreation
            // instead of resetting the title.
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // check for intent extras
        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // AutoPlayTrack names a row to start at once; fromNotification marks a launch from the
            // player notification, which turns off the default start below.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }

        // Should I auto-play when the playlist is ready?
        if (savedInstanceState == null && !fromNotification) {
            // Only a fresh launch that did not come from the notification plays row 0 by itself;
            // recreations and notification launches leave the player as it is.
            autoPlayPending = true;
        } else {
            autoPlayPending = false;
        }

        // While the playlist manager is already loading or expanding, no new request is sent and
        // its later broadcast supplies the playlist; otherwise the playlist is requested or built
        // here.
        if (!Audio606984_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and track files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio606984_track_types, R.array.Audio606984_track_files);
            if (playlistExpandable) {
                // AlarmManager.INTERVAL_DAY is 86,400,000 ms and is passed as the maximum age of
                // the saved playlist file; when a track-info dialog is involved, 0 is passed
                // instead.
                needRefresh = true;

                // a saved playlist up to a day old is accepted unless a track info dialog was showing
                boolean acceptSavedPlaylist = !showingTrackInfo && !displayingTrackInfo;

                // loadPlaylist() will run expandPlaylist() if necessary
                loadPlaylist(acceptSavedPlaylist ? AlarmManager.INTERVAL_DAY : 0L);
            } else { // static playlist...
                // create the playlist now
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // The key becomes Audio606984/playlist_0; expandPlaylist uses the same key for the
                // playlist it registers with the manager.
                pe.key = "Audio606984" + "/" + "playlist_" + 0;
                pe = pe.fromResources(this, R.array.Audio606984_track_files, R.array.Audio606984_track_titles, R.array.Audio606984_track_descriptions, R.array.Audio606984_track_types);
                // The modes come from getShuffleMode and getRepeatMode, so saved preferences
                // override the playlist defaults, and the owner is this class's name.
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerName = getClass().getName();
                playlist = pe.build();
                // playerService is still null during onCreate, so refreshList only installs the
                // adapter and scroll position here, and the auto-play waits for
                // onServiceConnected.
                refreshList();
            }
        } else { // _is_ expanding
            // On a fresh start the expandable flag is computed here; after recreation the bundle
            // has already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio606984_track_types,
                        R.array.Audio606984_track_files
                );
                needRefresh = playlistExpandable;
            }

            // refreshMenuItem is still null on a new instance, so startRefreshAnimation only sets
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Audio606984_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up the ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // pay attention to rotations...
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colour from the toolbar theme, since no swatch exists
        // yet.
        applyThemeColors(-1);
    }


    /**
     * Called with the colours chosen for the toolbar; a swatchColor of -1 leaves the controls
     * background unchanged, while the text colour is passed on to applyThemeColors, where -1 again
     * means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // update the controls
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTextColor);
    }

    /**
     * Binds the player and cache services and registers the three local receivers; onStop undoes
     * each step, so changes here need a matching change there. The final refreshPlaybackState
     * resets the controls until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the service
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The bind carries the START action and PLAYER_TYPE 0; the connection arrives
                // later in playerConnection.
                Intent intent = new Intent("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // A refused bind leaves the flag false, so the next onStart tries again.
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // register the receivers
        if (audioReceiver == null) {
            // Receivers are created and registered only when the field is null, and onStop nulls
            // each one after unregistering, so each start registers one instance of each receiver
            // with the LocalBroadcastManager.
            IntentFilter filter = new IntentFilter("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.broadcast.STATE_CHANGED");
            filter.addAction("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.broadcast.POSITION_CHANGED");
            filter.addAction("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.broadcast.TRACK_CHANGED");
            filter.addAction("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // SetRingtoneService results arrive in SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error, all handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio606984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio606984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio606984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio606984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio606984.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // update our ui
        refreshPlaybackState();
    }

    /**
     * Asks Audio606984_PlaylistManager to read Audio606984_playlist.json if it is no older than
     * the given age; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long expiresInMsecs) {
        Intent i = new Intent("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio606984.PlaylistManager.action.LOAD", null, this, Audio606984_PlaylistManager.class);
        i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaylistManager.extra.FILENAME", "Audio606984_playlist" + ".json");
        i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresInMsecs);
        startService(i);
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service. When the
     * service holds this playlist the controls mirror its track; otherwise they return to the idle
     * state and the list is redrawn.
     */
    private void refreshPlaybackState() {
        // update our seekBar ui
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up afresh on each call because onStop clears the field; without
        // it nothing here runs.
        if (seekBar != null) {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (playerService.hasCurrentTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    // set the title text if it isn't already being set
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The service title replaces the status only when the title view has not
                        // been looked up, no status exists, or the status is the no_track text;
                        // playTrackAt clears titleView to force it, and otherwise an error shown
                        // by the receiver stays.
                        setTitleText(playerService.getNowPlayingText());
                    }

                    // reset the progress
                    final int startPosition = playerService.getCurrentPosition();
                    String timeString = null;
                    // -1 means the player has no position yet; the bar then shows 0 and the label
                    // 0:00.
                    if (startPosition != -1) {
                        seekBar.setProgress(startPosition);
                        timeString = TimeFormat.format(startPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    // set the total time!
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormat.format(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    // start updating the progress
                    if (playerService.isPlaying()) {
                        // The once-a-second progressUpdater chain is started only while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Drags move the player only when it holds this playlist; the time label follows
                // the thumb whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (playerService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            playerService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }

                        }
                );

                // update the controls
                updatePlayPauseButtons(playerService.isPlaying());
            } else { // reset controls to initial state
                // Idle state: bar disabled and zeroed, play button shown, both times 0:00, title
                // set to no_track and the blinking stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancels a running track-info task and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save the playlist, but only if we're not in the middle of
        // expanding the playlist...
        boolean saveInOnStop = playlistExpandable && !Audio606984_PlaylistManager.isSavingOrExpanding(this);
        // The playlist is saved only when it is expandable and the manager is not itself saving or
        // expanding.
        if (saveInOnStop) {
            savePlaylistToFile();
        }

        // Cancelling makes the background loop stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or left after a disconnect, is unbound too.
        // Both flags are reset together so the next onStart binds again.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes the next setTitleText and refreshPlaybackState look the views up
        // again, and a null titleView also lets refreshPlaybackState overwrite the title.
        titleView = null;
        seekBar = null;

        // Clears the spinner and the deferred-start flag.
        stopRefreshAnimation();
    }


    /**
     * The SAVE intent names only the file; the playlist itself is placed with setCurrentPlaylist
     * just before the service is started.
     */
    private void savePlaylistToFile() {
        Intent i = new Intent("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio606984.PlaylistManager.action.SAVE", null, this, Audio606984_PlaylistManager.class);
        i.putExtra(
                "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaylistManager.extra.FILENAME",
                "Audio606984" + "_playlist.json"
        );
        Audio606984_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is written on every pause, so restoreListPosition can return to it
        // after any reload.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lower-cases the type name and appends a suffix, giving audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * When the screen comes back from being stopped, an expandable list is updated from the
     * manager's last status: EXPANDED runs the expansion again, SAVED reloads the file with a
     * day's maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reloadAds();

            PlaylistStatus ps = Audio606984_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606984_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves dialog state, the track-info strings, the spinner and refresh flags and the status
     * text; onCreate reads each back under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, so a restored null means no getting-info dialog
        // was up.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is taken from the live dialog view only while the info dialog is
        // showing; otherwise no offset is written and a restore reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the toolbar menu: share is pinned as an always-shown icon or removed, and refresh is
     * kept only when needRefresh is set. A refresh requested before the menu existed starts here,
     * once refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            // add the share button on the toolbar
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else { // it's there by default, so remove it if necessary
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean displayParents = false;
        return super.onCreateOptionsMenu(inflater, menu, displayParents);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Handles toolbar actions. Share composes a text from the playing track, else the playlist's
     * current row, else the source name; the mode entries update the playlist, service and
     * preferences; stop sends the service its stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;

        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.share:
                String trackLabel = "";
                // With a current track, the text is the listening_to string for the now-playing
                // title, followed by the track URL when the item allows sharing; the no_track text
                // is never used as a title.
                if (playerService != null && playerService.hasCurrentTrack()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (trackLabel.length() > 0) {
                            trackLabel = trackLabel + " ";
                        }
                        trackLabel = trackLabel + currentItem.url;
                    }
                } else if (playlist != null) {
                    // Without a playing track the playlist's current row is described by
                    // buildTrackLabel; an index of -1 means no current row and leaves the text
                    // empty.
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackLabel = buildTrackLabel(currentItem);
                    }
                }

                // Falls back to the source name when neither branch produced any text.
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, SourceHelper.getSourceName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);

                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshList can restore it.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle cases leave handled false, so the base class also sees the item.
                sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, null);
                break;
            case R.id.shuffle_mode_on:
                sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists.
                if (playlist != null) {
                    rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // The stop action is sent as a start command to the service class; without a bound
                // service nothing is sent, but the item still counts as handled.
                if (playerService != null) {
                    Intent i = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem mi2 = sub.findItem(itemId);
                if (mi2 != null) {
                    mi2.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF: itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem mi2 = sub.findItem(itemId);
                if (mi2 != null) {
                    mi2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs; the activity keeps each until removeDialog, so per-show
     * content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch, forgets the pending track and removes
                // the dialog, so the next show builds a fresh one and onPrepareDialog starts a new
                // fetch.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;

            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills the title and optional sections from the trackInfo fields; for
     * the getting-info dialog, starts the task that produces those fields. A section whose text is
     * null or empty hides its heading, rule and text together.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the track_has_no_title string.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                divider = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the restored offset is applied after the new text has been
                            // laid out; scrolling before that could be limited by the old content
                            // height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Three routes: a non-live asset is read through an AssetFileDescriptor and
            // AssetInfoTask, any other non-live track through FileInfoTask on its URL, and a live
            // stream through MetadataLoadTask unless its URL matches lastBadHtml.
            final AudioItem track = pendingItem;
            if (track != null) {
                if (track.source.isLiveStream() != true) {
                    pendingItem = track;
                    TrackInfoCallback tic = new TrackInfoCallback(this, track);

                    // Is this an asset?
                    if (track.isAsset()) {
                        AssetInfoTask ait = new AssetInfoTask(tic);
                        pendingTask = ait;
                        try {
                            String path = track.url;
                            // A playlist still loading after a restore gives no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch clears the pending state and posts
                            // FallbackRunnable with the track.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            ait.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new FallbackRunnable(this, track));
                            }
                        }
                    } else {
                        FileInfoTask fit = new FileInfoTask(tic);
                        pendingTask = fit;
                        fit.execute(track.url);
                    }
                } else {
                    // A null URL also counts as not different, so such a live stream shows the
                    // dialog at once with empty metadata.
                    if (differsFromLastBadHtml(track.url)) {
                        pendingItem = track;
                        MetadataCallback callback = new MetadataCallback(this, track);
                        MetadataLoadTask metadataLoader = new MetadataLoadTask(callback);
                        pendingTask = metadataLoader;
                        metadataLoader.execute(track.url);
                    } else {
                        showTrackInfoDialog(track, TrackInfo.none());
                    }
                }
            } else {
                // Reached when the dialog is shown without a pending track; NoPendingRunnable is
                // posted to the handler.
                if (handler != null) {
                    handler.post(new NoPendingRunnable(this));
                }
            }
        }
    }

    /**
     * Makes the listening_to share text for one track: the title, then an optional parenthesised
     * list of artist, album and year joined by commas, then the URL when the item is shareable.
     * Example: title T, artist A, no album, year Y gives T (A, Y), and with a shareable URL U it
     * becomes T (A, Y) U. A track with no title uses its URL alone, and a null track gives
     * listening_to with empty text.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                listeningTo = title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo = listeningTo + " (";
                    if (hasArtist) {
                        listeningTo = listeningTo + artist;
                        if (hasAlbum) {
                            listeningTo = listeningTo + ", " + album;
                        }
                        if (hasYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo = listeningTo + album;
                        if (hasYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo = listeningTo + year;
                    }
                    listeningTo = listeningTo + ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    listeningTo = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }


    /**
     * Return from the system write-settings screen: if writing is now allowed and a request is
     * pending, the flow goes on to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both values must still be set; a negative button or cancel in the explanation
                // dialog has already reset them.
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Result of the storage permission request; the request code chooses the sound type and
     * pendingPosition the track. An empty grant array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset after every result, including other request codes, so a stale position cannot be
        // picked up by a later grant.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Dispatches the control buttons. Play, pause and stop talk to the bound service; prev and
     * next send service actions when it holds this playlist, and otherwise only move the playlist
     * cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch(v.getId()) {
                case R.id.play:
                    if (playerService != null) {
                        // Play hands this activity's playlist to the service first, replacing any
                        // list it held, then starts at the playlist's current index, or 0 without
                        // a playlist.
                        playerService.setPlaylist(playlist);
                        playerService.trackIndex = 0;
                        Intent i = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.PLAYER_TYPE", 0);
                        startService(i);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (playerService != null) {
                        Intent i = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(i);
                    }
                    break;

                case R.id.stop:
                    if (playerService != null) {
                        Intent i = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(i);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent i = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent i = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles between sequential and shuffle, and repeat cycles OFF to
                    // ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast naming the new
                    // mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on)
                        );
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off)
                        );
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song)
                            );
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                            );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                            );
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; others are played through playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the header is the track title, a track-info entry is added when the row
     * has a track, and ringtone, notification, alarm and share entries follow their switches. The
     * ringtone entry also needs a phone radio, as reported by hasPhoneService.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(MENU_CATEGORY_FILE_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(MENU_CATEGORY_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_CATEGORY_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_CATEGORY_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Routes a row menu choice by group id, with the row position in the item id. Sound choices
     * first need the system write-settings right and then the storage permission; cache choices go
     * to the bound cache service or, when it is not bound, as intents to AudioCacheService. An
     * item id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId != -1) {
            AudioItem track = null;
            Intent i = null;
            int category = item.getGroupId();
            switch(category) {
                case MENU_CATEGORY_FILE_INFO:
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null) {
                            // The pending track is set before showDialog because onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = track;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case MENU_CATEGORY_RINGTONE:
                    if (ringtoneEnabled) {
                        // With write-settings already allowed, the flow goes straight to the
                        // storage permission check; otherwise the user is first sent to the system
                        // settings screen, and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;
                case MENU_CATEGORY_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;
                case MENU_CATEGORY_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;
                case MENU_CATEGORY_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            track = playlist.getItem(itemId);
                            if (track != null) {
                                String listeningTo = buildTrackLabel(track);
                                if (listeningTo.length() == 0) {
                                    // default to the name registered to the source id
                                    listeningTo = getString(R.string.listening_to, SourceHelper.getSourceName(this, sourceId));
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                case MENU_CATEGORY_CACHE_AND_PLAY:
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                            // Builds a PLAY intent for this row and wraps it in a PendingIntent
                            // handed to the cache download, which is given as the auto-play
                            // intent. Separate request codes from IdGenerator.next are used for
                            // the two PendingIntents, since PendingIntents with the same request
                            // code and matching intent are treated as one.
                            int requestCode = IdGenerator.next();
                            Playlist plist = playlist;
                            String title = track.title;

                            i = new Intent("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.audio.action.PLAY", null, this, AudioService.class);
                            i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.TRACK_INDEX", itemId);
                            i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.PLAYER_TYPE", 0);
                            if (plist != null) {
                                i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.PLAYLIST_ID", plist.id);
                            }
                            i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.PLAYLIST_MANAGER_PREFIX", Audio606984_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.TITLE", title);
                            }

                            // A PendingIntent for reloading the playlist file travels with the
                            // play request, together with the playlist id and the manager's action
                            // prefix.
                            Intent playlistLoadIntent = Audio606984_PlaylistManager.buildLoadIntent(this, "Audio606984_playlist.json");
                            PendingIntent playListLoadIntentSender = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                            i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.PLAYLIST_LOAD_INTENT", playListLoadIntentSender);

                            PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.download(track.url, false, true, pi);
                                } else { // schedule for later
                                    // Without a bound cache service the download is requested by
                                    // intent, carrying AUTOPLAY true and the same auto-play
                                    // PendingIntent.
                                    i = new Intent("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.FROM_URI", track.url);
                                    i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.AUTOPLAY", true);
                                    i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.AUTOPLAY_INTENT", pi);
                                    startService(i);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_CATEGORY_PLAY_CACHED:
                case MENU_CATEGORY_CACHE_PLAY:
                    playTrackAt(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_CATEGORY_CACHE:
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                            // Caches without playing: a direct queueDownload when bound, else a
                            // DOWNLOAD intent with AUTOPLAY false. Live streams and tracks that
                            // are not cacheable are ignored.
                            if (cacheService == null) {
                                i = new Intent("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.FROM_URI", track.url);
                                i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.AUTOPLAY", false);
                                startService(i);
                            } else {
                                cacheService.queueDownload(track.url);
                            }
                        }
                    }
                    break;
                case MENU_CATEGORY_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (cacheService != null) {
                            track = playlist.getItem(itemId);
                            if (track != null) {
                                cacheService.cancelDownload(track.url);
                            }
                        }
                    }
                    break;
                case MENU_CATEGORY_PAUSE_CACHED:
                    // Pause and stop act only on the row that is the current track of a playlist
                    // matching the service's; other rows are ignored.
                    if (playerService != null) {
                        if (playlist != null && playlist.matches(playerService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                playerService.trackIndex = 0;
                                playerService.setAutoPlay(false);
                                i = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                                startService(i);
                            }
                        }
                    }
                    break;
                case MENU_CATEGORY_STOP_CACHED:
                    if (playerService != null) {
                        if (playlist != null && playlist.matches(playerService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                playerService.trackIndex = 0;
                                playerService.setAutoPlay(false);
                                i = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                                startService(i);
                            }
                        }
                    }
                    break;
                case MENU_CATEGORY_RESTART_CACHED:
                    // Restart rewinds the player when the row is the current track of the
                    // service's list, and with a bound cache service sets the cached size of the
                    // row's URL to 0 in either branch; the rows are redrawn when either step ran.
                    if (playerService != null && playlist != null) {
                        boolean updateMainList = false;
                        if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            playerService.trackIndex = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(itemId), 0);
                            }
                            updateMainList = true;
                        } else { // in case it's there too...
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(itemId), 0);
                                updateMainList = true;
                            }
                        }
                        if (updateMainList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_CATEGORY_DELETE_CACHED:
                    // Deletes the cached copy directly when the cache service is bound, else
                    // through a DELETE intent.
                    if (playlist != null) {
                        track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService == null) {
                                i = new Intent("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.FROM_URI", track.url);
                                startService(i);
                            } else {
                                cacheService.deleteCached(track.url);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Final step of the sound flow: checks that external storage is mounted, the playlist exists,
     * the position is valid, the track is not a live stream and, for ringtones, that the device
     * has a phone radio, then starts SetRingtoneService with the track, the playlist folder and
     * the RingtoneManager type. Each failed check shows a toast instead.
     */
    private void startRingtoneService(int position, int type) {
        if (hasExternalStorageOk()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (track != null) {
                    if (track.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.SetRingtoneService.AUDIO_ITEM", track);
                        i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws IllegalArgumentException for any type other than alarm,
            // notification or ringtone, so only those three types may reach this method.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE: if granted, it goes straight to
     * startRingtoneService and clears the pending values; otherwise it requests the permission,
     * after an explanation dialog when the system suggests one, and onRequestPermissionsResult
     * continues the flow.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request reuses pendingRequestCode, which still holds
                                        // the code set at the top of this method unless another
                                        // request replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio606984.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else { // we have the permission
            // Maps request code 1, 2 or 3 to the ringtone, notification or alarm type.
            switch(requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen that lets this package change system
     * settings; onActivityResult picks the flow up under WRITE_SETTINGS_REQUEST. Any other button
     * or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:" + "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Before Android M the check is skipped and true is returned; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage is mounted with read and write access.
     */
    private static boolean hasExternalStorageOk() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Registers a new playlist with the same key, modes and owner as the static one as the
     * manager's current playlist, then sends EXPAND with the four track resource arrays and
     * SAVE_AFTER_EXPANDING set, and shows the refresh spinner. PlaylistManagerReceiver takes the
     * result from the PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio606984.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606984_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio606984" + "/" + "playlist_" + 0;
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerName = getClass().getName();
        Audio606984_PlaylistManager.setCurrentPlaylist(pe.build());

        i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606984_track_files);
        i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606984_track_titles);
        i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606984_track_descriptions);
        i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606984_track_types);
        i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaylistManager.extra.FILENAME", "Audio606984" + "_playlist.json");
        i.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, restores the
     * saved scroll row, and runs a pending auto-play when the service is already bound; without
     * the service the auto-play markers stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio606984));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean replace = playlist.matches(playerService.getPlaylist());
                // Example: with the service stopped and autoPlayTrack 2, row 2 plays; with the
                // service paused on this same playlist nothing starts, and the marker is cleared
                // anyway.
                if (playerService.isStopped() || (playerService.isPaused() && !replace)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean replace = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !replace)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current index. commit writes synchronously, so the values are stored before this
     * method returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstItem);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows a progress spinner in place of the refresh item; when the menu has not been built yet,
     * the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts.
     */
    private String getSoundTypeName(int type) {
        int typeId = 0;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeId);
    }

    /**
     * Makes the row current in the playlist. Then, if the adapter has an item there and the
     * service is bound, hands the playlist to the service and sends a PLAY intent with the row
     * index. Sending it with startService keeps the service running after this activity unbinds.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
        if (selectedItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.trackIndex = 0;
            playerService.setAutoPlay(false);

            final Intent bindIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            bindIntent.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.TRACK_INDEX", index);
            startService(bindIntent);

            titleView = null; // force setting the title

            // A bind is also requested when the connection is not up, and onServiceConnected then
            // refreshes the controls; otherwise they are refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * statusText is updated even when no title view exists yet, so a later save or comparison sees
     * the latest text.
     */
    private void setTitleText(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and kept; if it is missing, the call does nothing.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Zeroes the bar and label, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Exactly one of play and pause is made visible: pause only when the argument is true and the
     * service holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean animate) {
        boolean isPlaying = animate && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops blinking and leaves the label visible; if the label has not been looked up yet,
     * nothing happens.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the saved mode; the playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object is available, since the saved read itself defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = loadSavedShuffleMode();

        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (playerService != null) {
                sm = playerService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * A missing key yields SEQUENTIAL; valueOf throws IllegalArgumentException if the stored text
     * names no ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode sm = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String mode = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            sm = Playlist.ShuffleMode.valueOf(mode);
        }
        return sm;
    }

    /**
     * Same order as getShuffleMode, with OFF as the saved default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = loadSavedRepeatMode();
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (playerService != null) {
                rm = playerService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }

        return rm;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode rm = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String mode = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            rm = Playlist.RepeatMode.valueOf(mode);
        }

        return rm;
    }

    /**
     * Private preferences file for the saved modes, opened under the fixed name above.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences(ACTIVITY_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds this activity's playlist
        return (playerService != null && playlist != null && playlist.matches(playerService.getPlaylist()));
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the button id;
     * cancelling the dialog, for example with back, goes to the cancel listener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sequential shows the shuffle icon in the accent tint; shuffle keeps the current image and
     * switches to the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode sm) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (sm) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in the accent tint, ONE_TRACK the repeat-one icon in primary, and
     * ALL_TRACKS the repeat icon in primary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode rm) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (rm) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this playlist, shuffling it for SHUFFLE, then on the service's playlist,
     * which is reshuffled only if its order differs from ours or we have no playlist. The mode is
     * then saved to preferences, and the message is shown when it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode sm, String message) {
        if (playlist != null) {
            playlist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (playerService != null) {
            serviceList = playerService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = playlist != null ? !serviceList.hasSameShuffle(playlist) : true;
                if (reshuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(sm);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, sm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service's setter and on the playlist, updates the icon
     * and saves the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(rm);
        }

        if (playlist != null) {
            playlist.repeatMode = rm;
        }

        updateRepeatIcon(rm);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, rm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the message on the single reused Toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False for a null URL or for one equal to lastBadHtml.
     */
    private boolean differsFromLastBadHtml(String newUrl) {
        return (newUrl != null && !newUrl.equals(lastBadHtml));
    }

    /**
     * True when the cache service is bound and a file exists at its cache path for the given
     * non-empty name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the current track when the service already plays it
    private void bindPlaylistToService(Playlist pl) {
        // If the service's list differs from both the playlist field and pl, it returns without
        // handing anything over. Otherwise it finds the playing track's row in pl and makes it
        // current. It first uses the service list's current index when that row is the track
        // actually playing, then searches pl by item, and finally by URL. The service's state is
        // copied onto pl before pl is handed over.
        if (playerService != null && pl != null) {
            Playlist serviceList = playerService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.refersTo(playlist)) {
                    if (!serviceList.matches(pl)) {
                        return;
                    }
                    int playlistIndex = serviceList.getCurrentIndex();
                    // Example: the service list's current index is 3 but the playing item is
                    // another track; pl is then searched for the playing item, and if neither item
                    // nor URL is found the index stays -1 and pl's current row is left as it was.
                    if (playlistIndex == -1 || !AudioItem.areSameTrack(serviceList.getItem(playlistIndex), playerService.getCurrentItem())) {
                        AudioItem serviceItem = playerService.getCurrentItem();
                        if (serviceItem != null) {
                            playlistIndex = pl.indexOf(serviceItem);
                            if (playlistIndex == -1) { // then just check the URL
                                playlistIndex = pl.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // If the index is valid...
                    if (pl.isValidIndex(playlistIndex)) {
                        pl.setCurrentIndex(playlistIndex);
                    }
                }

                // Link the player state to the (newly loaded) playlist
                pl.playerState = playerService.getState();
            }

            // With no list in the service, pl is handed over without the state copy.
            playerService.setPlaylist(pl);
            playerService.trackIndex = 0;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // neither outcome is acted upon
            if (!"com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED swap in the manager's current
     * playlist, restore the saved modes, reconcile with the service and redraw; NOT_LOADED starts
     * an expansion; an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio606984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: true when the service is bound and
                // holds either no list or one matching the old playlist. A service playing another
                // activity's list therefore gives false and is not handed the new list below.
                boolean replace = !(playerService == null || (playerService.getPlaylist() != null && !playerService.getPlaylist().matches(playlist)));

                // Save these so we can reassign them because the loaded playlist overwrites them
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio606984_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore the "saved" modes since the loaded playlist uses the defaults
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    bindPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back to the file at once.
                    savePlaylistToFile();

                    if (replace) {
                        playerService.setPlaylist(playlist);
                        playerService.trackIndex = 0;
                    }

                    refreshPlaybackState();

                    // A paused track of this playlist makes the time label blink, as on connect.
                    if (playerService != null && isPlayingCurrentPlaylist()) {
                        if (playerService.getState() == AudioService.State.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio606984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from resources by expansion.
                expandPlaylist();
            } else if ("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio606984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED without the save, since the expand request already carried
                // SAVE_AFTER_EXPANDING; the spinner stops even when the manager has no playlist.
                boolean replace = !(playerService == null || (playerService.getPlaylist() != null && !playerService.getPlaylist().matches(playlist)));

                // Save these so we can reassign them because the loaded playlist overwrites them
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio606984_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore the "saved" modes since the loaded playlist uses the defaults
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    bindPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replace) {
                        playerService.setPlaylist(playlist);
                        playerService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio606984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio606984.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf requires the STATUS extra to be the exact name of a PlaylistStatus
                    // constant.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts in the controls; each broadcast is ignored while the service does
     * not hold this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.STATE");
                intent.getIntExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to be the exact name of an AudioService.State
                // constant.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (playerService != null) {
                            setTitleText(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the bar resets, play shows, blinking stops, and any title other than
                    // no_track is blanked.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing does a full refresh, which also starts a new progress chain.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a non-empty text is blanked while the
                // player is stopped and some other status is showing.
                if (text != null && text.length() != 0) {
                    if (playerService != null && playerService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTitleText(text);

            } else if ("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do

            } else if ("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.broadcast.ERROR".equals(action)) {
                // A service error replaces the title and stays until a state or text change
                // overwrites it.
                String errorMessage = intent.getStringExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Derives the two control tints and applies them. With -1, primary comes from the toolbar
     * theme's primary text colour; otherwise the given swatch text colour is primary. The accent
     * is the theme's secondary text colour, resolved with primary passed in, or primary itself
     * when no toolbar theme resolves. Buttons and time labels get primary, and shuffle and repeat
     * get the accent.
     */
    private void applyThemeColors(int swatchColor) {

        if (swatchColor == -1) {

            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themeContext = ThemeUtils.createThemedContext(this, resId);
                swatchColor = ThemeUtils.getTextColorPrimary(themeContext);

                // If the toolbar theme attribute does not resolve, primaryColor keeps its previous
                // value.
                primaryColor = swatchColor;
            }
        } else {

            primaryColor = swatchColor;
        }
        accentColor = primaryColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {

            Context themeContext = ThemeUtils.createThemedContext(this, resId);
            accentColor = ThemeUtils.getTextColorSecondary(themeContext, primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        trackTitle = (TextView) findViewById(R.id.time_current);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        trackTitle = (TextView) findViewById(R.id.time_total);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
    }

    /**
     * Clears the pending fetch, then on the handler removes the spinner dialog, fills the
     * trackInfo fields from the track and TrackInfo, and shows the info dialog. Artist, album and
     * year are set empty so onPrepareDialog hides those sections, and the scroll offset restarts
     * at 0.
     */
    void showTrackInfoDialog(final AudioItem track, final TrackInfo ti) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String description = "";
                    // With real metadata the shoutcast section lists online or offline status,
                    // current and unique listeners, peak, maximum and bitrate, one per line; a
                    // null or none() result leaves that section empty.
                    if (ti != null && ti != TrackInfo.none()) {
                        String newline = System.getProperty("line.separator");

                        if (ti.getSongTitle().length() > 0) {
                            // Example: track title T and song title S give T, a blank line, then
                            // S.
                            trackInfoTitle = track.title + newline + newline + ti.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        description = description + getString((ti.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        description = description + newline +
                                getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners);
                        description = description + newline +
                                getString(R.string.metadata_peak_listeners, ti.peakListeners);
                        description = description + newline +
                                getString(R.string.metadata_max_listeners, ti.maxListeners);
                        description = description + newline +
                                getString(R.string.metadata_bitrate, ti.bitrate);

                    } else {
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast = description;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    differsFromLastBadHtml(track.url);
                }
            });
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist row with the
     * files on disk and the player's state, returning whether the rows need redrawing;
     * onPostExecute then notifies the adapter unless the task was cancelled. It reaches all state
     * through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio606984 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            Playlist queue = activity.playlist;
            boolean updateList = false;
            if (queue != null && activity.cacheService != null) {
                boolean connected = NetworkUtils.isConnected();
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                if (activity.playerService != null) {
                    boolean replace = activity.playlist.matches(activity.playerService.getPlaylist());
                    // The playing item is taken only when the service holds this playlist;
                    // otherwise replace is false and the checks below mark no row as current.
                    AudioItem currentlyPlaying = replace ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    updateList = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrentItem = track.isSameTrack(currentlyPlaying);
                            if (activity.cacheService.hasItem(uri)) {
                                // A row flagged as downloaded loses the flag when offline or when
                                // its file is gone. A row in state DOWNLOADED without the flag
                                // gains it if online and the file exists, else drops to NONE. Both
                                // checks require a network connection.
                                CacheItem item = activity.cacheService.getCacheItem(uri);

                                // check for missing files
                                if (item.downloaded) {
                                    if (!(connected && activity.cachedFileExists(item.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updateList = true;
                                    }
                                } else if (item.state == CacheItem.Status.DOWNLOADED) {
                                    if (connected && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                    updateList = true;
                                }

                                CacheItem.Status cacheState = item.state;
                                // Queued rows are handed to the downloader again, only on Wi-Fi
                                // and only for cacheable tracks that are not live streams.
                                if (wifiConnected && cacheState == CacheItem.Status.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.url);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) && (!replace || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on any row that is not the
                                    // service's current track of this playlist becomes STOPPED.
                                    activity.cacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The current row is then marked STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (replace && isCurrentItem) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.PLAYING);
                                    }
                                    updateList = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.Status.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and rows left unchanged are
                    // skipped with continue so they do not set updateList.
                    int n = activity.playlist.size();
                    updateList = false;
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // check for missing files
                                if (item.downloaded) {
                                    if (connected && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                }
                                updateList = true;
                            }
                        }
                    }
                }
            }
            return updateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed Boolean, which is unboxed here.
            Boolean updateList = (Boolean) result;
            if (!this.isCancelled() && updateList && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
