/*
 * Serves download requests one at a time on the IntentService worker thread, while cancel requests
 * are recorded on the main thread as they arrive. onStartCommand adds each download URL to
 * queuedUrls or marks a cancel in cancelledUrls, both under the queuedUrls lock. onHandleIntent
 * skips or runs the download and then drops the URL's entry. download streams to a part file,
 * checks the cancel mark between reads, and reports start, throttled progress, completion,
 * cancellation or error as local broadcasts that copy the request's extras.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URL at a time to a file and reports each step through local broadcasts that carry
 * the extras of the request. A cancel request is taken as it arrives, so it reaches a download
 * that is waiting or running.
 */
public class FileDownloader extends IntentService {
	/**
	 * Action and extra keys shared with the senders and receivers. Every broadcast also carries
	 * all extras of the request, such as its source URL and target path.
	 */
	static final String ACTION_CANCEL = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.action.CANCEL";
	static final String BROADCAST_DOWNLOADING = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_PROGRESS = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.PROGRESS";
	static final String BROADCAST_DOWNLOADED = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_CANCELLED = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.FileDownloader.broadcast.ERROR";
	static final String EXTRA_ACCEPT_HEADER = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_PROGRESS_BYTES = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.example.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.extra.TOTAL_BYTES";

	// Progress broadcasts are spaced at least this far apart
	private static final long PROGRESS_INTERVAL_MS = 500;

	// URLs of the requests waiting or running, one entry per request, and those asked to cancel
	private final List<String> queuedUrls = new ArrayList<String>();
	/**
	 * A URL queued twice has two entries in the list but one in the set, so a cancel marks every
	 * pending request for that URL.
	 */
	private final Set<String> cancelledUrls = new HashSet<String>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Runs on the main thread as each request arrives. A cancel marks its URL only while a request
	 * for it waits or runs; it is still queued behind them so the service stops once all are done.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			synchronized (queuedUrls) {
				if (ACTION_CANCEL.equals(intent.getAction())) {
					// A cancel for a URL with nothing waiting or running is dropped, so it can't
					// cancel a later request for the same URL.
					if (queuedUrls.contains(url)) {
						cancelledUrls.add(url);
					}
				} else {
					queuedUrls.add(url);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String url) {
		synchronized (queuedUrls) {
			return cancelledUrls.contains(url);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		try {
			// A request cancelled while it waited gets only the cancelled broadcast, with no
			// downloading broadcast before it.
			if (isCancelled(fromUri)) {
				broadcast(BROADCAST_CANCELLED, intent);
			} else {
				download(intent, fromUri, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
			}
		} finally {
			synchronized (queuedUrls) {
				// remove(Object) drops one entry, so another queued request for the same URL keeps
				// its place and its cancel mark.
				queuedUrls.remove(fromUri);
				// The mark is cleared only once the last request for this URL is done, so a later
				// request for the URL starts uncancelled.
				if (!queuedUrls.contains(fromUri)) {
					cancelledUrls.remove(fromUri);
				}
			}
		}
	}

	/**
	 * Writes to a ".part" file beside the target and renames it once complete, so the target
	 * never holds a partial download.
	 */
	private void download(Intent intent, String fromUri, String toPath) {
		File target = new File(toPath);
		File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		boolean cancelled = false;
		try {
			// The downloading broadcast goes out before connecting, so receivers see it even when
			// the connection then fails.
			broadcast(BROADCAST_DOWNLOADING, intent);
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (acceptHeader != null && acceptHeader.length() > 0) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int responseCode = connection.getResponseCode();
			// Any status outside 200 to 299 ends the download with an error such as "HTTP 404 Not
			// Found" before any file is written.
			if (responseCode < 200 || responseCode >= 300) {
				sendError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (contentType != null && unacceptableTypes != null) {
				// Only the media type before any parameters is compared, lower-cased, so
				// "Audio/MPEG; charset=x" is checked as "audio/mpeg". Entries in the list must be
				// lower-case to match.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableTypes.contains(mimeType)) {
					sendError(intent, "Unacceptable content type " + mimeType);
					return;
				}
			}
			// getContentLength returns -1 when the length is unknown, which becomes 0 here, so
			// receivers then see a total of 0.
			long totalBytes = Math.max(connection.getContentLength(), 0);
			long bytesTransferred = 0;
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(partFile);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						// The mark is checked after each read, so a cancel takes effect within one
						// 8192-byte chunk or one blocking read. The bytes just read are not
						// written.
						if (isCancelled(fromUri)) {
							cancelled = true;
							break;
						}
						out.write(buffer, 0, count);
						bytesTransferred += count;
						long now = SystemClock.uptimeMillis();
						// Sends at most one progress broadcast per 500 ms. For reads at uptimes of
						// 1000, 1200 and 1600 ms, only the reads at 1000 and 1600 broadcast.
						if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
							lastProgressTime = now;
							sendProgress(intent, bytesTransferred, totalBytes);
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (cancelled) {
				partFile.delete();
				broadcast(BROADCAST_CANCELLED, intent);
			} else {
				// This final progress broadcast reports the full count, which the throttle may
				// have skipped.
				sendProgress(intent, bytesTransferred, totalBytes);
				// Any previous file at the target is removed before the rename. If the rename then
				// fails, the part file is deleted as well, so neither file remains.
				target.delete();
				if (partFile.renameTo(target)) {
					broadcast(BROADCAST_DOWNLOADED, intent);
				} else {
					partFile.delete();
					sendError(intent, "Unable to write " + toPath);
				}
			}
		} catch (IOException | RuntimeException e) {
			// Any I/O or runtime failure, including a malformed URL, removes the part file and
			// sends the exception's text as the error message.
			partFile.delete();
			sendError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent createBroadcast(String action, Intent request) {
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(request);
		return broadcastIntent;
	}
	private void broadcast(String action, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(action, request));
	}
	private void sendProgress(Intent request, long bytesTransferred, long totalBytes) {
		Intent broadcastIntent = createBroadcast(BROADCAST_PROGRESS, request);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesTransferred);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
	private void sendError(Intent request, String message) {
		Intent broadcastIntent = createBroadcast(BROADCAST_ERROR, request);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
