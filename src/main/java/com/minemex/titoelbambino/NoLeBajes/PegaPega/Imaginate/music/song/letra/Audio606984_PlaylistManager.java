/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers queue intents whose actions are built
 * from getActionPrefix. onHandleIntent sends LOAD to loadPlaylist, SAVE and post-expansion saves
 * to savePlaylist, and EXPAND to a Playlist.PlaylistExpander fed from string-array resources. The
 * resulting playlist lives in the static currentPlaylist. Each status change is kept in a volatile
 * field and also committed to SharedPreferences, so the static readStatus helpers can check
 * progress without a service instance. A CANCEL intent takes effect in onStartCommand: it flags
 * the running loader or expander and stops the service.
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
 * Intents are handled one after another on a single worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields let those two threads see each other's
 * writes.
 */
public class Audio606984_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status given to setStatus; broadcasts read their STATUS extra
     * from here.
     */
    private volatile PlaylistStatus status;

    private LocalBroadcastManager broadcastManager;

    /**
     * Reused for both loading and saving; the latest loadPlaylist or savePlaylist call replaces
     * it, and cancellation marks whichever one is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND branches; nothing in this class
     * clears it again.
     */
    private volatile boolean cancelRequested;

    /**
     * Reads the same preferences file and "STATUS" key that saveStatus writes; returns UNKNOWN
     * when the file has no status yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusInStore = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;
        sharedPreferences = contextWrapper.getSharedPreferences(
                "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra" +
                        ".Audio606984.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The contains check keeps UNKNOWN when no status has ever been stored.
            if (sharedPreferences.contains("STATUS")) {
                String statusName = sharedPreferences.getString("STATUS",
                        statusInStore.name());
                statusInStore = PlaylistStatus.valueOf(statusName);
            }
        }
        return statusInStore;
    }

    /**
     * Ends with a dot, so actions and broadcasts read as prefix + "action.LOAD", prefix +
     * "broadcast.ERROR" and so on.
     */
    public static String getActionPrefix() {
        return "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra" +
                ".Audio606984.PlaylistManager.";
    }

    /**
     * Like the two checks below, this reads the persisted status on each call, so it reflects the
     * latest committed setStatus even from another component.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null until a load or expansion has succeeded, unless a caller has set it directly.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The max age extra is 0, so a load started from this intent never ends as STALE, however old
     * the saved file is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD" ,
                null, context, Audio606984_PlaylistManager.class);
        intent.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra" +
                ".PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra" +
                ".PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The name passed to IntentService names its worker thread; UNKNOWN here is held only in
     * memory and is not written to the preferences.
     */
    public Audio606984_PlaylistManager() {
        super("Audio606984_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast; every send in this class goes through this local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is under way is not marked cancelled, so it can finish writing; a load that
        // is under way gets its store mode set to CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isStarted() || playlistLoader.isInProgress())) {
                playlistLoader.storeMode = Playlist.PlaylistLoader.PlaylistStoreMode.CANCELLED;
            }
        }
        // An expansion is always cancelled on destroy, whatever the current status is.
        if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isInProgress())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; each branch first sets an in-progress status, then ends by
     * setting a final status and, in most cases, sending a broadcast. A CANCEL intent also reaches
     * this method but does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song" +
                                ".letra.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age defaults to one day.
                final long maxAge = intent.getLongExtra(
                        "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song" +
                                ".letra.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        AlarmManager.INTERVAL_DAY);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The result is broadcast only if no cancel was requested and neither worker
                    // reports itself cancelled; otherwise the outcome is CANCELLED_LOADING.
                    if (!cancelRequested && ((playlistLoader == null)
                            || !playlistLoader.isCancelled())
                            && ((playlistExpander == null)
                            || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(
                                        getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                intentBroadcast.putExtra(
                                        "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate" +
                                                ".music.song.letra" +
                                                ".PlaylistManager.extra.FILENAME", filename);
                                intentBroadcast.putExtra(
                                        "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate" +
                                                ".music.song" +
                                                ".letra" +
                                                ".PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(
                                        intentBroadcast);
                            }
                            return;
                        } else {
                            // A null result without cancellation means loadPlaylist left STALE,
                            // NOT_FOUND or ERROR_LOADING in status; that name travels in the
                            // STATUS extra so receivers can tell the cases apart.
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra(
                                    "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music" +
                                            ".song.letra" +
                                            ".PlaylistManager.extra.STATUS", status.name());
                            intentBroadcast.putExtra(
                                    "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music" +
                                            ".song.letra" +
                                            ".PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(
                                    intentBroadcast);
                            return;
                        }
                    } else {
                        // setStatus has to come before broadcastError, which copies the current
                        // status into the broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent runs; if none has been
                // loaded, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(
                        "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song" +
                                ".letra.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist; without one the branch ends in
                // ERROR_EXPANDING with no filename or id.
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    Playlist currentExpandedPlaylist = null;
                    String currentPlaylistId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(
                            "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song" +
                                    ".letra.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song" +
                                    ".letra.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song" +
                                    ".letra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song" +
                                    ".letra.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song" +
                                    ".letra.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A missing filename still passes this test, because null is not equal to "";
                    // savePlaylist then rejects it and reports ERROR_SAVING after the expansion
                    // succeeds.
                    if (!"".equals(filename) && intent.getBooleanExtra(
                            "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song" +
                                    ".letra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    // A cancel that arrives before expansion starts ends the request here,
                    // carrying the old playlist id.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the old id and name and is stored in the field so
                            // that CANCEL or onDestroy can reach it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);

                                String[] titlesOverrides = resources.getStringArray(titlesResId);

                                String[] descriptionsOverrides =
                                        resources.getStringArray(descriptionsResId);

                                String[] trackTypeOverrides =
                                        resources.getStringArray(trackTypesResId);
                                // Metadata not supplied by the resource arrays is copied from the
                                // old playlist, so the expanded playlist keeps its description,
                                // category, author, artwork and owner.
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.category = oldPlaylist.category;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.artwork = oldPlaylist.artwork;
                                playlistExpander.ownerName = oldPlaylist.ownerName;
                                // The four arrays are passed in this order: file entries first,
                                // then title, description and track-type overrides.
                                currentExpandedPlaylist = playlistExpander.expand(files,
                                        titlesOverrides,
                                        descriptionsOverrides,
                                        trackTypeOverrides).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is thrown away and reported as CANCELLED_EXPANDING.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (currentExpandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The status is EXPANDED before this call, and it receives the old
                        // playlist while currentPlaylist still holds it.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (currentExpandedPlaylist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, for the same reason as in the load branch.
                            currentPlaylist = currentExpandedPlaylist;
                            intentBroadcast.putExtra(
                                    "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music" +
                                            ".song" +
                                            ".letra" +
                                            ".PlaylistManager.extra.PLAYLIST_ID",
                                    currentExpandedPlaylist.id);
                            broadcastManager.sendBroadcast(
                                    intentBroadcast);
                        }
                        // The save runs on the same worker thread, so status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(currentExpandedPlaylist, filename);
                        }
                    } else {
                        // Reached when resources are null or expand produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect even while another intent is being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Marks the loader with a store mode rather than a cancel call, matching what
                // onDestroy does for loads.
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.storeMode =
                            Playlist.PlaylistLoader.PlaylistStoreMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        // The intent is still queued, so CANCEL also reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the stored copy loaded, was not cancelled and is fresh
     * enough; every other outcome returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load starts, so a concurrent CANCEL can mark this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startTimestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.isFailed()) {
                    // Age is measured from when loading began. For example, with maxAge at one day
                    // (86,400,000 ms) and a file saved two days earlier, elapsed is 172,800,000,
                    // which is larger, so the result is STALE and null is returned; a negative
                    // value means the saved time lies in the future and is also treated as STALE.
                    long elapsedTimeSinceSave = startTimestamp - playlistLoader.timestamp;
                    // a non-positive max age disables the staleness check
                    if ((maxAge > 0)
                            && ((elapsedTimeSinceSave < 0)
                            || ((elapsedTimeSinceSave > maxAge)))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh load is converted into a Playlist and passed to
                        // AudioService; a stale one is never built.
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path ends with one broadcast: PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING
     * when the playlist or filename is missing or save throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null)
                && !"".equals(filename)) {
            // Needed for the save that follows an expansion, where status was EXPANDED; on the
            // SAVE action it repeats the value already set.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so from here a CANCEL or onDestroy deals with this
            // save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this,
                            filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The flag sends both the rejected-input case and the IOException case to the same error
        // report.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change is persisted at once, so the static readers never lag behind the service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra" +
                ".PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same preferences file name as readStatus; any other name would leave the static
     * readers seeing UNKNOWN.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences;
        sharedPreferences = getSharedPreferences(
                "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra" +
                        ".Audio606984.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step, for example a broadcast, happens.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers have to treat both
     * extras as optional; callers pass one or neither, never both.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field rather than taking a parameter, which is why callers set the status
        // first.
        intent.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra" +
                ".PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra" +
                    ".PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra" +
                    ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
