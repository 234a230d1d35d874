/*
 * Tests that sharing, from the toolbar or from a row's context menu, starts a plain-text
 * ACTION_SEND naming what is playing or the chosen track. It reuses contextMenu and item from
 * TrackInfoTest, and reads each share through the application shadow, so every sharedText call
 * consumes one started activity. The label test rewrites the tags of the AudioItem behind a row to
 * show which tags are joined and in what order.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import static com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.TrackInfoTest.contextMenu;
import static com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.TrackInfoTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** The text of the share the screen sent; checks that it is a plain text ACTION_SEND. */
    private static String sharedText(AppHost host) {
        // getNextStartedActivity removes the intent it returns, so consecutive shares are read one
        // at a time in order.
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void shareFromToolbar(Activity screen) {
        // The share item must be visible on the toolbar menu. It is then handed to
        // onOptionsItemSelected, as a tap would do.
        MenuItem share = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share);
        assertTrue(share.isVisible());
        screen.onOptionsItemSelected(share);
    }

    @Test
    public void optionsMenuSharesWhatIsPlayingOrTheAppName() {
        AppHost host = new AppHost();
        // Before its playlist manager has loaded the list, the screen has no track to name.
        Audio607862 radio = Robolectric.setupActivity(Audio607862.class);
        shareFromToolbar(radio);
        // With no list loaded yet, the text falls back to "Listening to Music".
        assertEquals("Listening to Music", sharedText(host));

        host.run();
        ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // The second run lets the row click start playback, so the service reports isPlaying
        // before the next share.
        host.run();
        assertTrue(host.audioService.isPlaying());
        shareFromToolbar(radio);
        // For a stream, the URL follows the track title.
        assertEquals("Listening to Live radio http://localhost:8000/stream", sharedText(host));
    }

    @Test
    public void contextMenuSharesTheTrack() {
        AppHost host = new AppHost();
        Audio606984 songs = Robolectric.setupActivity(Audio606984.class);
        contextMenu(songs, 0, "Share");
        assertEquals("Listening to Morning", sharedText(host));

        Audio607862 radio = Robolectric.setupActivity(Audio607862.class);
        // The radio list exists only after the host runs, so row 1 can be pressed.
        host.run();
        contextMenu(radio, 1, "Share");
        assertEquals("Listening to Live radio http://localhost:8000/stream", sharedText(host));
    }

    @Test
    public void trackLabelNamesArtistAlbumAndYearThatAreSet() {
        AppHost host = new AppHost();
        Audio606984 songs = Robolectric.setupActivity(Audio606984.class);
        AudioItem track = item(songs, 0);
        // Each row holds artist, album, year and the expected text. A null or empty tag is left
        // out together with its comma, so {"", null, "2001"} gives just "(2001)".
        String[][] tags = {
                {"Artist", "Album", "2001", "Listening to Morning (Artist, Album, 2001)"},
                {"Artist", "", "2001", "Listening to Morning (Artist, 2001)"},
                {null, "Album", "2001", "Listening to Morning (Album, 2001)"},
                {"", null, "2001", "Listening to Morning (2001)"},
        };
        for (String[] tag : tags) {
            track.artist = tag[0];
            track.album = tag[1];
            track.year = tag[2];
            contextMenu(songs, 0, "Share");
            assertEquals(tag[3], sharedText(host));
        }
        // An empty title falls back to the file name, here morning.ogg.
        track.title = "";
        contextMenu(songs, 0, "Share");
        assertEquals("Listening to morning.ogg", sharedText(host));

        // The Radio screen names the album first.
        Audio607862 radio = Robolectric.setupActivity(Audio607862.class);
        host.run();
        track = item(radio, 1);
        track.artist = "Artist";
        track.album = "Album";
        track.year = "2001";
        contextMenu(radio, 1, "Share");
        // On this screen the order is album, artist, year, followed by the stream URL.
        assertEquals("Listening to Live radio (Album, Artist, 2001) http://localhost:8000/stream", sharedText(host));
    }
}
