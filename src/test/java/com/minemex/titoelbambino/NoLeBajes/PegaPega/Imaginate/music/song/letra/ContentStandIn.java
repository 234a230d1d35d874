/*
 * Runs stubs/ContentServer.java as a child Java process on a localhost port for the tests and
 * stops it in close(), which suits try-with-resources. start() picks any free port, while
 * onDefaultPort() uses 8000 and reuses a server already answering there. Both return only once the
 * server answers.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs the content stand-in (stubs/ContentServer.java) as a child process on localhost for the
 * tests, and stops it at the end.
 */
final class ContentStandIn implements AutoCloseable {
    static final int DEFAULT_PORT = 8000;

    final int port;
    private final Process process;

    private ContentStandIn(int port, Process process) {
        this.port = port;
        this.process = process;
    }

    /** On a free port. */
    static ContentStandIn start() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free loopback port; the socket is closed again
        // before the child binds that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        return start(port);
    }

    /**
     * On the port the Radio screen's track arrays name. A stand-in already serving there (started
     * as the README says) is used as it is; a port held by anything else is waited for.
     */
    static ContentStandIn onDefaultPort() throws Exception {
        // Up to 60 rounds one second apart, about a minute in all.
        for (int wait = 0; wait < 60; wait++) {
            if (isFree(DEFAULT_PORT)) {
                return start(DEFAULT_PORT);
            }
            // An answer that begins with the M3U header counts as the content server; the instance
            // gets no process, so close() leaves that server running.
            if (get(DEFAULT_PORT, "/playlist.m3u").startsWith("#EXTM3U")) {
                return new ContentStandIn(DEFAULT_PORT, null);
            }
            Thread.sleep(1000);
        }
        throw new IllegalStateException("localhost:" + DEFAULT_PORT + " is held by another program");
    }

    private static ContentStandIn start(int port) throws Exception {
        // The child uses the same java launcher as the test JVM and runs the source file directly,
        // with the path taken from the working directory.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "stubs/ContentServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        ContentStandIn standIn = new ContentStandIn(port, process);
        // Polls every 100 ms for up to 300 tries, about 30 s, and stops early if the process
        // exits; a body containing "<body>" shows the server is ready.
        for (int wait = 0; wait < 300 && process.isAlive(); wait++) {
            if (get(port, "/7.html").contains("<body>")) {
                return standIn;
            }
            Thread.sleep(100);
        }
        // Ends the child before failing, so no half-started process outlives the test.
        standIn.close();
        throw new IllegalStateException("The content stand-in did not start on port " + port);
    }

    String url(String path) {
        return "http://localhost:" + port + path;
    }

    /** The body of a GET, or "" when the stand-in does not answer. */
    static String get(int port, String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
            // Short timeouts keep the polling loops moving; any IOException, including an error
            // status raised by getInputStream, gives "".
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(2000);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return "";
        }
    }

    static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void close() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // destroy asks the process to end; if it has not ended within 5 s, it is killed
            // forcibly, with up to 5 s more of waiting.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        }
    }
}
