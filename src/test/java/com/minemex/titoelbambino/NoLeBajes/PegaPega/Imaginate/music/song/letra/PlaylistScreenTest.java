/*
 * Checks how Audio607862 fills its track list: from a saved playlist file when one exists, by
 * expanding its playlist against ContentStandIn on a first start and again on refresh, and from
 * the file once more after a stop and restart. rows reads titles from the screen's
 * TrackListAdapter, while savePlaylist and savedTitles write and read the file through
 * Playlist.PlaylistLoader, so each test can compare screen and file against EXPANDED.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The Radio screen's expandable playlist as a user meets it, with the content stand-in on the
 * port its track arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * The file Audio607862 saves its playlist to and reads it from.
     */
    static final String FILE = "Audio607862_playlist.json";
    /**
     * Row titles after a full expansion, in order.
     */
    static final List<String> EXPANDED = Arrays.asList("Welcome", "Live radio", "One", "Two");

    private static ContentStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = ContentStandIn.onDefaultPort();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.close();
    }

    static List<String> rows(Audio607862 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        // Gives an empty list while no adapter is set.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Saves a Radio playlist of the given titles as the screen's playlist file. */
    static void savePlaylist(Context context, String... titles) throws Exception {
        List<AudioItem> items = new ArrayList<>();
        for (String title : titles) {
            // Every title points at the same one.wav, so only the titles tell saved lists apart.
            items.add(new AudioItem(standIn.url("/audio/one.wav"), title, "", AudioItem.Source.REMOTE));
        }
        new Playlist.PlaylistLoader(new Playlist("Audio607862/playlist_1", "Radio", items)).save(context, FILE);
    }

    static List<String> savedTitles(Context context) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        Playlist playlist = loader.toPlaylist(context);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void opensWithTheSavedPlaylist() throws Exception {
        AppHost host = new AppHost();
        // With a saved file the screen shows its single row, not the expanded list.
        savePlaylist(host.app, "Saved song");
        Audio607862 screen = Robolectric.setupActivity(Audio607862.class);
        host.run();
        assertEquals(Collections.singletonList("Saved song"), rows(screen));
    }

    @Test
    public void firstStartExpandsTheStandInsPlaylistAndTheNextStartLoadsTheSavedFile() throws Exception {
        AppHost host = new AppHost();
        // With no file the first start expands, shows the four rows with row 2 on ContentStandIn's
        // one.wav, and saves them.
        ActivityController<Audio607862> first = Robolectric.buildActivity(Audio607862.class).setup();
        host.run();
        assertEquals(EXPANDED, rows(first.get()));
        assertEquals(standIn.url("/audio/one.wav"), ((TrackListAdapter) ((RecyclerView)
                first.get().findViewById(R.id.recycler)).getAdapter()).getItem(2).url);
        assertEquals(EXPANDED, savedTitles(host.app));
        first.pause().stop().destroy();
        host.run();

        // Registered after the first screen is gone, so only the second start's broadcasts count;
        // LOADED alone shows the rows came from the file without another expansion.
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio607862_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio607862_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        Audio607862 second = Robolectric.setupActivity(Audio607862.class);
        host.run();
        assertEquals(Collections.singletonList(Audio607862_PlaylistManager.BROADCAST_PLAYLIST_LOADED), heard);
        assertEquals(EXPANDED, rows(second));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerOnTheRefreshItem() throws Exception {
        AppHost host = new AppHost();
        savePlaylist(host.app, "Saved song");
        Audio607862 screen = Robolectric.setupActivity(Audio607862.class);
        host.run();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Refresh puts an indeterminate ProgressBar on the item until expansion ends, then removes
        // it; EXPANDED replaces the saved row on screen and in the file.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(((ProgressBar) refresh.getActionView()).isIndeterminate());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(EXPANDED, rows(screen));
        assertEquals(EXPANDED, savedTitles(host.app));
    }

    @Test
    public void stopSavesThePlaylistAndRestartReadsTheFileAgain() throws Exception {
        AppHost host = new AppHost();
        savePlaylist(host.app, "Saved song");
        ActivityController<Audio607862> controller = Robolectric.buildActivity(Audio607862.class).setup();
        host.run();
        // Deleting the file after start shows that stopping writes it again from the screen's
        // rows.
        File file = new File(host.app.getFilesDir(), FILE);
        assertTrue(file.delete());
        controller.pause().stop();
        host.run();
        assertEquals(Collections.singletonList("Saved song"), savedTitles(host.app));

        // Changing the file while stopped and restarting the same activity must show the new
        // contents, so a restart reads the file again.
        savePlaylist(host.app, "Changed while away");
        controller.restart().start().resume();
        host.run();
        assertEquals(Collections.singletonList("Changed while away"), rows(controller.get()));
    }
}
