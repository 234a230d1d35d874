package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

final class FallbackRunnable
    implements Runnable
{

    final Audio606984 this$0;
    final AudioItem val$item;

    FallbackRunnable(Audio606984 audio606984, AudioItem audioitem)
    {
        this$0 = audio606984;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Used when no track info is available: the callback's no-info case shows title and
        // description from the item, with every other field blanked.
        new TrackInfoCallback(this$0, val$item).onTrackInfo(null);
    }
}
