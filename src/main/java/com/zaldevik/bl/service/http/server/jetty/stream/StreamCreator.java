/*
 * Runs for each WebSocket upgrade request and decides whether to accept it, based on the
 * connection limits for the client's certificate. A refused request gets a 503 error and no
 * socket. An accepted request gets a new JettyEventStream, which is recorded as a ClientConnection
 * both in the limits and in the shared collection. Two listeners are then attached to the stream:
 * a ServerStreamListener that connects it to the service event stream, and a listener that removes
 * the connection from the shared collection when the client disconnects.
 */
package com.zaldevik.bl.service.http.server.jetty.stream;

import com.zaldevik.bl.http.server.ServerStreamListener;
import com.zaldevik.bl.http.streaming.EventStream;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.service.http.server.ClientConnectionLimits;
import com.zaldevik.bl.service.http.server.ServiceHttpServer;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.concurrent.Executors;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

public class StreamCreator implements WebSocketCreator {

    private final Serialization serialization;
    private final ServiceEventStream eventStream;
    private final Collection<ServiceHttpServer.ClientConnection> clientConnections;
    private final ClientConnectionLimits connectionLimits;

    public StreamCreator(Serialization serialization, ServiceEventStream eventStream,Collection<ServiceHttpServer.ClientConnection> clientConnections,ClientConnectionLimits connectionLimits) {
        this.serialization = serialization;
        this.eventStream = eventStream;
        this.clientConnections = clientConnections;
        this.connectionLimits = connectionLimits;
    }

    @Override
    public Object createWebSocket(ServletUpgradeRequest servletUpgradeRequest, ServletUpgradeResponse servletUpgradeResponse) {

        // Only the first certificate of the client's chain is checked against the limits and
        // stored with the connection.
        Certificate certificate = servletUpgradeRequest.getCertificates()[0];

        if (!connectionLimits.withinLimits(certificate)) {
            try {
                servletUpgradeResponse.sendError(503,"Device connection limit reached");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returning null from a WebSocketCreator tells Jetty not to create a socket, so the
            // request ends with the error sent above.
            return null;
        }

        final JettyEventStream messager = new JettyEventStream(serialization);

        final ServiceHttpServer.ClientConnection connection = new ServiceHttpServer.ClientConnection(servletUpgradeRequest.getRemoteSocketAddress().getAddress(),certificate,messager);
        // The connection counts toward its certificate's limit before the socket is handed back to
        // Jetty.
        connectionLimits.connected(connection);
        clientConnections.add(connection);
        // Each connection gets its own single-thread executor, so the server listener's work for
        // this client runs on one thread, in order.
        messager.addListener(ServerStreamListener.create(eventStream, messager, Executors.newSingleThreadExecutor()));
        // This listener uses only disconnected; every other callback does nothing.
        messager.addListener(new EventStream.Listener() {
            @Override
            public void notify(ServiceException error) {
                //ignore
            }

            @Override
            public void notify(StreamEvent event) {
                //ignore
            }

            @Override
            public void removeListener(RegistrationCriteria criteria) {
                //ignore
            }

            @Override
            public void addListener(RegistrationCriteria criteria) {
                //ignore
            }

            @Override
            public void getEvents(int fromSequence, Collection<StreamEvent> events) {
                //ignore
            }

            @Override
            public void getCurrentSequence(int currentSequence) {
                //ignore
            }

            @Override
            public void disconnected() {
                // It removes the same ClientConnection object that was added above, so the shared
                // collection follows the lifetime of the socket.
                clientConnections.remove(connection);
            }
        });
        return messager;
    }
}
