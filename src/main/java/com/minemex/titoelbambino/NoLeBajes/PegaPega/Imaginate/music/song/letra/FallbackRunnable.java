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
        // Used when no track info is available: title and description come from the item, and
        // every other field is blanked before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
