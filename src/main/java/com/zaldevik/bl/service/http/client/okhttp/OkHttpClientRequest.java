/*
 * Mutable OkHttp request under construction. Query parameters go straight into the URL builder,
 * headers into a map, and the body is held until build turns them into an immutable Request;
 * setters return this for chaining.
 */
package com.zaldevik.bl.service.http.client.okhttp;

import com.zaldevik.bl.http.ClientRequest;
import com.zaldevik.bl.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpClientRequest implements ClientRequest {

    private final HttpMethod method;
    private final HttpUrl.Builder url;
    private final Map<String, String> headers;
    private RequestBody requestBody;

    public OkHttpClientRequest(HttpUrl.Builder url, HttpMethod method) {
        this.method = method;
        this.url = url;
        this.headers = new HashMap<>();
    }

    @Override
    public HttpMethod getHttpMethod() {
        return this.method;
    }

    @Override
    public ClientRequest addQueryStringProperty(String key, String value) {
        url.addQueryParameter(key, value);
        return this;
    }

    @Override
    public ClientRequest setHeaderProperty(String key, String value) {
        // Headers are keyed by name, so setting the same header twice keeps only the last value.
        headers.put(key, value);
        return this;
    }

    @Override
    public ClientRequest writeBody(String body, String mimeType) {
        // A later writeBody call replaces the earlier body.
        requestBody = RequestBody.create(MediaType.parse(mimeType), body);
        return this;
    }

    public Request build() {
        return new Request.Builder()
                .url(url.build())
                .method(method.name(), requestBody)
                .headers(Headers.of(headers))
                .build();
    }
}
