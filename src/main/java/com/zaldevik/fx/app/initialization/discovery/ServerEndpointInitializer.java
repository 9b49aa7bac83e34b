/*
 * Picks the server endpoint to connect to. While discovery results are collected, the server is
 * asked to advertise every 500 ms. An endpoint is then chosen in one of two ways: it is the only
 * one found and its certificate is already in the key store, or its certificate passes the PIN
 * code the user enters. Returns null when no endpoint qualifies.
 */
package com.zaldevik.fx.app.initialization.discovery;

import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.discovery.ServerAdvertiser;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;
import com.zaldevik.bl.service.http.security.PinCode;
import com.zaldevik.fx.app.initialization.InitializationDialogs;
import com.zaldevik.fx.app.initialization.Initializer;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServerEndpointInitializer implements Initializer<ServerEndpoint> {
    private final Supplier<KeyStore> keyStoreSupplier;
    private final Iterable<ServerEndpoint> discovery;
    private final ServerAdvertiser serverAdvertiser;
    private final InitializationDialogs initializationDialogs;

    public ServerEndpointInitializer(Supplier<KeyStore> keyStoreSupplier, Iterable<ServerEndpoint> discovery, ServerAdvertiser serverAdvertiser, InitializationDialogs initializationDialogs) {
        this.keyStoreSupplier = keyStoreSupplier;
        this.discovery = discovery;
        this.serverAdvertiser = serverAdvertiser;
        this.initializationDialogs = initializationDialogs;
    }

    @Override
    public ServerEndpoint initialize() throws Exception {
        Set<ServerEndpoint> endpoints = new HashSet<>();
        // Each call gets its own executor; shutdown in the finally stops the periodic advertising,
        // because periodic tasks do not continue after shutdown by default.
        ScheduledExecutorService requestEndpointService = Executors.newSingleThreadScheduledExecutor();
        try {
            requestEndpointService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Failures are only printed, and the task runs again 500 ms later, because
                        // the exception does not escape and suppress later runs.
                        serverAdvertiser.advertise(null, 0);
                    } catch (IOException | SerializationException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 500, TimeUnit.MILLISECONDS);

            for (ServerEndpoint endpoint : discovery) {
                // Endpoints without a certificate can be neither pinned nor trusted, so they are
                // dropped; the set also drops duplicates by equals.
                if (endpoint != null && endpoint.getCertificate() != null) {
                    endpoints.add(endpoint);
                }
            }
        } finally {
            requestEndpointService.shutdown();
        }

        if (endpoints.size() == 1) {
            ServerEndpoint endpoint = endpoints.iterator().next();
            if (keyStoreSupplier.get().getCertificateAlias(endpoint.getCertificate()) != null) {
                return endpoint;
            }
        }

        if (endpoints.size() > 0) {
            // Reached with several endpoints, or with one whose certificate is not yet trusted; a
            // null PIN leads to returning null. HashSet order is unspecified, so if several
            // certificates pass the test, which one is returned is not fixed.
            PinCode pinCode = initializationDialogs.requestPinCode();
            if (pinCode != null) {
                for (ServerEndpoint endpoint : endpoints) {
                    if (pinCode.test(endpoint.getCertificate())) {
                        return endpoint;
                    }
                }
            }
        }

        return null;
    }
}
