/*
 * Keeps one screen's track list with a current track, a repeat rule and an optional random play
 * order, and builds and stores such lists. PlaylistExpander turns parallel string arrays (files,
 * titles, descriptions, types) into tracks, fetching remote M3U or PLS lists over HTTP, and
 * build() passes them with the chosen modes to a new Playlist. moveToNext and moveToPrevious walk
 * playOrder(), which is either the list order or a shuffle order made lazily by shuffle().
 * PlaylistLoader writes a Playlist to a private JSON file and reads it back; another thread can
 * cancel it through its volatile storeMode.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen with the current track, the shuffle order and the repeat mode. The id
 * is the playlist key ("Audio606984/playlist_0"); its part before the "/" is the asset folder.
 * The track list never changes after the playlist is built.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * AUTOMATIC: every "playlist" entry of the track arrays is fetched and replaced by its tracks.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track played to its end.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    /**
     * Shared by all playlists; only shuffle() draws from it.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String folder;
    public String ownerName;
    public String description;
    public String category;
    public String author;
    public String artwork;
    /**
     * Read by playOrder() on every move, so a switch to SHUFFLE takes effect at the next move,
     * which shuffles then if no order exists yet.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Never modified after construction, so indices stay valid for the playlist's life;
     * shuffleOrder and currentIndex are indices into this list.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1 in play order; null until shuffle() first runs.
     */
    private int[] shuffleOrder;
    private int currentIndex = -1;

    public Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folderOf(id);
        // A copy, so later changes to the caller's list, such as further expansion into the
        // expander's tracks, don't reach this playlist.
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * Example: "Audio606984/playlist_0" gives "Audio606984"; an id without a slash, or a null id,
     * gives an empty folder.
     */
    private static String folderOf(String key) {
        if (key == null) {
            return "";
        }
        int slash = key.indexOf('/');
        return (slash >= 0) ? key.substring(0, slash) : "";
    }

    /**
     * True when a track type is "playlist", so the tracks must be fetched before playing.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only positions present in both arrays are checked. Types are trimmed and compared
        // ignoring case, the same test expand() applies.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlaylistExpander.TYPE_PLAYLIST.equalsIgnoreCase(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists hold no shared state between instances, so there is nothing to check.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index leaves no track current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps a query for -1 from matching when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Compares with isSameTrack rather than by reference and returns the first match.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        // Exact, case-sensitive match; a null url returns -1 without scanning.
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                if (url.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns true when a track is current after the move, false when there is no next track (an
     * empty list, or the end of the order without ALL_TRACKS; the last track then stays current).
     */
    public boolean moveToNext(AdvanceMode mode) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // Only a track that played to its end repeats itself; a manual next moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        // With no current track the position is -1, so position + 1 is 0 and the first track of
        // the order becomes current. Example: order [2,0,1] with current 0 at position 1 moves to
        // 1; current 1 at position 2 is the end of the order.
        int position = positionInOrder(order, currentIndex);
        if (position + 1 < size) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps to the start of the same order; under SHUFFLE the permutation is kept, not
            // redrawn.
            currentIndex = order[0];
            return true;
        }
        // currentIndex is left unchanged here.
        return false;
    }

    /**
     * Returns false only for an empty list. At the first track of the order the first track stays
     * current, unless ALL_TRACKS wraps to the last.
     */
    public boolean moveToPrevious() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        int[] order = playOrder();
        // Example with order [2,0,1]: current 0 at position 1 moves to 2; current 2 at position 0
        // with ALL_TRACKS moves to 1. No current track gives -1 and lands on order[0] in the last
        // branch.
        int position = positionInOrder(order, currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[size - 1];
        } else {
            currentIndex = order[0];
        }
        return true;
    }

    /**
     * Makes a new random order. The current track, if any, comes first so that every other track
     * follows it.
     */
    public void shuffle() {
        int size = items.size();
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        // Fisher–Yates: each position from the end swaps with a random position at or before it,
        // giving every permutation the same chance.
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            // Swaps the current track to the front. Example: order [2,0,1] with current 1 at
            // position 2 becomes [1,0,2].
            int position = positionInOrder(order, currentIndex);
            order[position] = order[0];
            order[0] = currentIndex;
        }
        shuffleOrder = order;
    }

    public boolean hasSameShuffle(Playlist other) {
        // Arrays.equals is true when both orders are null, so two playlists that were never
        // shuffled count as having the same shuffle.
        return other != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /**
     * Same id and the same tracks in the same places; false for null.
     */
    public boolean matches(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Null-safe id comparison; two null ids match. Name, modes, current track and other
        // metadata are not compared.
        if ((id == null) ? (other.id != null) : !id.equals(other.id)) {
            return false;
        }
        if (items.size() != other.items.size()) {
            return false;
        }
        // Position by position, so the same tracks in another order don't match.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for this very object.
     */
    public boolean refersTo(Object object) {
        return this == object;
    }

    /**
     * The shuffle order while shuffled, otherwise the list order.
     */
    private int[] playOrder() {
        int size = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The length check protects against an order made for a different size; otherwise this
            // only shuffles the first time SHUFFLE is in effect.
            if (shuffleOrder == null || shuffleOrder.length != size) {
                shuffle();
            }
            return shuffleOrder;
        }
        // SEQUENTIAL builds a fresh identity order on every call.
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Linear search; -1 when the index is absent, which is how callers see that no track is
     * current.
     */
    private static int positionInOrder(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from a screen's track arrays. "playlist" entries are fetched over HTTP
     * (so expand runs on a worker thread when there are any) and replaced by their M3U or PLS
     * entries as remote tracks; an entry that can't be fetched is left out.
     */
    public static class PlaylistExpander {
        /**
         * Matched after trimming and ignoring case by both expand() and isExpandable().
         */
        static final String TYPE_PLAYLIST = "playlist";

        /**
         * Used as both the connect timeout and the read timeout, so each stage of a fetch waits up
         * to 15 seconds.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        private enum Progress {
            /**
             * STARTED while plain entries are read, IN_PROGRESS during a fetch, DONE after the
             * loop; volatile so another thread can poll isStarted() and isInProgress().
             */
            IDLE, STARTED, IN_PROGRESS, DONE
        }

        public String key;
        public String name;
        public String description;
        public String category;
        public String author;
        public String artwork;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile Progress progress = Progress.IDLE;
        private volatile boolean cancelled;
        /**
         * Holds the fetch in flight so that cancel(), called from another thread, can disconnect
         * it.
         */
        private volatile HttpURLConnection connection;

        /**
         * The playlist is named after the screen's title.
         */
        public PlaylistExpander(Context context) {
            // A non-Activity context leaves name null. The key stays null too, so the built
            // playlist has an empty folder.
            if (context instanceof Activity) {
                CharSequence title = ((Activity) context).getTitle();
                if (title != null) {
                    name = title.toString();
                }
            }
        }

        public PlaylistExpander(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            progress = Progress.STARTED;
            // The cancel flag is checked before each entry; tracks added before a cancel remain,
            // and build() still works.
            for (int i = 0; i < files.length && !cancelled; i++) {
                String file = files[i];
                String title = entry(titles, i);
                String trackDescription = entry(descriptions, i);
                String type = entry(types, i);
                // entry() never returns null, so trim() is safe; when types is shorter than files
                // the extra entries get "" as their type and become plain tracks.
                if (TYPE_PLAYLIST.equalsIgnoreCase(type.trim())) {
                    progress = Progress.IN_PROGRESS;
                    List<AudioItem> entries = fetchPlaylist(file, trackDescription);
                    // A cancel during the fetch drops all of its entries, even ones already read.
                    if (!cancelled) {
                        tracks.addAll(entries);
                    }
                    // Back to STARTED, so isInProgress() is true only while a fetch runs.
                    progress = Progress.STARTED;
                } else {
                    tracks.add(new AudioItem(file, title, trackDescription,
                            AudioItem.Source.fromToken(type, file)));
                }
            }
            // Also reached after a cancel; callers tell the two cases apart with isCancelled().
            progress = Progress.DONE;
            return this;
        }

        public Playlist build() {
            // Each build copies the current tracks; a later expand() appends to tracks and changes
            // only later builds.
            Playlist playlist = new Playlist(key, name, tracks);
            playlist.ownerName = ownerName;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffled with no current track yet, so the whole order is random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Stops the expansion; a fetch in flight is disconnected.
         */
        public void cancel() {
            // Set before disconnecting, so when the disconnect makes the fetch's read fail,
            // expand() sees the flag and drops the result.
            cancelled = true;
            // Read once into a local so that fetchPlaylist clearing the field meanwhile can't
            // cause a null dereference between the check and the call.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Expanding, and reading the track arrays.
         */
        public boolean isStarted() {
            return progress == Progress.STARTED;
        }

        /**
         * Expanding, and waiting for a remote playlist.
         */
        public boolean isInProgress() {
            return progress == Progress.IN_PROGRESS;
        }

        private static String entry(String[] values, int index) {
            // A null array, a short array or a null slot all read as "".
            return (values != null && index < values.length && values[index] != null)
                    ? values[index] : "";
        }

        private List<AudioItem> fetchPlaylist(String url, String trackDescription) {
            List<AudioItem> entries = new ArrayList<AudioItem>();
            HttpURLConnection urlConnection = null;
            try {
                URL base = new URL(url);
                urlConnection = (HttpURLConnection) base.openConnection();
                // Published before the blocking getResponseCode() call so that cancel() can also
                // break off the connect.
                connection = urlConnection;
                urlConnection.setConnectTimeout(TIMEOUT_MILLISECS);
                urlConnection.setReadTimeout(TIMEOUT_MILLISECS);
                // A cancel between opening and here skips the request; any status other than 200
                // yields no entries.
                if (cancelled || urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return entries;
                }
                List<String> lines = readLines(urlConnection.getInputStream());
                // Only a first line of "[playlist]", in any case, selects PLS; everything else is
                // parsed as M3U.
                if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                    addPlsEntries(base, lines, trackDescription, entries);
                } else {
                    addM3uEntries(base, lines, trackDescription, entries);
                }
            } catch (IOException e) {
                e.printStackTrace();
                entries.clear();
            } finally {
                // Cleared before disconnecting so cancel() no longer reaches a finished
                // connection.
                connection = null;
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return entries;
        }

        /**
         * The trimmed, non-empty lines, without a leading byte order mark.
         */
        private List<String> readLines(InputStream in) throws IOException {
            List<String> lines = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                // A cancel stops reading at the next line; expand() then discards what was read.
                while (!cancelled && (line = reader.readLine()) != null) {
                    // Removes U+FEFF wherever it occurs in the line, not only at the start.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
            } finally {
                reader.close();
            }
            return lines;
        }

        /**
         * "#EXTINF:seconds,title" names the entry on the next line; other "#" lines are skipped.
         */
        private static void addM3uEntries(URL base, List<String> lines, String trackDescription,
                List<AudioItem> entries) throws IOException {
            String title = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    // Example: "#EXTINF:215,Artist - Song" titles the next URL line "Artist -
                    // Song"; with no comma the title is null. The title is reset after that URL
                    // line.
                    int comma = line.indexOf(',');
                    title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    entries.add(remoteTrack(new URL(base, line).toString(), title,
                            trackDescription));
                    title = null;
                }
            }
        }

        /**
         * "FileN=url" and "TitleN=title" lines, in the order of N.
         */
        private static void addPlsEntries(URL base, List<String> lines, String trackDescription,
                List<AudioItem> entries) throws IOException {
            // TreeMaps keyed by the number keep numeric order, so File10 comes after File2 rather
            // than after File1; a repeated number keeps its last value.
            Map<Integer, String> files = new TreeMap<Integer, String>();
            Map<Integer, String> titles = new TreeMap<Integer, String>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Lowercased so that File1, file1 and FILE1 all match.
                String name = line.substring(0, equals).trim().toLowerCase();
                String value = line.substring(equals + 1).trim();
                try {
                    if (name.startsWith("file")) {
                        // substring(4) leaves the number. "NumberOfEntries" starts with neither
                        // prefix, and keys such as "file" or "filex" throw NumberFormatException
                        // and are skipped.
                        files.put(Integer.valueOf(name.substring(4)), value);
                    } else if (name.startsWith("title")) {
                        titles.put(Integer.valueOf(name.substring(5)), value);
                    }
                } catch (NumberFormatException e) {
                    // not an entry line
                }
            }
            // A TitleN without a FileN is ignored; a FileN without a TitleN gets its name from
            // remoteTrack.
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                entries.add(remoteTrack(new URL(base, file.getValue()).toString(),
                        titles.get(file.getKey()), trackDescription));
            }
        }

        /**
         * Without a title the entry is named after its file.
         */
        private static AudioItem remoteTrack(String url, String title, String trackDescription) {
            if (title == null || title.length() == 0) {
                title = url.substring(url.lastIndexOf('/') + 1);
            }
            return new AudioItem(url, title, trackDescription, AudioItem.Source.REMOTE);
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files. Setting
     * storeMode to CANCELLED stops a load or save that has not finished.
     */
    public static class PlaylistLoader {

        public enum PlaylistStoreMode {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * volatile so a CANCELLED set by another thread is seen between the steps of load and
         * save.
         */
        public volatile PlaylistStoreMode storeMode = PlaylistStoreMode.IDLE;

        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * Null after the no-argument constructor until a load succeeds; a failed load keeps the
         * previous value.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it can't be
         * read or holds no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader that is already cancelled returns without reading and without throwing.
            if (isCancelled()) {
                return;
            }
            storeMode = PlaylistStoreMode.LOADING;
            try {
                String text = readText(context.openFileInput(filename));
                // A cancel during the read returns silently; storeMode stays CANCELLED and
                // playlist is unchanged.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                // getLong throws JSONException when timestamp is missing, so such a file fails
                // just like unparseable text.
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a failure never leaves a
                // half-read playlist.
                playlist = loaded;
                finish(PlaylistStoreMode.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(PlaylistStoreMode.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                finish(PlaylistStoreMode.FAILED);
                throw e;
            }
        }

        /**
         * The playlist last loaded (or given to the constructor).
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the save time. A cancelled save writes nothing and throws
         * InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            }
            storeMode = PlaylistStoreMode.SAVING;
            try {
                long now = System.currentTimeMillis();
                // The JSON is built in memory before the file is opened, so a failure here leaves
                // any existing file untouched.
                byte[] bytes = toJson(playlist, now).toString().getBytes("UTF-8");
                // The last cancel check: once the file is open, a cancel no longer stops the
                // write.
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                }
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // Changed only after a successful write.
                timestamp = now;
                finish(PlaylistStoreMode.SAVED);
            } catch (JSONException e) {
                finish(PlaylistStoreMode.FAILED);
                throw new IOException("Could not write playlist file " + filename, e);
            } catch (IOException e) {
                // This also catches the InterruptedIOException thrown above for a cancel;
                // finish(FAILED) keeps CANCELLED, so storeMode ends as CANCELLED.
                finish(PlaylistStoreMode.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return storeMode == PlaylistStoreMode.CANCELLED;
        }

        public boolean isFailed() {
            return storeMode == PlaylistStoreMode.FAILED;
        }

        /**
         * Loading.
         */
        public boolean isStarted() {
            return storeMode == PlaylistStoreMode.LOADING;
        }

        /**
         * Saving.
         */
        public boolean isInProgress() {
            return storeMode == PlaylistStoreMode.SAVING;
        }

        /**
         * A cancel that came meanwhile stands.
         */
        private void finish(PlaylistStoreMode mode) {
            // load and save refuse to start while CANCELLED, so only a caller assigning storeMode
            // can leave that state.
            if (storeMode != PlaylistStoreMode.CANCELLED) {
                storeMode = mode;
            }
        }

        /**
         * The whole stream as UTF-8 text; the stream is closed.
         */
        static String readText(InputStream in) throws IOException {
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            return text.toString();
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // org.json's put drops a key whose value is null, so unset fields don't appear in the
            // file at all.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("ownerName", playlist.ownerName);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            // Enums are stored by name() and read back with valueOf, so renaming a constant makes
            // older files unreadable.
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray tracks = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("source", item.source.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            // The tracks array is required; a file without it fails to load.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "url"), string(track, "title"),
                        string(track, "description"),
                        AudioItem.Source.valueOf(track.getString("source")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(string(json, "id"), string(json, "name"), items);
            // Falls back to the folder derived from the id when the file has none.
            playlist.folder = json.optString("folder", playlist.folder);
            playlist.ownerName = string(json, "ownerName");
            playlist.description = string(json, "description");
            playlist.category = string(json, "category");
            playlist.author = string(json, "author");
            playlist.artwork = string(json, "artwork");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return playlist;
        }

        /**
         * A key the file doesn't hold (a null value was never written) reads as null.
         */
        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
