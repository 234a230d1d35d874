/*
 * Stands in for the remote content host that the app's playlists name (http://localhost:8000/):
 * it serves the remote playlists (/playlist.m3u, /playlist.pls) and their audio files from
 * stubs/content, a live stream (/stream: an endless tone for as long as a client stays
 * connected) and that stream's SHOUTcast statistics page (/7.html), whose figures come from the
 * stream's own connections.
 *
 * Run from the project folder: java stubs/ContentServer.java [port] [content folder]
 * (defaults 8000 and stubs/content). It listens on localhost only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves files from the root folder, rewriting the playlists' default base address to the port
 * actually served, plus an endless 440 Hz 8-bit mono WAV tone on /stream whose connection counts
 * feed the single comma-separated line on /7.html. All handlers run on a cached thread pool and
 * share the three static counters, which is why they are atomic or concurrent.
 */
public class ContentServer {
    private static final String PLAYLIST_BASE = "http://localhost:8000/";
    private static final String STREAM_TITLE = "Endless Tone";
    private static final int MAX_LISTENERS = 32;
    // The stream is 8-bit mono PCM at 8000 Hz, as are the files.
    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;

    private static final AtomicInteger currentListeners = new AtomicInteger();
    private static final AtomicInteger peakListeners = new AtomicInteger();
    private static final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        final Path root = Paths.get(args.length > 1 ? args[1] : "stubs/content").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serveFile(exchange, root, port));
        server.createContext("/stream", ContentServer::serveStream);
        server.createContext("/7.html", ContentServer::serveStats);
        // One thread per exchange, so that a stream listener does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Content server on http://localhost:" + port + "/ serving " + root);
    }

    private static void serveFile(HttpExchange exchange, Path root, int port) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        byte[] body = Files.readAllBytes(file);
        if (name.endsWith(".m3u") || name.endsWith(".pls")) {
            // The playlists name the default port; point them at the port actually served.
            String text = new String(body, StandardCharsets.UTF_8);
            body = text.replace(PLAYLIST_BASE, "http://localhost:" + port + "/").getBytes(StandardCharsets.UTF_8);
        }
        String type = name.endsWith(".m3u") ? "audio/x-mpegurl"
                : name.endsWith(".pls") ? "audio/x-scpls"
                : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
        send(exchange, 200, type, body);
    }

    /**
     * A WAV header with no known length, then a 440 Hz tone in real time until the client leaves.
     */
    private static void serveStream(HttpExchange exchange) throws IOException {
        listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(currentListeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader());
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            long sample = 0;
            while (true) {
                for (int i = 0; i < chunk.length; i++, sample++) {
                    chunk[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            currentListeners.decrementAndGet();
            exchange.close();
        }
    }

    private static byte[] wavHeader() {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        header.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);
        header.putShort((short) 1).putShort((short) 8);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }

    /**
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     */
    private static void serveStats(HttpExchange exchange) throws IOException {
        // STREAMSTATUS is always 1 here, and the unique count keeps every address ever seen
        // because nothing removes one on disconnect; a SHOUTcast server reports 0 when no source
        // is connected and counts unique addresses among current listeners.
        String line = currentListeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + BITRATE_KBPS + "," + STREAM_TITLE;
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
