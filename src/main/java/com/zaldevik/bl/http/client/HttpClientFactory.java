/*
 * Builds HttpClient objects that all share one ClientDriverFactory, SSLContext, serialization and
 * application version, so only the server URL differs from one client to the next.
 */
package com.zaldevik.bl.http.client;

import com.zaldevik.bl.http.ClientDriverFactory;
import com.zaldevik.bl.http.serialization.HttpSerialization;
import com.zaldevik.versioning.ApplicationVersion;

import javax.net.ssl.SSLContext;

public class HttpClientFactory {
    private final ClientDriverFactory clientDriverFactory;
    private final SSLContext sslContext;
    private final HttpSerialization serialization;
    private final ApplicationVersion applicationVersion;

    public HttpClientFactory(ClientDriverFactory clientDriverFactory, SSLContext sslContext, HttpSerialization serialization, ApplicationVersion applicationVersion) {
        this.clientDriverFactory = clientDriverFactory;
        this.sslContext = sslContext;
        this.serialization = serialization;
        this.applicationVersion = applicationVersion;
    }

    /**
     * Each call asks the driver factory for a driver for serverUrl, passes the same stored
     * SSLContext every time, and wraps the driver in a new HttpClient.
     */
    public HttpClient newClient(String serverUrl) {
        return new HttpClient(clientDriverFactory.newDriver(serverUrl, sslContext), serialization, applicationVersion);
    }
}
