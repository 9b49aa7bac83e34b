/*
 * Incoming request as the server sees it: client certificate, method, single header and query
 * values, and the body as a string.
 */
package com.zaldevik.bl.http;

import java.security.cert.Certificate;

public interface ServerRequest {
    Certificate getCertificate();
    HttpMethod getHttpMethod();
    String getHeaderProperty(String key);
    String getQueryStringProperty(String key);
    String getBody();
}
