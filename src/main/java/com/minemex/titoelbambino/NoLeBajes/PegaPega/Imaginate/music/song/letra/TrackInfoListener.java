/*
 * Single-method callback that TrackInfoTask calls from onPostExecute with what it read.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

/**
 * Receives the result of a track info task on the main thread. The info is null when the track
 * could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
