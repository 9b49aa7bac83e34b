/*
 * Chooses where the HTTP client connects: to a server endpoint when the supplier yields one,
 * otherwise to a local server on this machine if the user agrees, and failing both it throws
 * ServerEndpointNotFoundException.
 */
package com.zaldevik.fx.app.initialization.service;

import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;
import com.zaldevik.fx.app.initialization.InitializationDialogs;
import com.zaldevik.fx.app.initialization.Initializer;
import com.zaldevik.fx.app.initialization.exception.ServerEndpointNotFoundException;
import com.zaldevik.fx.app.initialization.service.http.ServiceHttpConfiguration;
import com.google.common.base.Supplier;

public class ClientConfigurationInitializer implements Initializer<ServiceHttpConfiguration> {

    private final Supplier<ServerEndpoint> serverEndpointSupplier;
    private final Serialization serialization;
    private final InitializationDialogs initializationDialogs;
    private final boolean clientOnly;

    public ClientConfigurationInitializer(Supplier<ServerEndpoint> serverEndpointSupplier, Serialization serialization, InitializationDialogs initializationDialogs, boolean clientOnly) {
        this.serverEndpointSupplier = serverEndpointSupplier;
        this.serialization = serialization;
        this.initializationDialogs = initializationDialogs;
        this.clientOnly = clientOnly;
    }

    @Override
    public ServiceHttpConfiguration initialize() throws Exception {
        ServerEndpoint endpoint = serverEndpointSupplier.get();

        // A supplied endpoint wins without any prompt and gives a configuration flagged false with
        // its host and port. Without an endpoint the user is asked only when clientOnly is false,
        // and agreeing yields a configuration flagged true for localhost on port 16123.
        if (endpoint != null) {
            return new ServiceHttpConfiguration(false, endpoint.getHost(), endpoint.getPort(), serialization);
        } else if (!clientOnly && initializationDialogs.requestSetAsServer()) {
            //TODO Set this port, not a magic number.
            return new ServiceHttpConfiguration(true, "localhost", 16123, serialization);
        } else {
            // Reached when there is no endpoint and either clientOnly is set, which skips the
            // dialog entirely through short-circuit evaluation, or the user declines to act as the
            // server.
            throw new ServerEndpointNotFoundException();
        }
    }
}
