package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.widget.Toast;

final class Audio607862$19
    implements Runnable
{

    final Audio607862 this$0;

    Audio607862$19(Audio607862 audio607862)
    {
        this$0 = audio607862;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
