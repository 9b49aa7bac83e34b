/*
 * When the HTTP configuration describes a local server, starts advertising that server's
 * certificate and port through a ServerAdvertiser; any other configuration does nothing. Two tasks
 * share the executor: one runs until the executor shuts down, scanning the endpoint collection and
 * advertising whenever it sees an endpoint with no certificate and port 0, and the other repeats
 * the advertisement on a fixed schedule. Errors from an advertisement are printed and both tasks
 * keep running.
 */
package com.zaldevik.fx.app.initialization.service;

import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.discovery.ServerAdvertiser;
import com.zaldevik.bl.service.discovery.beans.ServerEndpoint;
import com.zaldevik.fx.app.initialization.InitializationConsumer;
import com.zaldevik.fx.app.initialization.service.http.ServiceHttpConfiguration;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AdvertiseServer implements InitializationConsumer<ServiceHttpConfiguration> {

    private final Supplier<Certificate> certificateSupplier;
    private final ScheduledExecutorService executorService;
    private final int interval;
    private final TimeUnit unit;
    private final ServerAdvertiser serverAdvertiser;
    private final Iterable<ServerEndpoint> serverEndpoints;

    public AdvertiseServer(Supplier<Certificate> certificateSupplier, ScheduledExecutorService executorService,
                           int interval, TimeUnit unit, ServerAdvertiser serverAdvertiser,
                           Iterable<ServerEndpoint> serverEndpoints) {
        this.certificateSupplier = certificateSupplier;
        this.executorService = executorService;
        this.interval = interval;
        this.unit = unit;
        this.serverAdvertiser = serverAdvertiser;
        this.serverEndpoints = serverEndpoints;
    }

    @Override
    public void accept(ServiceHttpConfiguration input) throws Exception {
        if (input.isLocal()) {
            // The certificate and port are read once here and captured by both tasks, so later
            // changes to the supplier or to the configuration are not seen.
            final Certificate certificate = certificateSupplier.get();
            final int port = input.getPort();

            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // This loop keeps one executor thread occupied until shutdown, and it iterates
                    // the endpoint iterable again on every pass, so its current contents are
                    // checked each time.
                    while (!executorService.isShutdown()) {
                        for (ServerEndpoint endpoint : serverEndpoints) {
                            // Null entries are skipped; each endpoint that meets this condition
                            // triggers one advertisement per pass.
                            if (endpoint != null && endpoint.getCertificate() == null && endpoint.getPort() == 0) {
                                try {
                                    serverAdvertiser.advertise(certificate, port);
                                } catch (IOException | SerializationException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });

            executorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        serverAdvertiser.advertise(certificate, port);
                    } catch (IOException | SerializationException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, (int) Math.ceil(interval / 2.0), unit);
        }
    }
}
