/*
 * Reads track tags on a background thread with MediaMetadataRetriever. http and https paths use
 * the URL form of setDataSource and other paths use the file-path form. The inherited readTags and
 * release do the reading and cleanup.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or of a remote (http or https) audio file. The listener gets
 * null when the track can't be read.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        TrackInfo trackInfo = null;
        // No argument, a null path or an empty path gives a null result without creating a
        // retriever.
        String path = (params.length > 0) ? params[0] : null;
        if (path != null && path.length() > 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (path.startsWith("http://") || path.startsWith("https://")) {
                    retriever.setDataSource(path, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(path);
                }
                trackInfo = readTags(retriever);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // The retriever is released whether reading succeeded or threw.
                release(retriever);
            }
        }
        return trackInfo;
    }
}
