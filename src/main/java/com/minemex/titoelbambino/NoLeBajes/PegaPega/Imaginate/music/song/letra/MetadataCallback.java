package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

final class MetadataCallback implements MetadataLoadTask.Callback {

    final Audio606984 this$0;
    final AudioItem val$item;

    MetadataCallback(Audio606984 audio606984, AudioItem audioitem) {
        this$0 = audio606984;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo result) {
        this$0.showTrackInfoDialog(val$item, result);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -3 and -1 update lastBadHtml. All other codes are ignored.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
