/*
 * In-memory ClientDriver for tests that sends every request through one MockServerClient instead
 * of a network. newRequest only sets the method on that shared server client and returns its
 * single client request, so the URI is ignored and one request is live at a time. The test reads
 * the server side through getServerRequest and getServerResponse, and execute returns the prepared
 * client response whatever request is passed. The last stream opened is kept so the test can
 * inspect it.
 */
package com.zaldevik.bl.service.http.client.mock;

import com.zaldevik.bl.http.ClientDriver;
import com.zaldevik.bl.http.ClientRequest;
import com.zaldevik.bl.http.ClientResponse;
import com.zaldevik.bl.http.HttpMethod;
import com.zaldevik.bl.http.ServerRequest;
import com.zaldevik.bl.http.ServerResponse;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.mock.MockServerClient;
import com.zaldevik.bl.http.streaming.RemoteEventStream;
import com.zaldevik.bl.serialization.Serialization;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class MockClientDriver implements ClientDriver {

    private MockServerClient serverClient;
    private MockClientEventStream messager;

    public MockClientDriver() {
        // The method is GET until newRequest switches it.
        this.serverClient = new MockServerClient(HttpMethod.GET);
    }

    @Override
    public ClientRequest newRequest(HttpEndpoint endpoint) {
        return newRequest(endpoint.getHttpMethod(), endpoint.getUri());
    }

    @Override
    public ClientRequest newRequest(HttpMethod method, String uri) {
        serverClient.setMethod(method);
        return serverClient.getClientRequest();
    }

    public ServerRequest getServerRequest() {
        return serverClient.getServerRequest();
    }

    public ServerResponse getServerResponse() { return serverClient.getServerResponse(); }

    @Override
    public ClientResponse execute(ClientRequest request) throws IOException {
        return serverClient.getClientResponse();
    }

    /**
     * Returns the stream most recently opened by openStream, or null if none has been opened.
     */
    public MockClientEventStream getMessager() {
        return messager;
    }

    @Override
    public RemoteEventStream openStream(ClientRequest request, Serialization serialization, int timeout, TimeUnit timeUnit) {
        // Each call replaces the stored stream, so only the latest stream is reachable through
        // getMessager.
        messager = new MockClientEventStream(request, serialization);
        return messager;
    }

    @Override
    public String getServerUrl() {
        // The mock has no server URL, so null is returned.
        return null;
    }

    @Override
    public ClientDriver fork() {
        return this; // this driver can't fork
    }

    @Override
    public ClientDriver fork(String serverUrl) {
        return this; // this driver can't change its url
    }
}
