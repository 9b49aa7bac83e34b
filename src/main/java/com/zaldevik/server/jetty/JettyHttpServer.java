package com.zaldevik.server.jetty;

import com.zaldevik.bl.http.HttpServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;

/**
 * An HttpServer over a Jetty server and the connector it listens on.
 */
public class JettyHttpServer implements HttpServer {
    private final ServerConnector connector;
    private final Server server;

    public JettyHttpServer(ServerConnector connector, Server server) {
        this.connector = connector;
        this.server = server;
    }

    @Override
    public String getLocalHost() {
        // The configured host, which is null when listening on all interfaces.
        return connector.getHost();
    }

    @Override
    public int getLocalPort() {
        // The port actually bound, which differs from the configured one when that is 0; -1 while
        // not open.
        return connector.getLocalPort();
    }

    @Override
    public void addListener(final Listener listener) {
        // Each call registers another Jetty listener; none is ever removed.
        server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
            @Override
            public void lifeCycleStarted(LifeCycle event) {
                listener.serverStarted();
            }

            @Override
            public void lifeCycleFailure(LifeCycle event, Throwable cause) {
                listener.serverError(cause);
            }

            @Override
            public void lifeCycleStopped(LifeCycle event) {
                listener.serverFinished();
            }
        });
    }

    /**
     * Starts listening and returns; a server that cannot start (a port in use) throws.
     */
    @Override
    public void start() {
        // Jetty's start throws a checked Exception; it is wrapped so the interface need not
        // declare it.
        try {
            server.start();
        } catch (Exception e) {
            // getPort is the configured port, which may be 0 rather than the one tried.
            throw new IllegalStateException("unable to start the server on port " + connector.getPort(), e);
        }
    }

    @Override
    public void shutdown() {
        // Wrapped like start, so callers only see IllegalStateException.
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
