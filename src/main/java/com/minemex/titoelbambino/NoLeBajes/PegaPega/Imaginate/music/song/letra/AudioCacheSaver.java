/*
 * Saves one registered cache map per request on IntentService's worker thread and reports SAVED,
 * CANCELLED or ERROR by local broadcast. Because it is started as a foreground service,
 * onStartCommand promotes it before each request is queued. The startForeground helper is shared
 * with AudioCacheUpdater.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the private file of that name. The
 * result broadcasts carry the extras of the request.
 */
public class AudioCacheSaver extends IntentService {
	static final String BROADCAST_SAVED = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_CANCELLED = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheSaver.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The cache service starts this service with startForegroundService, so on Android O and later
	 * it goes to the foreground for each request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the request is queued, which keeps the promotion within
		// the time the system allows after startForegroundService.
		startForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Puts a cache file service started with startForegroundService in the foreground.
	 */
	static void startForeground(Service service, int notificationId) {
		// Below O a started service need not go to the foreground, so no notification is shown
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The notification uses the cache service's channel, which has to exist before the
			// first request on O and later.
			service.startForeground(notificationId,
					new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
							.setSmallIcon(android.R.drawable.stat_notify_sync)
							.setShowWhen(false)
							.build());
		}
	}

	/**
	 * A name with no registered map is reported as cancelled, since there is nothing to save.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		Intent broadcastIntent;
		if (map == null) {
			broadcastIntent = new Intent(BROADCAST_CANCELLED);
		} else {
			try {
				map.save(this, filename);
				broadcastIntent = new Intent(BROADCAST_SAVED);
			} catch (IOException | JSONException e) {
				// A failed write still gets its broadcast, so every non-null request is answered
				// exactly once.
				broadcastIntent = new Intent(BROADCAST_ERROR);
			}
		}
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers match the reply to its EXTRA_FILENAME.
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
