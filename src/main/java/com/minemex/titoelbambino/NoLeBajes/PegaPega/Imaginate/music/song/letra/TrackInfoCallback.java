/*
 * Takes a track info result for the AudioItem it was built with and writes it into the activity's
 * track info fields, then replaces the progress dialog with the track info dialog.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio606984 activity;
    final AudioItem item;

    TrackInfoCallback(Audio606984 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Fills the info fields, then marks track info as showing and opens the track info dialog.
        activity.removeDialog(Audio606984.GETTING_TRACK_INFO_DIALOG_ID);
        // The pending task and item are dropped because this result ends that request.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null result, which the listener contract gives for an unreadable track, leaves artist,
        // album and year empty instead of keeping the previous track's values.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio606984.TRACK_INFO_DIALOG_ID);
    }
}
