/*
 * Standalone ServerResponse that records the status, headers and body. The body is decoded as
 * UTF-8 text when its stream is closed, and the body and headers can then be read back through the
 * getters.
 */
package com.zaldevik.bl.http.mock;

import com.zaldevik.bl.http.HttpStatus;
import com.zaldevik.bl.http.ServerResponse;
import com.zaldevik.bl.service.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MockServerResponse implements ServerResponse {

    private final Map<String, String> headers = new HashMap<>();
    private String mimeType;
    private String body;
    private HttpStatus status;
    private ServiceException error;

    @Override
    public OutputStream bodyWriter(String mimeType) throws IOException {
        // The MIME type argument is discarded and each call gives a new buffer. body is set only
        // on close, so it stays null if the stream is never closed.
        return new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                super.close();
                // Converts the bytes only after super.close, and a later writer's close replaces
                // the earlier text.
                MockServerResponse.this.body = new String(toByteArray(), StandardCharsets.UTF_8);
            }
        };
    }

    @Override
    public void setStatus(HttpStatus status) {
        this.status = status;
    }

    @Override
    public void setHeaderProperty(String key, String value) {
        // Setting the same key again replaces the earlier value.
        this.headers.put(key, value);
    }

    public String getBody() {
        return body;
    }

    public String getHeaderProperty(String key) {
        return this.headers.get(key);
    }
}
