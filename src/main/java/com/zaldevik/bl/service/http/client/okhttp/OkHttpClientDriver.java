/*
 * ClientDriver backed by OkHttp. Requests are built against a fixed server base URL, run
 * synchronously on the shared OkHttpClient and adapted to the library's response type. openStream
 * upgrades a built request to a WebSocket and blocks until OkHttpEventStream reports it open or
 * the timeout passes. fork makes a driver with its own OkHttpClient copy, optionally aimed at
 * another server, so its cookie state can diverge from this one.
 */
package com.zaldevik.bl.service.http.client.okhttp;

import com.zaldevik.bl.http.ClientDriver;
import com.zaldevik.bl.http.ClientRequest;
import com.zaldevik.bl.http.ClientResponse;
import com.zaldevik.bl.http.HttpMethod;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.streaming.RemoteEventStream;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.exception.DeviceLimitExceededException;
import com.zaldevik.bl.util.time.TimeProvider;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ws.WebSocketCall;

/**
 * Driver for posting http requests and handling responses.
 */
public class OkHttpClientDriver implements ClientDriver {

    private final HttpUrl serverUrl;
    private final OkHttpClient client;

    public OkHttpClientDriver(String serverUrl, OkHttpClient client) {
        // The string must be a valid http or https URL, since HttpUrl.parse yields null otherwise.
        this.serverUrl = HttpUrl.parse(serverUrl);
        this.client = client;
    }

    public OkHttpClientDriver(HttpUrl serverUrl, OkHttpClient client) {
        this.serverUrl = serverUrl;
        this.client = client;
    }

    @Override
    public ClientRequest newRequest(HttpEndpoint endpoint) {
        return newRequest(endpoint.getHttpMethod(), endpoint.getUri());
    }

    @Override
    public ClientRequest newRequest(HttpMethod method, String uri) {
        // The uri is resolved relative to the server base URL, and the builder is left open so
        // that query parameters can still be added.
        return new OkHttpClientRequest(serverUrl.newBuilder(uri), method);
    }

    @Override
    public ClientResponse execute(ClientRequest clientRequest) throws IOException {
        // The cast means execute accepts only OkHttpClientRequest instances, which newRequest
        // produces.
        return OkHttpClientResponse.adapt(
                client.newCall(((OkHttpClientRequest) clientRequest).build()).execute()
        );
    }

    @Override
    public RemoteEventStream openStream(ClientRequest request, Serialization serialization, int timeout, TimeUnit timeUnit) throws IOException, DeviceLimitExceededException {
        try {
            // The derived client keeps this client's settings but disables the read timeout,
            // because a long-lived socket may stay quiet between messages.
            OkHttpClient client = this.client.newBuilder()
                    .readTimeout(0L, TimeUnit.NANOSECONDS) // don't timeout reads
                    .build();

            Request clientRequest = ((OkHttpClientRequest) request).build();
            WebSocketCall call = WebSocketCall.create(client, clientRequest);
            return OkHttpEventStream.open(call, TimeProvider.SYSTEM, serialization, timeout, timeUnit);
        } catch (TimeoutException e) {
            throw new IOException("unable to open stream", e);
        }
    }

    @Override
    public String getServerUrl() {
        return serverUrl.toString();
    }

    @Override
    public ClientDriver fork() {
        return fork(serverUrl);
    }

    @Override
    public ClientDriver fork(String serverUrl) {
        return fork(HttpUrl.parse(serverUrl));
    }

    public ClientDriver fork(HttpUrl serverUrl) {
        OkHttpClient.Builder builder = this.client.newBuilder();

        // Only this library's cookie jar is copied: the fork starts with the same cookies, but
        // later saves on either side do not reach the other. Any other jar is shared as is.
        if (this.client.cookieJar() instanceof OkHttpCookieJar) {
            builder.cookieJar(new OkHttpCookieJar((OkHttpCookieJar) this.client.cookieJar()));
        }

        OkHttpClient newClient = builder.build();

        return new OkHttpClientDriver(serverUrl, newClient);
    }
}
