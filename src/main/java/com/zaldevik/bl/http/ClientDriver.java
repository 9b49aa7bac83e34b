/*
 * Transport layer behind HttpClient. It builds requests from an endpoint or from a method and URI,
 * runs them into responses, and can open an event stream with a connect timeout. The fork methods
 * return another driver, optionally aimed at a different server URL.
 */
package com.zaldevik.bl.http;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.streaming.RemoteEventStream;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.exception.DeviceLimitExceededException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public interface ClientDriver {
    ClientRequest newRequest(HttpEndpoint httpEndpoint);
    ClientRequest newRequest(HttpMethod method, String uri);
    ClientResponse execute(ClientRequest request) throws IOException;
    RemoteEventStream openStream(ClientRequest request, Serialization format, int connectTimeout, TimeUnit connectTimeoutUnit) throws IOException, DeviceLimitExceededException;
    String getServerUrl();
    /**
     * HttpClient.fork wraps the result of this call in a new client that keeps the same
     * serialization and version objects.
     */
    ClientDriver fork();
    ClientDriver fork(String newServerUrl);
}
