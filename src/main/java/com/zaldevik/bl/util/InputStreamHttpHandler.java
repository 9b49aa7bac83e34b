package com.zaldevik.bl.util;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Answers each HTTP exchange with status 200 and copies the held input stream into the response
 * body.
 */
public class InputStreamHttpHandler implements HttpHandler {
    private final InputStream inputStream;
    private final long length;

    public InputStreamHttpHandler(InputStream inputStream) {
        // A length of 0 tells the HttpServer to send the body in chunks, so the size does not need
        // to be known in advance.
        this(inputStream, 0L);
    }

    public InputStreamHttpHandler(InputStream inputStream, long length) {
        this.inputStream = inputStream;
        this.length = length;
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        // Headers must be sent before the body is written; a length greater than zero promises
        // exactly that many bytes.
        httpExchange.sendResponseHeaders(200, length);
        // Closing the response body ends the exchange; the input stream itself is left open.
        try (OutputStream os = httpExchange.getResponseBody()) {
            ByteStreams.copy(inputStream, os);
        }
    }
}
