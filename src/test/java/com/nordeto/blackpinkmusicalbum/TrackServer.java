/*
 * Serves in-memory byte arrays by request path over HTTP on the loopback address and records the
 * Accept header of every request. Paths without a body get 404. One path can be held so that its
 * response stalls halfway until release or close is called. mp3 builds bodies to serve, with or
 * without a tag.
 */
package com.nordeto.blackpinkmusicalbum;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on this machine that serves track files, as the README's server does. A file
 * can be held back: its first half goes out, the rest once release is called.
 */
final class TrackServer implements AutoCloseable {
    /**
     * Filled in arrival order, 404 requests included, with "null" when a request sent no Accept
     * header.
     */
    final List<String> accepted = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the handler reads it on the server's own threads.
     */
    private volatile String heldPath;
    private final HttpServer server;

    /**
     * On the port of an address such as the app's track_server setting.
     */
    TrackServer(String address) throws IOException {
        // Only the port of the address is used; the server always binds 127.0.0.1.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(address).getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepted.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            byte[] body = files.get(path);
            if (body == null) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            // The full length is declared up front, so while a file is held the client sees an
            // unfinished body: for a 20-frame file with no tag, 4170 of 8340 bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals(heldPath)) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    // The latch counts down only once, so after release no held response waits
                    // again; if it times out, the rest is sent anyway.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TrackServer serve(String path, String type, byte[] body) {
        files.put(path, body);
        types.put(path, type);
        return this;
    }

    /**
     * Only one path can be held; a later call replaces the earlier one.
     */
    TrackServer hold(String path) {
        heldPath = path;
        return this;
    }

    void release() {
        release.countDown();
    }

    @Override
    public void close() {
        // Releasing first lets a handler that is waiting on a held file finish instead of sitting
        // out its ten seconds.
        release();
        server.stop(0);
    }

    /**
     * A small MP3 file: an ID3v2 tag when artist is given, then silent MPEG-1 Layer III frames
     * (128 kbit/s, 44.1 kHz, 417 bytes each).
     */
    static byte[] mp3(String artist, String album, String genre, String year) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With no artist, no tag is written and the bytes begin with the first frame.
        if (artist != null) {
            ID3v24Tag tag = new ID3v24Tag();
            tag.setArtist(artist);
            tag.setAlbum(album);
            tag.setGenreDescription(genre);
            tag.setYear(year);
            try {
                out.write(tag.toBytes());
            } catch (com.mpatric.mp3agic.NotSupportedException e) {
                throw new IOException(e);
            }
        }
        // Each frame is a four-byte header and zero bytes, so the audio part is always 8340 bytes.
        for (int i = 0; i < 20; i++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            out.write(frame);
        }
        return out.toByteArray();
    }
}
