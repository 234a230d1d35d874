/*
 * Loads, expands and saves a playlist on the background thread of an Android IntentService,
 * publishing progress as a status name in private shared preferences and results as local
 * broadcasts. A load reads a file through Playlist.PlaylistLoader, rejects it as stale when it is
 * older than the requested age, and stores the result in the static currentPlaylist. An expand
 * builds a new playlist from that current playlist plus four string-array resources and may then
 * save it; a save writes the current playlist to a file. Cancel intents are caught in
 * onStartCommand on the main thread, which sets a volatile flag and cancels the active loader or
 * expander. Expand and save need currentPlaylist to be set first, by a successful load or by
 * setCurrentPlaylist.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands intents to onHandleIntent one at a time, in arrival order, on a single
 * worker thread, so a load, expand and save sent together run in that sequence.
 */
public class Audio607862_PlaylistManager extends IntentService {

    /** extras */

    private final static String EXTRA_PREFIX = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaylistManager.extra.";

    /**
     * Names the file to load or save; it is also copied into loaded, saved and error broadcasts so
     * receivers can tell which file a result belongs to.
     */
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When absent, a load uses DEFAULT_MAX_AGE_MILLISECS; a value of zero or less turns the
     * staleness check off.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries the status enum name in error and not-loaded broadcasts; it is private, so receivers
     * must match the same literal string.
     */
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * These four resource ids are read with a default of 0 during an expand.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Sent with loaded, expanded and error broadcasts to identify the playlist.
     */
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** broadcasts */

    private final static String BROADCAST_PREFIX = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio607862.PlaylistManager.broadcast.";

    /**
     * All of these actions go out through LocalBroadcastManager, so only receivers in the same
     * process get them.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Returns a compile-time constant, so the later declaration of ACTION_PREFIX still gives the
     * full value here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** actions */

    private final static String ACTION_PREFIX = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio607862.PlaylistManager.";

    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * One day, so a load without an age extra treats files older than 86,400,000 ms as stale.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

    /** shared preferences */

    private final static String PREFERENCES_NAME = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.Audio607862.PlaylistManager";

    /**
     * The single preferences key under which the latest status name is kept.
     */
    private final static String PREFERENCES_STATUS = "STATUS";

    /**
     * These three fields are volatile because onStartCommand on the main thread reads or writes
     * them while onHandleIntent on the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand; nothing here clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static so the loaded or expanded playlist outlives this service instance and can be read by
     * other components.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the status; setStatus keeps it and the stored preference value in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio607862_PlaylistManager() {

        // Names the worker thread that IntentService creates.
        super("Audio607862_PlaylistManager");
    }

    /** create the load intent for the specified playlist file */

