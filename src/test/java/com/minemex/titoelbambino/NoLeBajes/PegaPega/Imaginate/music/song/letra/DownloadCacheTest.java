/*
 * Each test builds an AppHost and sends download, delete or cancel requests, either as intents or
 * as context menu choices on a screen. It runs the started services with host.run() and then
 * checks the cache service's state and the files on disk. An HttpServer on a free loopback port
 * serves a fixed 20000-byte song, an HTML page and a slow song held back by latches. fetches
 * counts audio requests so that repeat downloads show up. Static cache maps are cleared before and
 * after each test.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download cache as the screens and AudioCacheService run it, against a content server on
 * 127.0.0.1 that each test starts and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    // The screens' context menu groups for cache and play, cache, cancel download
    private static final int CACHE_AND_PLAY = 11;
    private static final int CACHE = 12;
    private static final int CANCEL_DOWNLOAD = 13;

    /**
     * Each byte holds its index's low eight bits (SONG[300] is 44), so a file with bytes missing
     * or out of order fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[20000];
    static {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
    }

    /**
     * Counts requests to /audio/ only; the page and slow paths leave it alone.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * slowStarted opens once /slow.wav has sent its first 8192 bytes, and slowRelease lets it send
     * the rest.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * A thread pool lets the slow handler wait on one thread while other requests are served on
     * others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Cleared here as well as in stopServer, so a test never starts with maps left in the
        // static registry.
        forgetCacheMaps();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/audio/", exchange -> {
            fetches.incrementAndGet();
            send(exchange, "audio/wav", SONG);
        });
        server.createContext("/page", exchange -> send(exchange, "text/html", "<html></html>".getBytes("UTF-8")));
        // Sends the first part, then waits until the test lets the rest go
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 8192);
                out.flush();
                slowStarted.countDown();
                // Waits at most 5 s, so a test that never releases the latch still gets the whole
                // file afterwards.
                slowRelease.await(5, TimeUnit.SECONDS);
                out.write(SONG, 8192, SONG.length - 8192);
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releasing the latch first lets a waiting slow handler finish at once instead of holding
        // its thread for up to 5 s during shutdown.
        slowRelease.countDown();
        server.stop(0);
        executor.shutdownNow();
        forgetCacheMaps();
    }

    /** The registry of cache maps is static and outlives a test, as it outlives a service. */
    private static void forgetCacheMaps() {
        for (String name : Arrays.asList("audio_cache.dat", "Audio606984_cache.dat", "Audio607862_cache.dat")) {
            AudioCacheService.registerCache(name, null);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Explicit intent to AudioCacheService carrying the action and the track URL in
     * EXTRA_FROM_URI, which host.run() delivers to the bound instance.
     */
    private static Intent cacheIntent(AppHost host, String action, String url) {
        return new Intent(action, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    private static MenuItem contextItem(int category, int position) {
        // The item id carries the playlist position and the group id the action, so
        // contextItem(CACHE, 0) asks to cache the first track.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(category);
        return item;
    }

    /** Starts the Radio screen on a saved playlist of remote tracks, as its manager loads it. */
    private static Audio607862 radioWith(AppHost host, String... urls) throws IOException {
        List<AudioItem> items = new ArrayList<>();
        for (String url : urls) {
            // The title is the last path segment, so ".../audio/two.wav" is listed as "two.wav".
            items.add(new AudioItem(url, url.substring(url.lastIndexOf('/') + 1), "", AudioItem.Source.REMOTE));
        }
        Playlist playlist = new Playlist("Audio607862/playlist_1", "Radio", items);
        playlist.ownerName = Audio607862.class.getName();
        // Saved before the activity is created, so the screen loads this playlist when it starts.
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio607862_playlist.json");
        Audio607862 radio = Robolectric.setupActivity(Audio607862.class);
        // Runs the services the screen started while opening.
        host.run();
        return radio;
    }

    @Test
    public void downloadIntentCachesTrackOnceAndDeleteIntentRemovesIt() throws IOException {
        AppHost host = new AppHost();
        String url = base + "/audio/one.wav";
        host.app.startService(cacheIntent(host, AudioCacheService.ACTION_DOWNLOAD, url));
        host.run();
        // The bytes at the cache path must equal SONG exactly.
        File cached = new File(host.cacheService.getCachePath(url));
        assertArrayEquals(SONG, Files.readAllBytes(cached.toPath()));
        assertTrue(host.cacheService.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, host.cacheService.getCacheItem(url).state);

        // A file already in the cache is not fetched again, and its notification goes away
        host.app.startService(cacheIntent(host, AudioCacheService.ACTION_DOWNLOAD, url));
        host.run();
        // Still 1 after the second request, so the cached file was reused.
        assertEquals(1, fetches.get());
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());

        host.app.startService(cacheIntent(host, AudioCacheService.ACTION_DELETE, url));
        host.run();
        assertFalse(cached.exists());
        assertFalse(host.cacheService.isDownloaded(url));
    }

    @Test
    public void cacheAndPlayPlaysTheDownloadedFile() throws IOException {
        AppHost host = new AppHost();
        String url = base + "/audio/two.wav";
        // Two tracks, so that position 1 selects url and not the first entry.
        Audio607862 radio = radioWith(host, base + "/audio/one.wav", url);

        radio.onContextItemSelected(contextItem(CACHE_AND_PLAY, 1));
        host.run();
        assertTrue(host.cacheService.isDownloaded(url));
        assertTrue(host.audioService.isPlaying());
        assertEquals(url, host.audioService.getCurrentItem().url);
        // Played from the cached file, not streamed from the server
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AppHost host = new AppHost();
        String url = base + "/slow.wav";
        Audio607862 radio = radioWith(host, url);

        // The downloader is started by hand so that the download runs while the screen acts
        radio.onContextItemSelected(contextItem(CACHE, 0));
        // Registered in services, so the host.run() at the end hands later intents to this same
        // instance.
        FileDownloader downloader = Robolectric.setupService(FileDownloader.class);
        host.services.put(FileDownloader.class, downloader);
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        downloader.onStartCommand(download, 0, 1);
        // Returns once the first 8192 bytes are on their way, so the download is running when its
        // state is read.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // Delivers what the download posted to the main looper before the state is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.Status.DOWNLOADING, host.cacheService.getCacheItem(url).state);

        radio.onContextItemSelected(contextItem(CANCEL_DOWNLOAD, 0));
        // The cancel intent goes to the running downloader with start id 2, the way a second start
        // of a running service arrives.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Letting the server finish only now means the cancel is already in place when the rest of
        // the file arrives.
        slowRelease.countDown();
        host.run();
        String path = host.cacheService.getCachePath(url);
        assertEquals(CacheItem.Status.CANCELLED, host.cacheService.getCacheItem(url).state);
        assertFalse(host.cacheService.isDownloaded(url));
        assertFalse(new File(path).exists());
        // Neither the finished file nor the partial ".part" file may remain.
        assertFalse(new File(path + ".part").exists());
    }

    private static void saveCacheFile(AppHost host, String filename, String url) throws Exception {
        // A fresh map at default capacity with no eviction listener, holding one URL marked
        // downloaded and written under the given file name.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.DEFAULT_CAPACITY, null);
        map.setFileName(url, map.createFileName(url));
        map.setDownloaded(url, true);
        map.save(host.app, filename);
    }

    @Test
    public void cacheMapSurvivesServiceRestartWithBothSidesMerged() throws Exception {
        AppHost host = new AppHost();
        String shared = base + "/audio/one.wav";
        String own = base + "/audio/two.wav";
        // An earlier run left the shared cache file and the Songs screen's own one
        saveCacheFile(host, "audio_cache.dat", shared);
        saveCacheFile(host, "Audio606984_cache.dat", own);

        ActivityController<Audio606984> songs = Robolectric.buildActivity(Audio606984.class).setup();
        host.run();
        assertTrue(host.cacheService.isDownloaded(shared));
        assertTrue(host.cacheService.isDownloaded(own));
        // The Songs screen's own file is gone once its entries have been merged into the shared
        // map.
        assertFalse(host.app.getFileStreamPath("Audio606984_cache.dat").exists());

        // The service ends and saves its map; the maps in memory go with the process
        songs.pause().stop().destroy();
        host.cacheService.onDestroy();
        host.run();
        // With the static registry empty, the restarted service can learn the entries only from
        // the saved file.
        forgetCacheMaps();
        AudioCacheService restarted = Robolectric.setupService(AudioCacheService.class);
        // switchTo names the shared file, so both URLs must come back from it.
        restarted.switchTo("audio_cache.dat");
        host.run();
        assertTrue(restarted.isDownloaded(shared));
        assertTrue(restarted.isDownloaded(own));
    }

    @Test
    public void evictionPastCapacityDeletesTheEvictedFile() throws IOException {
        // The host is built only for what its constructor sets up, such as running AsyncTask work
        // inline.
        new AppHost();
        List<String> deleted = new ArrayList<>();
        // Capacity 1 means that adding a second key pushes out the first; the listener records
        // "<key> deleted" or "<key> kept", depending on whether its file went.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, result) -> deleted.add(key + (result ? " deleted" : " kept")));
        String first = base + "/audio/one.wav";
        map.setFileName(first, map.createFileName(first));
        // The file exists on disk before eviction, so a "deleted" result reflects a real removal.
        File file = new File(map.getPath(first));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);

        map.setFileName(base + "/audio/two.wav", "two.wav");
        // Runs any work the eviction posted before the file and the listener are checked.
        AppHost.idle();
        assertFalse(file.exists());
        assertFalse(map.hasItem(first));
        assertEquals(Arrays.asList(first + " deleted"), deleted);
    }

    @Test
    public void downloadRefusesAnHtmlAnswerAndWorksOnlyOnline() {
        AppHost host = new AppHost();
        String page = base + "/page";
        host.app.startService(cacheIntent(host, AudioCacheService.ACTION_DOWNLOAD, page));
        host.run();
        // The server answered 200 with text/html, and the cache marks that as ERROR without
        // leaving a file.
        assertEquals(CacheItem.Status.ERROR, host.cacheService.getCacheItem(page).state);
        assertFalse(new File(host.cacheService.getCachePath(page)).exists());

        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        // A disconnected Wi-Fi network as the active one makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String url = base + "/audio/one.wav";
        host.app.startService(cacheIntent(host, AudioCacheService.ACTION_DOWNLOAD, url));
        host.run();
        // Zero, because /page is not counted and the offline request never reached the server; the
        // URL is not even entered in the cache.
        assertEquals(0, fetches.get());
        assertFalse(host.cacheService.hasItem(url));
    }
}
