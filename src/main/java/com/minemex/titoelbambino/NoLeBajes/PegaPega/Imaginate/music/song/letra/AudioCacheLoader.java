/*
 * Runs each load request on IntentService's single worker thread, one at a time, reads the map
 * with AudioCacheMap.load and reports the outcome with exactly one local broadcast per non-null
 * request.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file named by EXTRA_FILENAME and registers its map with the cache
 * service under that name. The result broadcasts carry the extras of the request, so
 * EXTRA_MERGE_AND_DELETE comes back as it was sent.
 */
public class AudioCacheLoader extends IntentService {
	static final String BROADCAST_LOADED = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_ERROR = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent broadcastIntent;
		try {
			// Registering happens only when load returned, so a failed read never touches a map
			// already registered under that name.
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
			broadcastIntent = new Intent(BROADCAST_LOADED);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so its catch has to come first to tell a
			// missing file apart from an unreadable one.
			broadcastIntent = new Intent(BROADCAST_FILE_NOT_FOUND);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			// Also reached for a state name that load can't parse.
			broadcastIntent = new Intent(BROADCAST_ERROR);
		}
		// LocalBroadcastManager matches categories like any intent filter, so receivers must list
		// CATEGORY_DEFAULT to get these broadcasts.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
