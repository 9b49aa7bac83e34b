/*
 * Server-side reply, built by setting the status and headers and writing the body to a stream
 * chosen by MIME type.
 */
package com.zaldevik.bl.http;

import java.io.IOException;
import java.io.OutputStream;

public interface ServerResponse {
    OutputStream bodyWriter(String mimeType) throws IOException;
    void setStatus(HttpStatus status);
    void setHeaderProperty(String key, String value);
}