    static Intent createLoadIntent(Context pContext, String pFileName) {

        Intent intent = new Intent(ACTION_LOAD, null, pContext, Audio607862_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pFileName);
        // A max age of 0 switches off the staleness check, so this intent loads the file whatever
        // its age.
        intent.putExtra(Audio607862_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** load the playlist, unless it is stale */

    private Playlist loadPlaylist(String pFileName, long pMaxAgeMilliSecs) {

        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {

            PlaylistStatus status;

            try {

                // The clock is read before load runs, so the time the load takes is not added to
                // the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, pFileName);
                // When the loader was cancelled, no status is set and null is returned; the caller
                // then sees the cancellation through isCancelled.
                if(!playlistStore.isCancelled()) {
                    if(!playlistStore.isFailed()) {
                        long loadedTimeMillis = playlistStore.timestamp;
                        long ageMillis = currentTimeMillis - loadedTimeMillis;
                        if(pMaxAgeMilliSecs > 0) {
                            // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms
                            // in the past, age exceeds the limit, so STALE is stored and null
                            // returned; a timestamp in the future gives a negative age and is
                            // stale as well.
                            if (ageMillis < 0 || ageMillis > pMaxAgeMilliSecs) {
                                setStatus(PlaylistStatus.STALE);
                                return playlist;
                            }
                        }
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                return playlist;
            } catch (FileNotFoundException fnfe) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return playlist;
    }

    /** read the status from the shared preferences */

    static PlaylistStatus readStatus(ContextWrapper pContextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = pContextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCES_STATUS)) {
                // Turns the stored name back into the enum; when the key is missing the status
                // stays UNKNOWN.
                status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /** set the current playlist */

    static void setCurrentPlaylist(Playlist pPlaylist) {

        currentPlaylist = pPlaylist;
    }

    /** save the playlist */

    private void savePlaylist(Playlist pPlaylist, String pFileName) {

        // A null playlist, a null name or an empty name skips the save and falls through to
        // ERROR_SAVING.
        if (pPlaylist != null && pFileName != null && !pFileName.equals("")) {

            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(pPlaylist);

            if (playlistStore == null) {
                return;
            }

            try {

                playlistStore.save(this, pFileName);

                setStatus(PlaylistStatus.SAVED);

                // The return after this broadcast is what keeps a successful save away from the
                // error path below.
                broadcastPlaylistSaved(pFileName);

                return;

            } catch (IOException ioe) {

                ioe.printStackTrace();
            }

        }

        // Reached for invalid arguments or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pFileName, null);

    }

    /** broadcast a successful save playlist operation */

    private void broadcastPlaylistSaved(String pFileName) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, pFileName);

        broadcaster.sendBroadcast(intent);
    }

    /** broadcast error */

    private void broadcastError(String pFileName, String pPlaylistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the status field, so callers call setStatus before broadcasting an error.
        intent.putExtra(EXTRA_STATUS, status.name());

        if(pFileName != null) {
            intent.putExtra(EXTRA_FILENAME, pFileName);
        }

        if(pPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
        }

        broadcaster.sendBroadcast(intent);

    }

    /** store the status */

    private void setStatus(PlaylistStatus pStatus) {

        // The field is set first and then persisted, so broadcasts and static readers report the
        // same value.
        status = pStatus;
        storeStatus(PREFERENCES_STATUS, status);
    }

    /** store app status in preferences */

    private void storeStatus(String pKey, PlaylistStatus pStatus) {

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(pKey, pStatus.name());
                // commit writes synchronously, so the status is on disk before the worker goes on
                // to its next step.
                editor.commit();
            }
        }
    }

    /** check if saving or expanding */

    static boolean isSavingOrExpanding(ContextWrapper pContextWrapper) {

        // These static checks read the persisted status, so they work from any component without a
        // reference to the running service.
        PlaylistStatus status = readStatus(pContextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    /** check if loading or expanding */

    static boolean isLoadingOrExpanding(ContextWrapper pContextWrapper) {

        PlaylistStatus status = readStatus(pContextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    /** check if expanding */

    static boolean isExpanding(ContextWrapper pContextWrapper) {

        PlaylistStatus status = readStatus(pContextWrapper);

        return status == PlaylistStatus.EXPANDING;

    }

    /** get the current playlist */

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader's store mode is left alone, so destroying the service does not
        // mark an in-progress save as cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(playlistStore != null) {
                if ((playlistStore.isStarted()) || (playlistStore.isInProgress())) {
                    playlistStore.storeMode = Playlist.PlaylistLoader.PlaylistStoreMode.CANCELLED;
                }
            }
        }

        // An expander that has started or is running is cancelled regardless of status.
        if(playlistExpander != null) {
            if((playlistExpander.isStarted()) || (playlistExpander.isInProgress())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {

        if (pIntent != null) {

            final String action = pIntent.getAction(); /* intent action */

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the filename is checked, so observers see a load is
                // under way even if it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename fails straight away with ERROR_LOADING and an error
                // broadcast.
                if (filename == null || filename.equals("")) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    // load the playlist from file

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load returns, so a cancel that came
                    // mid-load yields CANCELLED_LOADING instead of a loaded or not-loaded
                    // broadcast.
                    if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {

                        // broadcast playlist load

                        if (playlist != null) {

                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is set before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;

                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(intent);

                        }

                    } else {

                        // Reached when loadPlaylist returned null, with status STALE, NOT_FOUND or
                        // ERROR_LOADING carried in the broadcast.
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(intent);
                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field for the rest of the expand branch.
                Playlist currentPlaylist = Audio607862_PlaylistManager.getCurrentPlaylist();
                Playlist playlist = null;

                if(currentPlaylist != null) {

                    String currentPlaylistId = currentPlaylist.id;

                    // A missing id is read as 0 and then passed to getStringArray as is.
                    int filesResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = pIntent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string turns saving off here; a null filename still lets the
                    // flag be true, and savePlaylist then stores ERROR_SAVING.
                    boolean savedAfterExpanding = (!"".equals(filename)) && pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received earlier stops the expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if ((currentPlaylist != null)) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // The expander starts from the current playlist's id and name, and the
                            // metadata fields below are copied across so the built playlist keeps
                            // them.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (playlistExpander != null) {

                                // Each of the four resource arrays is read from the id given in
                                // the intent extras.
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.artwork = currentPlaylist.artwork;
                                playlistExpander.ownerName = currentPlaylist.ownerName;

                                // expand takes the four arrays and build produces the new
                                // Playlist; the check below drops the result if a cancel arrived
                                // during this call.
                                playlist = playlistExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();

                            }

                        }

                    }

                    // A cancel may arrive while expand is running. In that case the built
                    // playlist is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is handed the playlist that was current before expansion,
                        // since the static field is only replaced below.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        // broadcast playlist expanded

                        if (playlist != null) {

                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist before the broadcast, so receivers read
                            // the expanded one.
                            Audio607862_PlaylistManager.setCurrentPlaylist(playlist);

                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(intent);

                        }

                        // save expanded playlist

                        if (savedAfterExpanding) {
                            // Runs after the expanded broadcast, moving the status on to SAVING
                            // and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }

                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saving uses whatever playlist is current, so a save right after an expand writes
                // the expanded playlist.
                setStatus(PlaylistStatus.SAVING);

                String filename = pIntent.getStringExtra(EXTRA_FILENAME);

                Playlist currentPlaylist = Audio607862_PlaylistManager.getCurrentPlaylist();

                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // cancelling is handled in onStartCommand

            }

        }

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while earlier work is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {

        if (pIntent != null) {

            final String action = pIntent.getAction(); /* intent action */

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if(playlistStore != null) {
                    // Marking the loader cancelled is what makes isCancelled true for the check
                    // after loadPlaylist returns.
                    playlistStore.storeMode = Playlist.PlaylistLoader.PlaylistStoreMode.CANCELLED;
                }

                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop once the cancel has been signalled to the active loader
                // and expander.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; onHandleIntent later matches it and
        // does nothing.
        return super.onStartCommand(pIntent, pFlags, pStartId);
    }

}
