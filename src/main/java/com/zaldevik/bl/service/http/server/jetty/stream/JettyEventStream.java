/*
 * Serves one client as an event stream over a WebSocket, carrying messages both ways. Outgoing
 * messages pass through messageWriter, a delegate that forwards to whatever writer writerImpl
 * holds at the time. Closing swaps that writer for Stub.of(StreamMessageWriter.class) and then
 * closes the session. Incoming text goes to handler, which deserializes it and notifies the
 * registered listeners. When the socket closes, the handler publishes a disconnect.
 */
package com.zaldevik.bl.service.http.server.jetty.stream;

import com.zaldevik.bl.http.streaming.AbstractStreamMessageWriter;
import com.zaldevik.bl.http.streaming.EventStream;
import com.zaldevik.bl.http.streaming.StreamMessageHandler;
import com.zaldevik.bl.http.streaming.StreamMessageWriter;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.util.Delegate;
import com.zaldevik.bl.util.reflect.Stub;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.api.WebSocketException;
import org.eclipse.jetty.websocket.api.WriteCallback;

public class JettyEventStream extends WebSocketAdapter implements EventStream {

    private final StreamMessageWriter messageWriter;
    private final StreamMessageHandler handler;

    public JettyEventStream(Serialization serialization) {
        // The reference is needed because the anonymous writer must replace itself on close, and
        // the delegate built from it below must see that change. The messageWriter field cannot be
        // used for this because it is not yet assigned.
        final AtomicReference<StreamMessageWriter> writerImpl = new AtomicReference<>();

        writerImpl.set(new AbstractStreamMessageWriter(serialization) {
            @Override
            public void close() {
                // The swap happens before the session closes, so any write made while closing or
                // afterwards goes to the stub instead of the socket.
                writerImpl.set(Stub.of(StreamMessageWriter.class));
                // The adapter drops its session once the socket has closed.
                Session session = JettyEventStream.this.getSession();
                if (session != null) {
                    session.close();
                }
            }

            @Override
            protected void writeString(String message) throws IOException {
                try {
                    RemoteEndpoint remote = getRemote();
                    if (remote == null) {
                        // the socket has closed: nothing is sent
                        return;
                    }
                    // The send is asynchronous, so a failure is reported later through writeFailed
                    // and not thrown here.
                    remote.sendString(message, new WriteCallback() {
                        @Override
                        public void writeFailed(Throwable throwable) {
                            // WriteCallback has no close method of its own, so this calls the
                            // enclosing writer's close. A failed send therefore shuts down the
                            // whole stream.
                            close();
                        }

                        @Override
                        public void writeSuccess() {
                            //nothing to do
                        }
                    });
                } catch (WebSocketException ignored) {
                    // A synchronous send failure closes the stream through the delegate. At this
                    // point the delegate still forwards to this same writer, so the effect is the
                    // same as close().
                    messageWriter.close();
                }
            }
        });

        // Every write and close from outside the class goes through this delegate. It always
        // forwards to the current content of writerImpl.
        this.messageWriter = Delegate.fromReference(StreamMessageWriter.class, writerImpl);
        this.handler = new StreamMessageHandler(serialization);
    }

    @Override
    public void onWebSocketConnect(Session sess) {
        super.onWebSocketConnect(sess);
        // In Jetty an idle timeout of 0 means no timeout, so a stream that stays quiet for a long
        // time is not dropped.
        sess.setIdleTimeout(0);
    }

    public void onWebSocketClose(int statusCode,String reason) {
        super.onWebSocketClose(statusCode, reason);
        // Listeners hear of the disconnect only after the adapter has handled the close.
        // StreamCreator relies on this callback to remove the client connection.
        handler.publishDisconnected();
    }

    public void onWebSocketText(String message) {
        try {
            handler.handleMessage(message);
        } catch (SerializationException e) {
            try {
                // A message that cannot be deserialized gets an error reply on the same socket,
                // and the connection stays open.
                writeError(new ServiceException("unable to deserialize message",e));
            } catch (IOException|SerializationException e1) {
                // If the error reply also fails, the failure is only printed and the socket is
                // left as it is.
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void addListener(Listener listener) {
        handler.addListener(listener);
    }

    @Override
    public void writeError(ServiceException error) throws IOException, SerializationException {
        messageWriter.writeError(error);
    }

    @Override
    public void writeEvent(StreamEvent event) throws IOException, SerializationException {
        messageWriter.writeEvent(event);
    }

    @Override
    public void writeAddListener(RegistrationCriteria criteria) throws IOException, SerializationException {
        messageWriter.writeAddListener(criteria);
    }

    @Override
    public void writeRemoveListener(RegistrationCriteria criteria) throws IOException, SerializationException {
        messageWriter.writeRemoveListener(criteria);
    }

    @Override
    public void writeGetEvents(int fromSequence, Collection<StreamEvent> events) throws IOException, SerializationException {
        messageWriter.writeGetEvents(fromSequence,events);
    }

    @Override
    public void writeGetCurrentSequence(int currentSequence) throws IOException, SerializationException {
        messageWriter.writeGetCurrentSequence(currentSequence);
    }

    @Override
    public void close() {
        // This closes through the delegate, which swaps in the stub and closes the session.
        // Repeated calls then reach only the stub.
        messageWriter.close();
    }
}
