package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

final class Audio607862$16 implements TrackLookup.Callback {

    final Audio607862 this$0;
    final AudioItem val$item;

    Audio607862$16(Audio607862 audio607862, AudioItem audioitem) {
        this$0 = audio607862;
        val$item = audioitem;
    }

    @Override
    public final void onResult(LookupResult result) {
        Audio607862.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -3 and -1 update the message. All other codes are ignored.
        if (i == -3 || i == -1)
            this$0.statusMessage = s;
    }
}
