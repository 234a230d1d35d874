/*
 * Keeps an in-memory map of audio items keyed by URL and starts separate services to download
 * files and to load, save and update those maps, then turns their local broadcasts back into map
 * changes and broadcasts of its own. Maps sit in a static registry by file name so the helper
 * services can find them, while the service works on one current map named by currentKey. Each
 * download that passes the pending check raises a foreground notification and a counter, and each
 * receiver path that ends a download lowers the counter; at zero the service saves a changed map
 * and leaves the foreground state. Saves and loads are tracked by savingFileName and
 * loadingFileName, and a key waiting in pendingKey is loaded once the running save reports back.
 * onCreate must run before the other methods, since it sets up the broadcast manager, the
 * notification channel and the receivers they rely on.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementing PendingDownload lets a client holding the bound instance drive item state,
 * downloads and deletes directly, alongside the intent actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements PendingDownload {
	/*
	 * Static AudioCache map storage
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	/**
	 * Null or empty names are ignored, so such a map can never be found through getCache. A null
	 * map removes the entry rather than storing it, because a ConcurrentHashMap rejects null
	 * values with a NullPointerException.
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			// The registry starts out null and is only created by the first registration that has
			// a usable name.
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name, for an unknown name, or when nothing has been
	 * registered yet, so every caller has to check the result.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cacheMap = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			cacheMap = cacheMaps.get(filename);
		}
		return cacheMap;
	}
	/**
	 * Records a cache file name as known to be missing, under the key "notfound_" plus the name in
	 * this service's private preferences. apply writes in the background, so the flag is in memory
	 * at once but may not reach disk immediately.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putBoolean("notfound_"+filename, true);
					prefsEditor.apply();
				}
			}
		}
	}
	/**
	 * Reads the flag that markNotFound writes and returns false for a null or empty name, or for a
	 * name that was never marked. loadAndMerge uses it to skip files that earlier turned out to be
	 * absent.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean result = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				result = preferences.getBoolean("notfound_"+filename, false);
			}
		}
		return result;
	}

	/*
	 * Notification channel ID
	 */
	static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/********************************
	  Service initialization/cleanup
	 ********************************/

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind hands out a new ServiceBinder holding this instance, which is how clients
		// reach the public PendingDownload methods.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Set in onCreate and used for every broadcast this class sends or receives;
	 * LocalBroadcastManager keeps those broadcasts inside the app's own process.
	 */
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Each receiver is created and registered only while its field is null, so running this on an
	 * instance that already holds receivers does not register them twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Both helpers receive this service as their context here, before the download and delete
		// paths call NetworkUtils.isConnected.
		NetworkUtils.init(this);
		AudioCacheMap.init(this);
		// Setup notification manager
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The channel is low importance with no
		// lights, no vibration, no badge and hidden on the lock screen, so frequent progress
		// updates stay quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the notification channel
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Set up the initial cache map
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			// The field initializer has already built a map, so this only replaces a null map or
			// the shared EMPTY map.
			currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
		}
		// Item changes reach statusListener, which stamps lastChangeTime and rebroadcasts; saves
		// gated on hasChangedSinceSave depend on that stamp.
		currentCache.statusListener = statusListener;
		if (downloaderReceiver == null) {
			// Set up for broadcasts from the downloader service
			IntentFilter downloaderFilter = new IntentFilter("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.ERROR");
			// All five downloader actions end up in FileDownloaderReceiver, which tells them apart
			// by action string.
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			// Set up for broadcasts from the saver service
			IntentFilter saverFilter = new IntentFilter("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Resetting to empty means no save counts as in progress, so the first startSaver
				// call for any non-empty name goes ahead.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			// Set up for broadcasts from the loader service
			IntentFilter loaderFilter = new IntentFilter("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Same reset for loads: startLoader and the loader receiver compare against this
				// name.
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			// Set up for broadcasts from the updater service
			IntentFilter updaterFilter = new IntentFilter("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered first so no late broadcast can reach a map that is being
	 * released, then a save is started if anything changed. The SAVED reply to that save can no
	 * longer reach this instance.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// saveIfModified reads currentCache and currentKey, so it has to run before currentCache
		// is set to null below.
		saveIfModified();
		if (currentCache != null) {
			// The map can stay reachable through the static registry after the service ends, so
			// its listeners are cleared to stop it from calling back into this instance.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	/**
	 * No extra handling: cached maps stay in memory.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the action string; an action matching none of the constants does nothing.
	 * START_NOT_STICKY tells the system not to recreate the service just to redeliver a null
	 * intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String actionToPerform = intent.getAction();
		if (actionToPerform.equals(ACTION_START)) {
			// Nothing
		} else if (actionToPerform.equals(ACTION_SAVE_CACHE)) {
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// With no filename extra the current key is used. If both are empty, startSaver
			// receives an empty name and ignores it.
			if ((saveFilename == null || saveFilename.length() == 0) && currentKey != null && currentKey.length() > 0) {
				saveFilename = currentKey;
			}
			// With ONLY_IF_CHANGED true, the save runs only when an item changed after the last
			// successful save; when it is false or absent the save always runs. For example,
			// lastChangeTime 5000 and lastSaveTime 4000 gives true and the save starts, while 4000
			// and 5000 skips it.
			boolean force = (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) ? hasChangedSinceSave() : true;
			if (force) {
				saveCache(saveFilename);
			}
		} else if (actionToPerform.equals(ACTION_LOAD_CACHE)) {
			String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Same fallback to the current key as for saves; startLoader then drops an empty name
			// or a name that is already loading.
			if ((loadFilename == null || loadFilename.length() == 0) && currentKey != null && currentKey.length() > 0) {
				loadFilename = currentKey;
			}
			startLoader(loadFilename);
		} else if (actionToPerform.equals(ACTION_SET_ITEM)) {
			// For now, nothing
		} else if (actionToPerform.equals(ACTION_DOWNLOAD)) {
			String downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
			// Overwrite, autoplay and the optional autoplay PendingIntent come straight from the
			// extras; the boolean that download returns is not used here.
			download(downloadUrl,
				 	 intent.getBooleanExtra(EXTRA_OVERWRITE, false),
				 	 intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
				 	 intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
			);
		} else if (actionToPerform.equals(ACTION_DELETE)) {
			// deleteCached only acts when the device is online and the item is marked as
			// downloaded, and otherwise leaves everything unchanged.
			deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
	 * later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}


	// Notification id used while downloading in the foreground
	static final int DOWNLOADER_NOTIFICATION_ID = R.id.audio_download_notification;
	/**
	 * Counts foreground holds. download raises it once per call that isn't already pending, the
	 * receivers lower it when a download ends, and every decrement clamps it at zero before
	 * leaving the foreground state.
	 */
	private int activeDownloads;
	/**
	 * startForeground with the same id each time replaces the one notification, so concurrent
	 * downloads share it.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(DOWNLOADER_NOTIFICATION_ID, notification);
	}

	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused, and callers only change the content text and the progress bar.
	 * Whatever text or progress was set last stays on the builder until it is set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Handed to every map this class creates or selects. It reports a deletion per key: success
	 * sends BROADCAST_DELETED with the key and path, failure sends BROADCAST_ERROR with a message
	 * that includes the path.
	 */
	private AudioCacheMap.OnDeleteListener deleteCallback = new AudioCacheMap.OnDeleteListener() {
		@Override
		public final void onDeleted(String key, String cachePath, boolean result) {
			if (result) {
				broadcastDeleted(key, cachePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cachePath));
			}
		}
	};

	/**
	 * Stamping lastChangeTime before anything else makes hasChangedSinceSave true for the next
	 * save check. The change is then broadcast, and forwarded to listener when one is set.
	 */
	private PendingDownload.ItemStateListener statusListener = new PendingDownload.ItemStateListener() {
		@Override
		public final void setItemState(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null) {
				listener.setItemState(key, status);
			}
		}
	};


	/*************************************************************************************************
	 * Audio cache map management                                                                    *
	 *************************************************************************************************/

	static final int DEFAULT_CAPACITY = 1024;
	/**
	 * Every map this class creates gets this capacity of 1024.
	 */
	static int getDefaultCapacity() {
		return DEFAULT_CAPACITY;
	}

	// Current active cache map
	private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
	/**
	 * Milliseconds of the last item change or successful load, compared against lastSaveTime. Both
	 * start at 0, so nothing counts as changed until the first change arrives.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Name of the file the current map belongs to. While it is empty, switchTo merges the current
	 * items into the next map instead of saving them first.
	 */
	private String currentKey = "";
	/**
	 * A cache name waiting to be loaded after the running save finishes; startLoader and the
	 * LOADED handler clear it once that name is handled.
	 */
	private String pendingKey = "";
	/**
	 * An unregistered key gets a fresh empty map that is registered at once and loaded in the
	 * background. When LOADED arrives for it, this method runs again and finds the registered map.
	 * A registered key just gets the listeners attached and becomes current, optionally taking in
	 * the old current map's items.
	 */
	private void selectCache(String key, boolean replaceCurrent) {
		AudioCacheMap cacheMap = getCache(key);
		if (cacheMap == null) {
			// If the map isn't in memory then we need to load it first
			currentCache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
			currentCache.statusListener = statusListener;
			registerCache(key, currentCache);
			startLoader(key);
		} else {
			// If it is loaded, merge it if requested and set as the current cache
			cacheMap.deleteListener = deleteCallback;
			cacheMap.statusListener = statusListener;
			// The selected map absorbs the old current one; the identity check stops a map from
			// merging into itself when the key maps to the current map.
			if (replaceCurrent && currentCache != null && cacheMap != currentCache) {
				cacheMap.mergeFrom(currentCache);
			}
			currentCache = cacheMap;
		}
		currentKey = key;
	}
	/**
	 * startSaver registers currentCache under the given key before saving, so whatever map was
	 * registered there before is replaced.
	 */
	private void saveCache(String key) {
		startSaver(key, currentCache);
	}
	/**
	 * Strictly greater than: a change stamped in the same millisecond as the last save counts as
	 * unchanged.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}
	/**
	 * Registering first lets the saver look up the current map under currentKey even if it was
	 * never registered under that name.
	 */
	private void saveCurrentCache() {
		registerCache(currentKey, currentCache);
		saveCache(currentKey);
	}
	private void saveIfModified() {
		if (hasChangedSinceSave()) {
			startSaver(currentKey, currentCache);
		}
	}

	/**
	 * Three cases. The same name does nothing. An empty current key selects the new name and
	 * merges the current items into it. Otherwise the current map is saved under the old key and
	 * the new name is selected without merging. For example, with currentKey "a", switchTo("b")
	 * saves "a" and then calls selectCache("b", false).
	 */
	public final void switchTo(String filename) {
		if (filename.length() > 0) {
			String oldKey = currentKey;
			if (currentCache != null) {
				if (filename.equals(oldKey)) {
					return;
				}
				if (oldKey != null && oldKey.length() > 0) {
					saveCurrentCache();
				} else {
					selectCache(filename, true);
					return;
				}
			}
			// Reached after saving the old map, or when there is no current map at all.
			selectCache(filename, false);
		}
	}

	// Set of all items requested but not yet downloaded
	private Set<String> pendingUrls;
	/**
	 * True only for URLs handed to the downloader whose end has not yet been seen. A null set
	 * counts as empty, and the handlers set it back to null whenever it empties.
	 */
	final boolean isPending(String key) {
		return (pendingUrls != null && key != null && pendingUrls.contains(key));
	}
	/**
	 * ArraySet ignores duplicates, so the same URL added from download and again from the
	 * DOWNLOADING broadcast stays a single entry.
	 */
	private void trackPending(String key) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(key);
	}


	/*************************************************************************************************
	 * Interface method implementation                                                               *
	 *************************************************************************************************/

	private PendingDownload.ItemStateListener listener;
	/**
	 * Forwards to the current map and does nothing when there is none; setItemSize and
	 * setItemSizeAndState below follow the same rule.
	 */
	public final void setItemState(String key, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setItemState(key, status);
		}
	}
	public final void setItemSize(String key, int size) {
		if (currentCache != null) {
			currentCache.setItemSize(key, size);
		}
	}
	public final void setItemSizeAndState(String key, int size, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setItemSizeAndState(key, size, status);
		}
	}
	/**
	 * The flag passed in becomes the item's downloaded mark.
	 */
	public final void setItemFlag(String key, boolean flag) {
		if (currentCache != null) {
			currentCache.setDownloaded(key, flag);
		}
	}
	/**
	 * A plain download: no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean queueDownload(String downloadUrl) {
		return download(downloadUrl, false, false, null);
	}
	/**
	 * Returns true as soon as the checks pass, even though the deletion then runs asynchronously
	 * and reports back through broadcasts. When the file is already gone, only the map entry is
	 * reset and nothing is broadcast. A null or empty path still returns true but changes nothing.
	 */
	public final boolean deleteCached(final String url) {
		boolean activityStarted = false;
		if (currentCache != null && url != null && url.length() > 0 && NetworkUtils.isConnected() && currentCache.isDownloaded(url)) {
			final String path = currentCache.getPath(url);
			if (path != null && path.length() > 0) {
				File fl = new File(path);
				if (fl.exists()) {
					// On success the callback marks the item as not downloaded and READY before
					// broadcasting, so a receiver that reads the map sees the new state.
					new DeleteFilesTask(
						new DeleteFilesTask.Callback() {
							@Override
							public final void onResult(boolean result) {
								if (result) {
									currentCache.setDownloaded(url, false);
									currentCache.setItemState(url, CacheItem.Status.READY);
									broadcastDeleted(url, path);
								} else {
									broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
								}
							}
						}
					).execute(path);
				} else {
					currentCache.setDownloaded(url, false);
					currentCache.setItemState(url, CacheItem.Status.READY);
				}
			}
			activityStarted = true;
		}
		return activityStarted;
	}
	/**
	 * Only items that are QUEUED or DOWNLOADING get a cancel request. The downloader's answer
	 * comes back as a CANCELLED broadcast handled by FileDownloaderReceiver.
	 */
	public final void cancelDownload(String downloadUrl) {
		if (currentCache != null && downloadUrl != null && downloadUrl.length() > 0) {
			CacheItem.Status downloadStatus = currentCache.getStatus(downloadUrl);
			if (downloadStatus == CacheItem.Status.QUEUED || downloadStatus == CacheItem.Status.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, downloadUrl);
				cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
				startService(cancelIntent);
			}
		}
	}
	/**
	 * Without a current map, the item getters return CacheItem.empty() or false and the path
	 * getters return an empty string.
	 */
	public final CacheItem getCacheItem(String key) {
		return (currentCache != null) ? currentCache.getItem(key) : CacheItem.empty();
	}
	public final boolean hasItem(String key) {
		return (currentCache != null) ? currentCache.hasItem(key) : false;
	}
	public final boolean isDownloaded(String key) {
		return (currentCache != null) ? currentCache.isDownloaded(key) : false;
	}
	public final String getCachePath(String filename) {
		return (currentCache != null) ? currentCache.getPath(filename) : "";
	}
	public final String getCacheFileName(String filename) {
		return (currentCache != null) ? currentCache.getFileName(filename) : "";
	}
	public final String getCacheDirectory() {
		return (currentCache != null) ? currentCache.getDirectory() : "";
	}

	/*************************************************************************************************
	 * Actions for getting files from the server and managing the cache.
	 *************************************************************************************************/

	public static final String ACTION_START = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.action.START";
	/**
	 * Accepted by onStartCommand but does nothing.
	 */
	public static final String ACTION_SET_ITEM = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVE_CACHE = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DOWNLOAD = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.action.DELETE";
	/**
	 * Carries the item URL both in requests to this service and in the broadcasts it sends and
	 * receives.
	 */
	public static final String EXTRA_FROM_URI = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.TO_PATH";
	public static final String EXTRA_FILENAME = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_OVERWRITE = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_TIMESTAMP = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.TIMESTAMP";
	public static final String EXTRA_STATUS = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.STATUS";
	public static final String EXTRA_FILE = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.ERROR_MESSAGE";
	/**
	 * Marks loads started by loadAndMerge, which the loader receiver handles differently from
	 * ordinary loads.
	 */
	public static final String EXTRA_MERGE_AND_DELETE = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.MERGE_AND_DELETE";
	/**
	 * Name of the save in progress, or empty when there is none. A second save of the same name is
	 * refused until SAVED, CANCELLED or ERROR arrives for it.
	 */
	private String savingFileName;
	private String loadingFileName;

	/**
	 * The map is registered under the name before the saver starts, so the saver can find it
	 * through getCache. startForegroundService is used because a background app on Android O and
	 * later may not start a plain service; the started service then has to call startForeground
	 * promptly.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			// If already saving this file, do nothing
			if (!filename.equals(savingFileName)) {
				// Start the saver service
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, map);
				saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
				savingFileName = filename;
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}
	/**
	 * A request for the name already loading is dropped. A different name replaces
	 * loadingFileName, so the loader receiver reacts only to the most recent load. Clearing a
	 * matching pendingKey keeps it from being loaded a second time after a save.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			// Start the loader service
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			loadingFileName = filename;
			startService(loadIntent);
			if (filename.equals(pendingKey)) {
				pendingKey = "";
			}
		}
	}
	/**
	 * A URL that is already pending returns true without starting anything. Otherwise the
	 * foreground notification is raised before any checks, and taken down again when no download
	 * starts. Returns false when offline unless the file is already cached and overwrite is false.
	 */
	public final boolean download(String downloadUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean startedProcess = false;
		if (isPending(downloadUrl)) {
			startedProcess = true;
		} else {
			// Clearing the content text stops the previous file name from showing until progress
			// for the new download arrives.
			NotificationCompat.Builder b = getNotificationBuilder();
			b.setContentText("");
			Notification notification = b.build();
			startForegroundNotification(notification);
			if (currentCache != null && downloadUrl != null && downloadUrl.length() > 0) {
				boolean startDownload = true;
				// Counting as cached needs both the map's downloaded mark and a file on disk, so a
				// marked item whose file is gone falls through to a fresh download.
				if (!overwrite && currentCache.isDownloaded(downloadUrl)) {
					String expectedFilePath = currentCache.getPath(downloadUrl);
					File fl = new File(expectedFilePath);
					if (fl.exists()) {
						// Already cached, so report it instead of downloading again
						startDownload = false;
						startedProcess = true;
						currentCache.setItemState(downloadUrl, CacheItem.Status.READY);
						broadcastAlreadyInCache(downloadUrl, expectedFilePath);
					}
				}
				// Offline with no cached file, nothing is queued and startedProcess stays false.
				if (startDownload && NetworkUtils.isConnected()) {
					startedProcess = true;
					currentCache.setItemState(downloadUrl, CacheItem.Status.QUEUED);
					// Ensure existence of output directory
					File dir = new File(currentCache.getDirectory());
					// The boolean mkdirs returns is not checked.
					dir.mkdirs();
					// The new file name is stored before getPath is read, so the path sent to the
					// downloader uses that name.
					String outputFileName = currentCache.createFileName(downloadUrl);
					currentCache.setFileName(downloadUrl, outputFileName);
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, downloadUrl);
					downloadIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, currentCache.getPath(downloadUrl));
					downloadIntent.putExtra("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
					downloadIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentKey);
					downloadIntent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
					if (autoplayIntent != null) {
						downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					}
					// The downloader always receives overwrite false; the caller's flag only
					// decides whether the cached-file check above is skipped.
					downloadIntent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
					// Responses with type text/html are listed as unacceptable, alongside the
					// audio Accept header.
					ArrayList<String> unacceptableTypes = new ArrayList<String>();
					unacceptableTypes.add("text/html");
					downloadIntent.putStringArrayListExtra("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
					startService(downloadIntent);
					// Tracking comes after startService, and the pending check just below then
					// keeps the foreground hold for this URL.
					trackPending(downloadUrl);
				}
			}
			// No download was started, so nothing will lower the count raised above
			if (!isPending(downloadUrl)) {
				activeDownloads--;
				// Example: the first call raises activeDownloads from 0 to 1, and if the file
				// turned out to be cached the count drops back to 0 and the foreground state ends.
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					stopForeground(true);
				}
			}
		}
		return startedProcess;
	}

	// Internal receivers to handle broadcasts from various services concerned only with this object
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * A broadcast counts as ours when its cache file name equals currentKey, or when the
		 * current map already holds the URL. All four branches besides DOWNLOADED ignore
		 * broadcasts that are not ours.
		 */
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			String audioCacheFileName = i.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean isOurFile = (audioCacheFileName != null && audioCacheFileName.equals(currentKey));
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromURI = i.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0 && (isOurFile || currentCache.hasItem(fromURI))) {
					String fromPath = i.getStringExtra(EXTRA_TO_PATH);
					currentCache.setItemState(fromURI, CacheItem.Status.DOWNLOADING);
					// Marking the URL pending here too means the end of the download is matched
					// even if it was queued through another path.
					trackPending(fromURI);
					broadcastDownloading(fromURI, fromPath);
				}
			}
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromURI = i.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					boolean stopNotification = false;
					// Both this block and the update block below run when a broadcast names
					// another cache file but the current map also holds the URL.
					if (isOurFile || currentCache.hasItem(fromURI)) {
						String fromPath = i.getStringExtra(EXTRA_TO_PATH);
						currentCache.setDownloaded(fromURI, true);
						currentCache.setItemState(fromURI, CacheItem.Status.DOWNLOADED);
						boolean autoplay = i.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							// A PendingIntent that was cancelled throws CanceledException, which
							// is ignored so the rest of the handler still runs.
							PendingIntent autoplayIntent = i.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Do nothing
								}
							}
						}
						// Worked out before the URL is removed from pendingUrls, because isPending
						// would be false afterwards.
						stopNotification = (isOurFile || isPending(fromURI));
						if (pendingUrls != null) {
							pendingUrls.remove(fromURI);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromURI, fromPath);
						if (stopNotification) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// At zero the last download has ended, so a changed map is saved
								// before the notification goes away.
								saveIfModified();
								stopForeground(true);
							}
						}
					}
					// If we get a download notification that doesn't match the current context, queue up an update operation
					if (!isOurFile) {
						// For another cache file, AudioCacheUpdater receives the downloader's full
						// extras plus that file name, the key and the path, so the item can be
						// marked downloaded in that file; the request is skipped if any of the
						// three is empty.
						String toPath = i.getStringExtra(EXTRA_TO_PATH);
						if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
								fromURI != null && fromURI.length() > 0 &&
								toPath != null && toPath.length() > 0) {
							Intent updateIntent = new Intent("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (i != null) {
								updateIntent.putExtras(i.getExtras());
							}
							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
							updateIntent.putExtra("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.KEY", fromURI);
							updateIntent.putExtra("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromURI = i.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0 && (isOurFile || currentCache.hasItem(fromURI))) {
					// Both counts default to 0 when missing; setProgress takes ints, so the long
					// values are cast.
					long bytesTransferred = i.getLongExtra("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.PROGRESS_BYTES", 0);
					long fileSize = i.getLongExtra("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.TOTAL_BYTES", 0);
					String toPath = i.getStringExtra(EXTRA_TO_PATH);
					String filename = "";
					if (toPath != null) {
						filename = toPath;
						// Keeps only the last path segment: "/music/song.mp3" becomes "song.mp3".
						// A backslash is only tried when there is no forward slash, and a path
						// with neither stays whole.
						int index = filename.lastIndexOf('/');
						if (index < 0) {
							index = filename.lastIndexOf('\\');
						}
						if (index >= 0) {
							filename = filename.substring(index+1);
						}
					}
					NotificationCompat.Builder b = getNotificationBuilder();
					b.setContentText(filename)
							.setProgress((int)fileSize, (int)bytesTransferred, false);
					Notification notification = b.build();
					// Notifying with the foreground id updates the shared notification in place.
					notificationManager.notify(DOWNLOADER_NOTIFICATION_ID, notification);
				}
			}
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURI = i.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0 && (isOurFile || currentCache.hasItem(fromURI))) {
					boolean stopNotification = false;
					currentCache.setItemState(fromURI, CacheItem.Status.CANCELLED);
					// Only a URL that is ours or pending releases a foreground hold; the item
					// still becomes CANCELLED either way.
					stopNotification = (isOurFile || isPending(fromURI));
					if (stopNotification) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromURI);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURI = i.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0 && (isOurFile || currentCache.hasItem(fromURI))) {
					boolean stopNotification = false;
					currentCache.setItemState(fromURI, CacheItem.Status.ERROR);
					String errorMessage = i.getStringExtra(EXTRA_ERROR_MESSAGE);
					// With a message, the error broadcast carries it along with the URL; without
					// one, broadcastError sends a generic error with an empty file name.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ERROR);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						broadcastIntent.putExtra(EXTRA_FILE, fromURI);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						broadcastError();
					}
					stopNotification = (isOurFile || isPending(fromURI));
					if (stopNotification) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromURI);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private FileDownloaderReceiver downloaderReceiver;

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * For merge loads, the map registered under the loaded name absorbs the current items and
		 * becomes current under currentKey, its file is deleted, and the name is marked not found
		 * and dropped from the registry so later loadAndMerge calls skip it. A normal LOADED only
		 * counts for the current key.
		 */
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean loadFileSuccessful = false;
					boolean mergeAndDelete = i.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
					if (mergeAndDelete) {
						if (filename.length() > 0 && !filename.equals(currentKey)) {
							// With no map registered under the loaded name, the merge does nothing
							// and the load is not reported.
							AudioCacheMap otherMap = getCache(filename);
							if (otherMap != null) {
								otherMap.deleteListener = deleteCallback;
								otherMap.statusListener = statusListener;
								if (otherMap != currentCache && currentCache != null) {
									otherMap.mergeFrom(currentCache);
								}
								currentCache = otherMap;
								// Registering under currentKey means the next save writes the
								// merged map under the current name.
								registerCache(currentKey, currentCache);
								File fl = getFileStreamPath(filename);
								String fPath = fl.getAbsolutePath();
								if (fl.exists()) {
									// The deletion result is ignored; the not-found mark below is
									// set whether or not the file was removed.
									new DeleteFilesTask(new DeleteFilesTask.Callback() {
										@Override
										public final void onResult(boolean deleted) { }
									}).execute(fPath);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								loadFileSuccessful = true;
							}
						}
					} else if (filename.equals(currentKey)) {
						// selectCache finds the registered map and merges in whatever was set on
						// the interim current map while loading.
						selectCache(filename, true);
						if (filename.equals(pendingKey)) {
							pendingKey = "";
						}
						loadFileSuccessful = true;
					}
					if (loadFileSuccessful) {
						// Counting a load as a change means the next save check writes the loaded
						// or merged map.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// A merge leaves the pending load state untouched
						if (!mergeAndDelete) {
							loadingFileName = "";
						}
					}
				}
			}
			// A missing merge file is marked so it isn't asked for again. A missing normal file is
			// only reported when it matches the load in progress.
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = i.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			// Only the load in progress is reported and cleared; replies about an older load are
			// ignored.
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			// Errors from merge loads are dropped silently and loadingFileName is left as it is.
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = i.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
				if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Only a reply matching savingFileName counts. All three outcomes clear the in-progress
		 * name and then start the load waiting in pendingKey.
		 */
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					// Only SAVED moves lastSaveTime, so after a cancelled or failed save
					// hasChangedSinceSave stays true and a later check saves again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFileName = "";
					if (pendingKey != null && pendingKey.length() > 0) {
						// Cleared here as well, since startLoader skips a name that is already
						// loading and then leaves pendingKey set.
						startLoader(pendingKey);
						pendingKey = "";
					}
				}
			}
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingKey != null && pendingKey.length() > 0) {
						startLoader(pendingKey);
						pendingKey = "";
					}
				}
			}
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingKey != null && pendingKey.length() > 0) {
						startLoader(pendingKey);
						pendingKey = "";
					}
				}
			}
		}
	}
	private AudioCacheSaverReceiver saverReceiver;

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * SAVED means the updater recorded a download in another cache file. Autoplay fires and
		 * DOWNLOADED is broadcast in both cases, but only a pending URL releases a foreground
		 * hold.
		 */
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = intent.getStringExtra("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.KEY");
				if (url != null && url.length() > 0) {
					String path = intent.getStringExtra("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.PATH");
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Do nothing
							}
						}
					}
					if (isPending(url)) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(url, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(url, path);
					}
				}
			}
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.KEY");
				// Cancelled or failed updates only matter for pending URLs, which release their
				// hold here; nothing is broadcast.
				if (url != null && url.length() > 0 && isPending(url)) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			}
			if ("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.KEY");
				if (url != null && url.length() > 0 && isPending(url)) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			}
		}
	}
	private AudioCacheUpdaterReceiver updaterReceiver;

	/*************************************************************************************************
	 * Local broadcasts about the cache state                                                        *
	 *************************************************************************************************/

	public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.broadcast.ALREADY_IN_CACHE";
	/**
	 * Sent when download finds the file already on disk, with the same URL and path extras that a
	 * DOWNLOADED broadcast carries.
	 */
	private void broadcastAlreadyInCache(String url, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, url);
		broadcastIntent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	public static final String BROADCAST_DOWNLOADING = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.broadcast.DOWNLOADING";
	/**
	 * Every outgoing broadcast uses CATEGORY_DEFAULT and goes through the local manager, so
	 * listeners need a filter with that category in this process.
	 */
	final void broadcastDownloading(String url, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, url);
		broadcastIntent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	public static final String BROADCAST_DOWNLOADED = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.broadcast.DOWNLOADED";
	final void broadcastDownloaded(String url, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, url);
		broadcastIntent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	public static final String BROADCAST_CANCELLED = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.broadcast.CANCELLED";
	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	public static final String BROADCAST_DELETED = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.broadcast.DELETED";
	final void broadcastDeleted(String fromURI, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DELETED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	public static final String BROADCAST_LOADED = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.broadcast.LOADED";
	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	public static final String BROADCAST_STATUS_CHANGE = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * The status goes out as the enum's name string, which a receiver can turn back with
	 * CacheItem.Status.valueOf.
	 */
	final void broadcastStatusChange(String fromURI, CacheItem.Status status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILE, fromURI);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	public static final String BROADCAST_SAVED = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.broadcast.SAVED";
	final void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	public static final String BROADCAST_ERROR = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCache.broadcast.ERROR";
	final void broadcastErrorMessage(String file, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastIntent.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * The form without a message: EXTRA_FILE is empty and EXTRA_ERROR_MESSAGE is absent.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Asks the loader to read another cache file with the merge flag. Names marked not found and
	 * the current key are skipped. loadingFileName is left alone, so this can run beside a normal
	 * load without being confused with it.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0 && !isNotFound(AudioCacheService.this, filename) && !filename.equals(currentKey)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			loadIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
			startService(loadIntent);
		}
	}

}
