/*
 * Checks the playlist managers and Playlist.PlaylistExpander without any screen. LOAD requests go
 * to a manager service, which answers with a local broadcast that the load helper reduces to one
 * string of action and STATUS. saveAt writes a playlist through Playlist.PlaylistLoader and then
 * overwrites its timestamp, so each test sets the file's age exactly. One ContentStandIn serves
 * the remote entries for the whole class, started before the first test and closed after the last.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the playlist managers and the expansion rest on: the saved file's age, missing and
 * corrupt files, PLS entries, entries that can't be fetched, and cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Prefix of the extra keys the managers use, such as FILENAME, MAX_AGE_MILLISECS and STATUS.
     */
    static final String EXTRA = "com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra.PlaylistManager.extra.";
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, the LOAD age limit.
     */
    static final long DAY = 24 * 3600 * 1000L;
    static final String FILE = "rules_playlist.json";

    private static ContentStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = ContentStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.close();
    }

    /** Sends LOAD with a one-day limit to a manager; returns its broadcast and status. */
    static String load(AppHost host, Class<?> manager, String prefix) {
        List<String> heard = new ArrayList<>();
        // The DEFAULT category lets broadcasts that carry it still match, since every category of
        // an intent must be in the filter.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last dot plus STATUS, so a success without status reads
                // "PLAYLIST_LOADED null" and a stale file "PLAYLIST_NOT_LOADED STALE".
                heard.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        host.app.startService(new Intent(prefix + "action.LOAD", null, host.app, manager)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        host.run();
        // Unregistering stops this receiver hearing later loads; exactly one broadcast must answer
        // each LOAD.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    static void saveAt(Context context, long timestamp) throws Exception {
        Playlist playlist = new Playlist("Audio607862/playlist_1", "Radio", Collections.singletonList(
                new AudioItem(standIn.url("/stream"), "Live", "", AudioItem.Source.STREAM)));
        new Playlist.PlaylistLoader(playlist).save(context, FILE);
        File file = new File(context.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // put replaces the saved timestamp and leaves the rest as save wrote it.
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void bothManagersLoadOnlyASaveUpToADayOld() throws Exception {
        AppHost host = new AppHost();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 2; i++) {
            Class<?> manager = i == 0 ? Audio606984_PlaylistManager.class : Audio607862_PlaylistManager.class;
            String prefix = i == 0 ? Audio606984_PlaylistManager.getActionPrefix() : Audio607862_PlaylistManager.getActionPrefix();

            // A minute inside the one-day limit loads, and the stream entry comes back as a live
            // stream.
            saveAt(host.app, now - DAY + 60000);
            assertEquals("PLAYLIST_LOADED null", load(host, manager, prefix));
            Playlist loaded = i == 0 ? Audio606984_PlaylistManager.getCurrentPlaylist() : Audio607862_PlaylistManager.getCurrentPlaylist();
            assertEquals("Live", loaded.getItem(0).title);
            assertTrue(loaded.getItem(0).source.isLiveStream());

            // A minute past the limit is STALE, and so is a timestamp an hour ahead of now.
            saveAt(host.app, now - DAY - 60000);
            assertEquals("PLAYLIST_NOT_LOADED STALE", load(host, manager, prefix));
            saveAt(host.app, now + 3600000);
            assertEquals("PLAYLIST_NOT_LOADED STALE", load(host, manager, prefix));
        }
    }

    @Test
    public void missingAndCorruptFilesAreNotLoaded() throws Exception {
        AppHost host = new AppHost();
        String prefix = Audio607862_PlaylistManager.getActionPrefix();
        // No file gives NOT_FOUND, which readStatus also returns; cut-off JSON gives
        // ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(host, Audio607862_PlaylistManager.class, prefix));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio607862_PlaylistManager.readStatus(host.app));

        Files.write(new File(host.app.getFilesDir(), FILE).toPath(), "{\"timestamp\": 1, \"tracks\": [".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(host, Audio607862_PlaylistManager.class, prefix));
    }

    static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            urls.add(playlist.getItem(i).title + " " + playlist.getUrl(i));
        }
        return urls;
    }

    @Test
    public void expansionTakesPlsTracksAndLeavesOutEntriesThatCannotBeFetched() throws Exception {
        int closedPort;
        // Port 0 lets the system pick a free port, and the socket closes on leaving the block, so
        // nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The four arrays run in parallel by index; the asset is kept as given, the PLS file
        // becomes its tracks One and Two, and the closed-port and missing playlists are left out.
        Playlist playlist = new Playlist.PlaylistExpander("Audio607862/playlist_1", "Radio").expand(
                new String[] {"welcome.ogg", "http://localhost:" + closedPort + "/playlist.m3u",
                        standIn.url("/playlist.pls"), standIn.url("/missing.m3u")},
                new String[] {"Welcome", "Gone", "Songs", "Missing"},
                new String[] {"", "", "", ""},
                new String[] {"asset", "playlist", "playlist", "playlist"}).build();
        assertEquals(Arrays.asList("Welcome welcome.ogg", "One " + standIn.url("/audio/one.wav"),
                "Two " + standIn.url("/audio/two.wav")), urls(playlist));
    }

    @Test
    public void cancelStopsAnExpansionWaitingForARemotePlaylist() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio607862/playlist_1", "Radio");
        // The worker blocks inside expand fetching /stream as a playlist, which the test relies on
        // not finishing by itself.
        Thread worker = new Thread(() -> expander.expand(new String[] {standIn.url("/stream")},
                new String[] {"Never ends"}, new String[] {""}, new String[] {"playlist"}));
        worker.start();
        // Polls that ContentStandIn page until it contains the shown text, at most 100 times 100
        // ms apart, about ten seconds.
        for (int wait = 0; wait < 100 && !ContentStandIn.get(standIn.port, "/7.html").contains("<body>1,"); wait++) {
            Thread.sleep(100);
        }
        assertTrue(expander.isInProgress());
        // cancel must end the blocked expand within the five-second join, leave the expander
        // cancelled and build an empty playlist.
        expander.cancel();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        assertEquals(0, expander.build().size());
    }
}
