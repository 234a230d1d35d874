package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.widget.Toast;

final class NoPendingRunnable
    implements Runnable
{

    final Audio606984 this$0;

    NoPendingRunnable(Audio606984 audio606984)
    {
        this$0 = audio606984;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
