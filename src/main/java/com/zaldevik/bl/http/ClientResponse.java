/*
 * Received response; HttpClient.request reads its status and body, then closes it in a finally
 * block.
 */
package com.zaldevik.bl.http;

import java.io.InputStream;

public interface ClientResponse {
    String getHeaderProperty(String key);
    HttpStatus getStatus();
    String getMimeType();
    InputStream getBody();
    void close();
}
