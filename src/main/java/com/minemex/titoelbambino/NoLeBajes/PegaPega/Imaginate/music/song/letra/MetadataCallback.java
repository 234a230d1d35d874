/*
 * Links a metadata load for an activity's item back to that activity. A result opens the
 * track-info dialog, and a failure status records the failing URL in lastBadHtml.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

final class MetadataCallback implements MetadataLoadTask.Callback {

    final Audio606984 activity;
    final AudioItem item;

    MetadataCallback(Audio606984 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo result) {
        // The load task passes TrackInfo.none() on failure, so the dialog opens for failures too.
        activity.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onStatus(String url, int status) {
        // Only a missing connection or an unusable page updates lastBadHtml. All other codes are
        // ignored.
        if (status == MetadataLoadTask.STATUS_NO_CONNECTION || status == MetadataLoadTask.STATUS_BAD_PAGE)
            activity.lastBadHtml = url;
    }
}
