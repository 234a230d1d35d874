/*
 * Handles one SET_DOWNLOADED request at a time on IntentService's worker thread: it finds or
 * builds the target map, marks the key downloaded, saves the map to its file and broadcasts SAVED
 * or ERROR. Like the saver, it goes to the foreground through AudioCacheSaver's helper.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * EXTRA_KEY downloaded to EXTRA_PATH in the map of EXTRA_AUDIO_CACHE_FILENAME and saves that map.
 * The map registered under that name is updated if there is one; otherwise the file is read, or a
 * new map is started when there is no file yet. The result broadcasts carry the extras of the
 * request.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST_SAVED = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheUpdater.broadcast.SAVED";
	static final String BROADCAST_ERROR = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheUpdater.broadcast.ERROR";
	static final String EXTRA_KEY = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.KEY";
	static final String EXTRA_PATH = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * The cache service starts this service with startForegroundService, so on Android O and later
	 * it goes to the foreground for each request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or any other action is dropped without a broadcast.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		Intent broadcastIntent;
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					// FileNotFoundException is an IOException, so catching it here keeps a missing
					// file from reaching the outer catch; the first download recorded for a cache
					// file creates that file. This new map isn't registered with the cache
					// service, so its changes reach only the saved file.
					map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
			}
			// Only the name is stored, and getPath later joins it to the cache directory, so the
			// path must point into that directory to be found again; a path ending in
			// "audio_cache/1a2b_x.mp3" is stored as "1a2b_x.mp3".
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			// On a registered map this also tells its statusListener, unless the item was already
			// DOWNLOADED.
			map.setItemState(key, CacheItem.Status.DOWNLOADED);
			map.save(this, filename);
			broadcastIntent = new Intent(BROADCAST_SAVED);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			broadcastIntent = new Intent(BROADCAST_ERROR);
		}
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
