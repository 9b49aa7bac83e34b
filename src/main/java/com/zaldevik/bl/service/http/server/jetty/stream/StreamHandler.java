/*
 * Jetty handler that upgrades suitable HTTP requests to WebSockets. Each new socket is produced by
 * one StreamCreator built from the serialization, event stream, connection collection and limits
 * given here. Because the collection and limits instances are shared, every connection this
 * handler creates is visible to their other users.
 */
package com.zaldevik.bl.service.http.server.jetty.stream;

import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.http.server.ClientConnectionLimits;
import com.zaldevik.bl.service.http.server.ServiceHttpServer;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class StreamHandler extends WebSocketHandler {

    private final Serialization serialization;
    private final ServiceEventStream eventStream;
    private final Collection<ServiceHttpServer.ClientConnection> clientConnections;
    private final ClientConnectionLimits connectionLimits;

    public StreamHandler(Serialization serialization, ServiceEventStream eventStream, Collection<ServiceHttpServer.ClientConnection> clientConnections, ClientConnectionLimits connectionLimits) {
        this.serialization = serialization;
        this.eventStream = eventStream;
        this.clientConnections = clientConnections;
        this.connectionLimits = connectionLimits;
    }

    @Override
    public void configure(WebSocketServletFactory webSocketServletFactory) {
        // Jetty calls configure while the handler starts. After that, every upgrade through this
        // handler uses this single creator and its shared state.
        webSocketServletFactory.setCreator(new StreamCreator(serialization, eventStream, clientConnections, connectionLimits));
    }

    @Override
    protected void doStart() throws Exception {
        // Only defers to the parent start, which sets up the WebSocket factory and calls
        // configure.
        super.doStart();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The parent upgrades WebSocket requests that match. Any other request is passed on to the
        // handler it wraps.
        super.handle(target, baseRequest, request, response);
    }
}
