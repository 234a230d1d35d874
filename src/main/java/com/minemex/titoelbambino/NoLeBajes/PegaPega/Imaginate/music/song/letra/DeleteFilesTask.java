/*
 * Deletes files on a background thread and hands a single boolean to the callback on the main
 * thread.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports whether all of them are gone.
 */
public class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onResult(boolean result);
	}

	private final Callback callback;

	public DeleteFilesTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			File fl = new File(path);
			// A failed delete counts as a failure only if the file still exists, so a path that
			// was already missing still counts as deleted.
			if (!fl.delete() && fl.exists()) {
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
