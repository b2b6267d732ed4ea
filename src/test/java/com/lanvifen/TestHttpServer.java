/*
 * A loopback HTTP server on a free port. Each known path gets the same `AUDIO` bytes, sent as the
 * first 10 bytes, a flush, then the rest. For held.mp3 the handler waits between the two parts
 * until the latch is counted down, which `stop()` does, or 10 seconds pass. Each test creates its
 * own instance and builds addresses with `url()`.
 */
package com.lanvifen;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves on 127.0.0.1: /track.mp3 (audio), /page.html (HTML), /held.mp3 (audio whose second half
 * waits for release()), anything else 404.
 */
final class TestHttpServer {
    /**
     * The first write always sends 10 bytes, so this array must be at least that long.
     */
    static final byte[] AUDIO = "ID3 not really audio, but bytes to keep".getBytes();
    final CountDownLatch held = new CountDownLatch(1);
    final HttpServer server;

    TestHttpServer() throws IOException {
        // Port 0 lets the system choose a free port, and `url()` reads back the one actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String type = path.endsWith(".html") ? "text/html" : "audio/mpeg";
            if (path.endsWith("/track.mp3") || path.endsWith("/page.html") || path.endsWith("/held.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", type);
                // The full length is declared up front, so a client knows the total size even
                // while the second part is held back.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO, 0, 10);
                    out.flush();
                    if (path.endsWith("/held.mp3")) {
                        // If 10 seconds pass without a release, the wait ends and the rest of the
                        // body is sent anyway.
                        held.await(10, TimeUnit.SECONDS);
                    }
                    out.write(AUDIO, 10, AUDIO.length - 10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                // A length of -1 means the 404 response has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        // A cached thread pool lets other requests be served while one handler waits on held.mp3.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // Counting down first lets a waiting held.mp3 handler finish right away instead of waiting
        // out its 10 seconds.
        held.countDown();
        server.stop(0);
    }
}
