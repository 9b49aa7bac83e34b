/*
 * Outgoing request built step by step, where each mutator returns a ClientRequest so calls can be
 * chained.
 */
package com.zaldevik.bl.http;

public interface ClientRequest {
    HttpMethod getHttpMethod();
    ClientRequest addQueryStringProperty(String key, String value);
    ClientRequest setHeaderProperty(String key, String value);
    ClientRequest writeBody(String body, String mimeType);
}
