package com.veltetro.masterankolibri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on loopback, on a free port, answering every path with one body. */
final class LoopbackServer implements AutoCloseable {
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    /**
     * @param contentType type of the answer
     * @param body the answer
     * @param pauseMillis pause after each kilobyte sent
     */
    LoopbackServer(final String contentType, final byte[] body, final long pauseMillis) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default. url() reads
        // the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is sent first as Content-Length, so the client knows the size before
            // the paced chunks arrive.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body goes in chunks of at most 1024 bytes with a pause after each one, the
                // last included. A 2500-byte body goes as 1024, 1024 and 452.
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    Thread.sleep(pauseMillis);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
    }

    /** Address of a path on this server. */
    String url(final String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
