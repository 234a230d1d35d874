/*
 * Smoke tests checking that each screen starts with its toolbar title and initial contents. text
 * reads any TextView by id, and rowTitle reads title_text inside a given child row of the
 * recycler. Neither test runs the host, so they check the state right after setup.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    /**
     * Package-private so other tests in this package can reuse it.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String rowTitle(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildAt counts laid-out rows, so row must be one that is already on screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void songsScreenShowsItsTitleAndBundledTracks() {
        // The host is created before the screen is set up; the instance is not kept.
        new AppHost();
        Audio606984 screen = Robolectric.setupActivity(Audio606984.class);
        assertEquals("Songs", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The adapter count covers all three bundled tracks, while the row checks cover only the
        // first and last.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Morning", rowTitle(screen, 0));
        assertEquals("Night", rowTitle(screen, 2));
    }

    @Test
    public void radioScreenStartsWithIdleControls() {
        new AppHost();
        Audio607862 screen = Robolectric.setupActivity(Audio607862.class);
        assertEquals("Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // With no track loaded, the title reads "No track" and both times read "0:00".
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
    }
}
