/*
 * Tests the track info dialog opened from a row's context menu. For bundled assets it shows tags
 * read through the media metadata retriever, and for streams it shows stats fetched from a local
 * HTTP server. The tests also cover the fallback to title and description on failure, cancelling,
 * rotating, and MetadataLoadTask's static parser and callback. statsServer starts an in-process
 * server on a free loopback port that answers /7.html and counts hits. stopServer stops it after
 * each test. Rows are pointed at that server by rewriting the AudioItem behind them, and
 * AppHost.idle() runs after each menu choice so the lookup has finished before sections are read.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Counts hits on /7.html, so tests can prove a fetch was skipped or never made.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the given body as the SHOUTcast stats page on localhost; returns the stream's url. */
    private String statsServer(String body) throws Exception {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sending the length up front gives the response a fixed content length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The URL names /stream on the same host and port. The stats fetch goes to /7.html, so
        // that path comes from the lookup, not from this URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    static AudioItem item(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The tests change fields on the returned item to alter what the row's actions use.
        return ((TrackListAdapter) list.getAdapter()).getItem(row);
    }

    /** Long-presses a row and picks the entry with the given title from its context menu. */
    static void contextMenu(Activity screen, int row, String entry) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Unlike RingtoneTest, the long-press result is not asserted here; a missing entry
        // surfaces below.
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Reached only when no entry title matches exactly.
        throw new AssertionError("no context menu entry " + entry);
    }

    /** The text of a section of the shown track info dialog, or null when the section is hidden. */
    private static String section(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(id);
        // Only VISIBLE counts, so both INVISIBLE and GONE sections give null.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static void assertTitleAndDescriptionOnly(String title, String description) {
        assertEquals(title, section(R.id.title_text));
        assertNull(section(R.id.artist_text));
        assertNull(section(R.id.album_text));
        assertNull(section(R.id.year_text));
        assertNull(section(R.id.shoutcast_text));
        assertEquals(description, section(R.id.description_text));
    }

    @Test
    public void bundledTrackInfoShowsTagsAndDescription() throws Exception {
        AppHost host = new AppHost();
        // The host's retriever reads no files: it is told the tags the asset holds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio606984/evening.ogg");
        // Builds the same key from the asset's own offset, matching what the screen will hand the
        // retriever.
        String source = "asset@" + afd.getStartOffset();
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio606984 screen = Robolectric.setupActivity(Audio606984.class);

        contextMenu(screen, 1, "Track info");
        // Idling lets the lookup finish and its result dialog show before the sections are read.
        AppHost.idle();

        assertEquals("Evening", section(R.id.title_text));
        assertEquals("Sample Artist", section(R.id.artist_text));
        assertEquals("Sample Album", section(R.id.album_text));
        assertEquals("2024", section(R.id.year_text));
        // A bundled track shows no stats section.
        assertNull(section(R.id.shoutcast_text));
        assertEquals("A short middle tone.", section(R.id.description_text));
    }

    /** Points a row of the screen at the given live stream. */
    private static void streamAt(Activity screen, int row, String url) {
        item(screen, row).url = url;
        // Marking the source as STREAM makes the lookup fetch stats instead of reading tags.
        item(screen, row).source = AudioItem.Source.STREAM;
    }

    @Test
    public void liveStreamInfoShowsServerStats() throws Exception {
        AppHost host = new AppHost();
        // The fields are read in parser order: current, status, peak, max, unique, bitrate, title.
        // So "3,1,5,32,4,64" gives "Listeners: 3 (4 unique)", peak 5, max 32 and 64 kbps, and
        // status 1 reads "Stream is online".
        String stream = statsServer("<html><body>3,1,5,32,4,64,Endless Tone</body></html>");
        String stats = "Stream is online\nListeners: 3 (4 unique)\nPeak listeners: 5\nMax listeners: 32\n"
                + "Bitrate: 64 kbps";
        Audio607862 radio = Robolectric.setupActivity(Audio607862.class);
        host.run();
        streamAt(radio, 1, stream);
        contextMenu(radio, 1, "Track info");
        AppHost.idle();
        // The song title from the page follows the row title after a blank line.
        assertEquals("Live radio\n\nEndless Tone", section(R.id.title_text));
        assertEquals(stats, section(R.id.shoutcast_text));
        assertEquals("The live stream of the content server.", section(R.id.description_text));

        Audio606984 songs = Robolectric.setupActivity(Audio606984.class);
        // The songs screen uses the same lookup once its row is made a stream.
        streamAt(songs, 0, stream);
        contextMenu(songs, 0, "Track info");
        AppHost.idle();
        assertEquals("Morning\n\nEndless Tone", section(R.id.title_text));
        assertEquals(stats, section(R.id.shoutcast_text));
    }

    @Test
    public void streamWithoutUsablePageIsNotAskedAgain() throws Exception {
        AppHost host = new AppHost();
        String stream = statsServer("<html><body>Not found</body></html>");
        Audio607862 radio = Robolectric.setupActivity(Audio607862.class);
        host.run();
        streamAt(radio, 1, stream);
        Audio606984 songs = Robolectric.setupActivity(Audio606984.class);
        streamAt(songs, 0, stream);

        // Two rounds on two screens make four lookups in all.
        for (int ask = 0; ask < 2; ask++) {
            contextMenu(radio, 1, "Track info");
            AppHost.idle();
            assertTitleAndDescriptionOnly("Live radio", "The live stream of the content server.");
            ShadowDialog.getLatestDialog().dismiss();
            contextMenu(songs, 0, "Track info");
            AppHost.idle();
            assertTitleAndDescriptionOnly("Morning", "A short bright tone.");
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Only two fetches, one per screen: after an unusable page each screen stores the URL in
        // lastBadHtml and does not ask it again.
        assertEquals(2, pageRequests.get());
        assertEquals(stream, radio.lastBadHtml);
        assertEquals(stream, songs.lastBadHtml);
    }

    @Test
    public void failureFallsBackToTitleAndDescription() throws Exception {
        new AppHost();
        Audio606984 screen = Robolectric.setupActivity(Audio606984.class);

        // An asset that can't be opened.
        item(screen, 0).url = "missing.ogg";
        contextMenu(screen, 0, "Track info");
        AppHost.idle();
        assertTitleAndDescriptionOnly("Morning", "A short bright tone.");
        // The failed lookup leaves no pending task behind.
        assertNull(screen.pendingTask);

        // An asset the retriever can't read (on a new screen: the host prepares a dialog only once).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        screen = Robolectric.setupActivity(Audio606984.class);
        contextMenu(screen, 2, "Track info");
        AppHost.idle();
        assertTitleAndDescriptionOnly("Night", "A short low tone.");
    }

    @Test
    public void cancellingProgressDialogCancelsLookup() throws Exception {
        AppHost host = new AppHost();
        // A bare stats line is enough for the parser, so stats would be found had the page been
        // fetched.
        String stream = statsServer("3,1,5,32,4,64,Endless Tone");
        Audio607862 screen = Robolectric.setupActivity(Audio607862.class);
        host.run();
        streamAt(screen, 1, stream);
        // The lookup waits here until the test lets it run.
        List<Runnable> lookups = new ArrayList<>();
        // The executor only queues lookups, so the cancel below happens before any lookup runs.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);

        contextMenu(screen, 1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        AppHost.idle();
        // The queued lookups run only after the cancel; they make no request and show nothing.
        lookups.forEach(Runnable::run);
        AppHost.idle();

        assertFalse(progress.isShowing());
        // The progress dialog is still the latest one, so no info dialog was shown.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
        assertEquals(0, pageRequests.get());
    }

    @Test
    public void rotatingWhileLookingUpABundledTrackShowsItsInfo() throws Exception {
        AppHost host = new AppHost();
        ActivityController<Audio607862> screen = Robolectric.buildActivity(Audio607862.class).setup();
        host.run();
        // The lookup is still running when the screen turns; its playlist then loads again.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        contextMenu(screen.get(), 0, "Track info");

        screen.recreate();
        // The host keeps no managed dialogs, so the test restores the progress dialog (id 3) as
        // Android does: created and prepared again on the new screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.get().showDialog(3);
        host.run();
        assertTitleAndDescriptionOnly("Welcome", "A short bundled greeting tone.");
    }

    @Test
    public void statsLineParser() {
        // Leading space, tags and a trailing newline are tolerated. Everything after the sixth
        // comma is the title, commas included.
        TrackInfo info = MetadataLoadTask.parse("<html><body> 3,0,5,32,4,128,Artist, Title</body></html>\n");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(5, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, Title", info.getSongTitle());

        // Six fields without a title give null, and so does a non-numeric field.
        assertNull(MetadataLoadTask.parse("3,1,5,32,4,128"));
        assertNull(MetadataLoadTask.parse("3,1,five,32,4,128,Title"));
    }

    @Test
    public void lookupReportsUnusablePageAndNoConnection() throws Exception {
        new AppHost();
        List<String> reports = new ArrayList<>();
        MetadataLoadTask.Callback callback = new MetadataLoadTask.Callback() {
            @Override
            public void onResult(TrackInfo result) {
                // none() is compared by identity, so only that exact instance counts as "none".
                reports.add(result == TrackInfo.none() ? "none" : "info");
            }

            @Override
            public void onStatus(String url, int status) {
                reports.add(url + " " + status);
            }
        };
        String badPage = statsServer("<html><body>Server busy</body></html>");
        int closedPort;
        // The socket is opened and closed just to learn a port that nothing is listening on
        // afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String noServer = "http://127.0.0.1:" + closedPort + "/stream";

        new MetadataLoadTask(callback).execute(badPage);
        new MetadataLoadTask(callback).execute(noServer);
        AppHost.idle();

        // Status -1 marks the unusable page and -3 the refused connection, each reported with its
        // URL. Both statuses arrive before both "none" results.
        assertEquals(List.of(badPage + " -1", noServer + " -3", "none", "none"), reports);
    }
}
