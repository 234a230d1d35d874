package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

final class Audio607862$17 implements TrackInfoListener {

    final Audio607862 this$0;
    final AudioItem val$item;

    Audio607862$17(Audio607862 audio607862, AudioItem audioitem) {
        this$0 = audio607862;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Fills the info fields, then marks track info as showing and opens dialog 2.
        this$0.removeDialog(3);
        Audio607862.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Audio607862.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio607862.access$5500(this$0);
        this$0.showDialog(2);
    }
}
