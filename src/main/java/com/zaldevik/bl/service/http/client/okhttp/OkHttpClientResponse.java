package com.zaldevik.bl.service.http.client.okhttp;

import com.zaldevik.bl.http.ClientResponse;
import com.zaldevik.bl.http.HttpStatus;

import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.Response;

/**
 * A ClientResponse over an OkHttp response.
 */
public class OkHttpClientResponse implements ClientResponse {

    private final Response response;

    private OkHttpClientResponse(Response response) {
        this.response = response;
    }

    public static ClientResponse adapt(Response response) {
        return new OkHttpClientResponse(response);
    }

    @Override
    public String getHeaderProperty(String key) {
        return response.header(key);
    }

    @Override
    public HttpStatus getStatus() {
        return HttpStatus.fromCode(response.code());
    }

    @Override
    public String getMimeType() {
        MediaType contentType = response.body().contentType();
        // Only type and subtype, so parameters are dropped: "text/html; charset=utf-8" gives
        // "text/html".
        return contentType == null ? null : contentType.type() + "/" + contentType.subtype();
    }

    @Override
    public InputStream getBody() {
        // The body stream can be read only once.
        return response.body().byteStream();
    }

    @Override
    public void close() {
        // After this the stream from getBody can no longer be read.
        response.body().close();
    }
}
