/*
 * Runnable that shows an item's track details without fetched info, by passing null to a new
 * TrackInfoCallback for the activity and item.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

final class FallbackRunnable
    implements Runnable
{

    final Audio606984 activity;
    final AudioItem item;

    FallbackRunnable(Audio606984 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Used when no track info is available: the callback's no-info case shows title and
        // description from the item, with every other field blanked.
        new TrackInfoCallback(activity, item).onTrackInfo(null);
    }
}
