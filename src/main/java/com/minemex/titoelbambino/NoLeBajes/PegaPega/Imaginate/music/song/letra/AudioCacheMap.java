/*
 * Keeps per-URL download records (file name, state, downloaded flag, size) in an access-ordered
 * LinkedHashMap guarded by the object's monitor, and turns them to and from a JSON array file.
 * Callers change an item through the key setters, which create it on first use, and read it
 * through getters that return single fields or an item. Eviction happens inside put:
 * removeEldestEntry starts an asynchronous DeleteFilesTask for the evicted item's file, and
 * deleteListener is told when that finishes. init must run before any path is built from the
 * directory.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URL. It holds at most its capacity of items: adding
 * one more evicts the least recently used item and deletes its file, which the delete listener is
 * told of. The cached files of every map live in one directory under the app's files folder.
 */
public class AudioCacheMap {
	public interface OnDeleteListener {
		void onDeleted(String key, String cachePath, boolean result);
	}

	/** A map that holds nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Static, so every map, whatever its cache file, resolves file names against the same folder.
	 */
	private static File directory;
	static void init(Context context) {
		directory = new File(context.getFilesDir(), "audio_cache");
	}

	/**
	 * Both listeners are read once into a local before use, so a listener cleared by another
	 * thread between the check and the call is never dereferenced as null.
	 */
	public OnDeleteListener deleteListener;
	public PendingDownload.ItemStateListener statusListener;
	/**
	 * Zero, as in EMPTY, evicts every item as soon as it is put, so such a map never keeps one and
	 * its setters change only a throwaway item.
	 */
	private final int capacity;
	/**
	 * The third constructor argument orders entries by access: get and put move an entry to the
	 * end, so the head is the least recently used; containsKey does not count as a use.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Example: with capacity 2 holding a then b, obtain("c") puts c, size becomes 3, and
			// a, the eldest, is removed with its file queued for deletion; if a had been read
			// after b, b would go instead.
			if (size() > capacity) {
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
			return false;
		}
	};

	public AudioCacheMap(int capacity, OnDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	private void deleteFile(final String key, CacheItem item) {
		final String path = pathOf(item.fileName);
		// An item without a file name, or whose file is already gone, is dropped with no delete
		// task and no listener call.
		if (path.length() > 0 && new File(path).exists()) {
			new DeleteFilesTask(new DeleteFilesTask.Callback() {
				@Override
				public final void onResult(boolean result) {
					OnDeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleted(key, path, result);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * Called only while this map's monitor is held; its put can evict another item.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private String pathOf(String fileName) {
		return (fileName != null && fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
	}

	/**
	 * The status listener hears of the change only when the state really changes.
	 */
	public synchronized void setItemState(String key, CacheItem.Status status) {
		CacheItem item = obtain(key);
		if (item.state != status) {
			item.state = status;
			PendingDownload.ItemStateListener listener = statusListener;
			if (listener != null) {
				listener.setItemState(key, status);
			}
		}
	}
	public synchronized void setItemSize(String key, int size) {
		obtain(key).size = size;
	}
	public synchronized void setItemSizeAndState(String key, int size, CacheItem.Status status) {
		obtain(key).size = size;
		setItemState(key, status);
	}
	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
	}
	public synchronized void setFileName(String key, String fileName) {
		obtain(key).fileName = fileName;
	}

	/**
	 * Returns a copy of the item, or an empty item for an unknown key.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? new CacheItem(item) : CacheItem.empty();
	}
	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}
	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}
	public synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.state : CacheItem.Status.NONE;
	}
	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.fileName : "";
	}
	/**
	 * The path of the item's file, or "" while it has none. A key that names no item is taken as a
	 * file name in the cache directory, since the screens pass an item's file name.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return pathOf((item != null) ? item.fileName : key);
	}
	public String getDirectory() {
		return (directory != null) ? directory.getPath() : "";
	}

	/**
	 * The same URL always gets the same name: the hash of the URL and the last segment of its
	 * path, for example "1a2b3c4d_song.mp3".
	 */
	public String createFileName(String url) {
		String name = url;
		int end = name.indexOf('?');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		end = name.indexOf('#');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(url.hashCode()) + "_" + name;
	}

	/**
	 * Lays the other map's items over this one: for a key in both, what the other item has set (a
	 * file name with its downloaded flag, a state other than NONE, a size) replaces this item's.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		// Copying under the other map's lock and merging under this one means the two monitors are
		// never held together, so two maps merging into each other can't deadlock.
		synchronized (other) {
			otherItems = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				CacheItem theirs = entry.getValue();
				CacheItem mine = obtain(entry.getKey());
				if (theirs.fileName.length() > 0) {
					mine.fileName = theirs.fileName;
					mine.downloaded = theirs.downloaded;
				}
				// Merged states bypass setItemState, so statusListener is not told of them.
				if (theirs.state != CacheItem.Status.NONE) {
					mine.state = theirs.state;
				}
				if (theirs.size != 0) {
					mine.size = theirs.size;
				}
			}
		}
	}

	/**
	 * Writes the items, least recently used first, as a JSON array to the named private file.
	 */
	void save(Context context, String filename) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		// Only building the JSON holds the lock; the file is written after it is released. The
		// array runs from least to most recently used, and load's puts in that order restore the
		// same order.
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject object = new JSONObject();
				object.put("key", entry.getKey());
				object.put("fileName", item.fileName);
				object.put("state", item.state.name());
				object.put("downloaded", item.downloaded);
				object.put("size", item.size);
				array.put(object);
			}
		}
		// MODE_PRIVATE replaces any earlier content of the file.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a map written by save. A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
		JSONArray array = new JSONArray(Playlist.PlaylistLoader.readText(context.openFileInput(filename)));
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		for (int i = 0; i < array.length(); ++i) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.fileName = object.optString("fileName", "");
			// An unknown state name makes valueOf throw IllegalArgumentException; a missing "key"
			// makes getString below throw JSONException.
			item.state = CacheItem.Status.valueOf(object.optString("state", CacheItem.Status.NONE.name()));
			item.downloaded = object.optBoolean("downloaded", false);
			item.size = object.optInt("size", 0);
			// These puts go through removeEldestEntry as well, so a file with more items than the
			// default capacity keeps only its last ones and queues the files of the others for
			// deletion.
			map.items.put(object.getString("key"), item);
		}
		return map;
	}
}
