/*
 * Test helper that starts a local HTTP server and registers fixed responses per path, which can
 * hold back all but the first byte until a latch opens so callers can observe a partly received
 * body. Start it, register paths, build URLs with the real port, then stop it.
 */
package com.solrara.lagubtskpop;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 that serves tracks; any other path answers 404.
 */
final class TrackServer {

    private final HttpServer server;

    TrackServer() throws IOException {
        // Port 0 lets the OS choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Serves body at path as contentType. With a gate, it sends the first byte, then the rest
     * once the gate opens.
     */
    void serve(String path, String contentType, byte[] body, CountDownLatch gate) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body needs at least one byte, or this write throws.
                out.write(body, 0, 1);
                out.flush();
                if (gate != null) {
                    // The await result is ignored, so after ten seconds the rest is sent even if
                    // the gate never opened.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 1, body.length - 1);
            } catch (InterruptedException ex) {
                // On interrupt the rest is never written and the response ends short of the
                // declared length.
                Thread.currentThread().interrupt();
            }
        });
    }

    void stop() {
        server.stop(0);
    }
}
