/*
 * Base for the track info readers: a subclass reads in doInBackground, where it can use readTags
 * and release around a MediaMetadataRetriever. AsyncTask then hands the returned TrackInfo to
 * onPostExecute on the main thread, which passes it on to the listener.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info on a worker thread and hands it to the listener on the main thread. A
 * cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    private final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // The listener may be null, in which case the result is read and then dropped.
        if (listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }

    /**
     * Reads the title, artist, album and year tags of the retriever's source. Missing tags stay
     * empty.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo trackInfo = new TrackInfo();
        // setSongTitle turns a missing title into "", so only the other three tags need the null
        // checks below.
        trackInfo.setSongTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist != null) {
            trackInfo.artist = artist;
        }
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        if (album != null) {
            trackInfo.album = album;
        }
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year != null) {
            trackInfo.year = year;
        }
        return trackInfo;
    }

    /**
     * Catches and prints the IOException that release declares, so callers can release in a
     * finally block without a catch of their own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
