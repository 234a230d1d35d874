/*
 * Reads the first descriptor passed to execute with a MediaMetadataRetriever on the task's
 * background thread and lets the inherited readTags build the TrackInfo. The retriever is released
 * and the descriptor closed in the finally block whether reading worked or not.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The descriptor is closed when the task is done with it; the
 * listener gets null when the asset can't be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        TrackInfo trackInfo = null;
        AssetFileDescriptor afd = (params.length > 0) ? params[0] : null;
        if (afd != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The offset and length select the asset's bytes inside the file the descriptor
                // points into, so reading starts at the asset and not at the start of that file.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                trackInfo = readTags(retriever);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                release(retriever);
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return trackInfo;
    }
}
