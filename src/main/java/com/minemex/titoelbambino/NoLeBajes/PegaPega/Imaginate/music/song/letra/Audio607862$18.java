package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

final class Audio607862$18
    implements Runnable
{

    final Audio607862 this$0;
    final AudioItem val$item;

    Audio607862$18(Audio607862 audio607862, AudioItem audioitem)
    {
        this$0 = audio607862;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Used when no track info is available: title and URL come from the item, and every other
        // field is blanked before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio607862.access$5300(this$0);
        Audio607862.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Audio607862.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
