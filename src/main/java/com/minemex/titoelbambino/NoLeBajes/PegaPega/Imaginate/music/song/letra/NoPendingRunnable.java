/*
 * Runnable that closes the activity's getting-track-info dialog and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import android.widget.Toast;

final class NoPendingRunnable
    implements Runnable
{

    final Audio606984 activity;

    NoPendingRunnable(Audio606984 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio606984.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
