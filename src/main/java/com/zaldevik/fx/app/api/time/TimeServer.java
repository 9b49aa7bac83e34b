package com.zaldevik.fx.app.api.time;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;

/**
 * Serves the master's clock on port 8889: GET /get_time answers the current time in ISO form, which
 * TimeSyncManager reads; /stop_time_server stops it, so that a newer copy can take the port.
 */
public class TimeServer {
    static final int PORT = 8889;

    private HttpServer server;

    /**
     * A second call while running does nothing, so the port is bound only once.
     */
    public synchronized void startServer() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(PORT), 0);
        server.createContext("/get_time", exchange -> answer(exchange, new DateTime().toString()));
        server.createContext("/stop_time_server", exchange -> {
            answer(exchange, "stopping");
            // Stopping runs on its own thread so the "stopping" answer is written first and the
            // handler does not stop the server it runs in.
            new Thread(this::stopServer, "TimeServerStop").start();
        });
        server.start();
    }

    /**
     * Safe to call twice; a stopped server can be started again.
     */
    public synchronized void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
