/*
 * Fetches a stream's statistics page on a background thread and turns it into TrackInfo.
 * doInBackground derives the page URL, readPage fetches it within size and time limits, and parse
 * splits the fields. Failures go through reportStatus before a none() result. The result goes to
 * the Callback when one was given, and otherwise to the TrackInfoListener through the superclass.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's SHOUTcast statistics page, 7.html on the
 * stream's host and port. The page's body is one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * where the song title may itself hold commas. When the page can't be had or used, the callback
 * first gets a status (STATUS_BAD_PAGE or STATUS_NO_CONNECTION, on the worker thread) and then
 * TrackInfo.none() as the result, so the caller still shows what it knows of the track.
 */
public class MetadataLoadTask extends TrackInfoTask<String> {
    public static final int STATUS_BAD_PAGE = -1;
    public static final int STATUS_NO_CONNECTION = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    // The page is a single short line; more than this is not a statistics page.
    private static final int MAX_PAGE_LENGTH = 4096;

    public interface Callback {
        void onResult(TrackInfo result);
        void onStatus(String url, int status);
    }

    private final Callback callback;

    public MetadataLoadTask(Callback callback) {
        // With a callback the superclass gets no listener, and onPostExecute sends the result to
        // the callback instead.
        super(null);
        this.callback = callback;
    }

    /**
     * The listener gets TrackInfo.none() when the page can't be had or used.
     */
    public MetadataLoadTask(TrackInfoListener listener) {
        super(listener);
        this.callback = null;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // A missing argument leaves streamUrl null. new URL(null) then throws
        // MalformedURLException, an IOException, so it is reported as no connection.
        String streamUrl = (params.length > 0) ? params[0] : null;
        String page;
        try {
            URL url = new URL(streamUrl);
            // Keeps the stream's protocol, host and port and replaces its path with /7.html. A
            // stream URL without a port gives -1, which means the protocol's default port.
            page = readPage(new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html"));
        } catch (IOException e) {
            reportStatus(streamUrl, STATUS_NO_CONNECTION);
            return TrackInfo.none();
        }
        // A null page (a status other than 200, or an oversized body) and an unparseable page are
        // both reported as a bad page.
        TrackInfo trackInfo = (page != null) ? parse(page) : null;
        if (trackInfo == null) {
            reportStatus(streamUrl, STATUS_BAD_PAGE);
            return TrackInfo.none();
        }
        return trackInfo;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback != null) {
            callback.onResult(trackInfo);
        } else {
            super.onPostExecute(trackInfo);
        }
    }

    private void reportStatus(String url, int status) {
        // No status is reported once the task is cancelled. The callback runs on this worker
        // thread, not on the main thread.
        if (callback != null && !isCancelled()) {
            callback.onStatus(url, status);
        }
    }

    /**
     * Null when the server answers with anything but 200 or the body is too long.
     */
    private static String readPage(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the stream itself, not the page, to clients that aren't browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                    // The length is checked after each chunk, so reading stops as soon as more
                    // than 4096 chars have arrived instead of reading the whole body.
                    if (page.length() > MAX_PAGE_LENGTH) {
                        return null;
                    }
                }
                return page.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Null when the line has fewer than seven fields or a figure isn't a number.
     */
    static TrackInfo parse(String page) {
        // Markup tags are stripped first. The limit of 7 keeps every comma after the sixth inside
        // the title, so "5,1,10,32,9,128,Song, Part 2" gives the title "Song, Part 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the page is not in the expected form. A trailing empty
        // title, as in "1,2,3,4,5,6,", still counts as a seventh field.
        if (fields.length < 7) {
            return null;
        }
        TrackInfo trackInfo = new TrackInfo();
        try {
            trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
            trackInfo.status = Integer.parseInt(fields[1].trim());
            trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
            trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
            trackInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
            trackInfo.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is passed on as split, without trimming here.
        trackInfo.setSongTitle(fields[6]);
        return trackInfo;
    }
}
