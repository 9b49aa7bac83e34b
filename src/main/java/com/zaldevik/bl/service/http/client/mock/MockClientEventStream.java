/*
 * Test double for a remote event stream that records messages instead of sending them. Each write
 * method forwards to one MockStreamMessageWriter, which a test reads through getMockWriter, and
 * close closes that writer. The registered listener is only stored, so a test fetches it with
 * getListener and pushes events into the code under test itself.
 */
package com.zaldevik.bl.service.http.client.mock;

import com.zaldevik.bl.http.ClientRequest;
import com.zaldevik.bl.http.streaming.EventStream;
import com.zaldevik.bl.http.streaming.MockStreamMessageWriter;
import com.zaldevik.bl.http.streaming.RemoteEventStream;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.util.Cancellable;

import java.io.IOException;
import java.util.Collection;

public class MockClientEventStream implements RemoteEventStream {

    private final ClientRequest request;
    private final Serialization serialization;
    private final MockStreamMessageWriter mockWriter;
    /**
     * Holds a single listener, and a later addListener call replaces the earlier one rather than
     * adding to it.
     */
    private EventStream.Listener listener;

    public MockClientEventStream(ClientRequest request, Serialization serialization) {
        this.request = request;
        this.serialization = serialization;
        // Each stream owns its own writer, so writes from different streams opened by the driver
        // never mix.
        this.mockWriter = new MockStreamMessageWriter();
    }

    public EventStream.Listener getListener() {
        return listener;
    }

    public MockStreamMessageWriter getMockWriter() {
        return mockWriter;
    }

    @Override
    public void addListener(EventStream.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void writeError(ServiceException error) throws IOException, SerializationException {
        mockWriter.writeError(error);
    }

    @Override
    public void writeEvent(StreamEvent event) throws IOException, SerializationException {
        mockWriter.writeEvent(event);
    }

    @Override
    public void writeAddListener(RegistrationCriteria criteria) throws IOException, SerializationException {
        mockWriter.writeAddListener(criteria);
    }

    @Override
    public void writeRemoveListener(RegistrationCriteria criteria) throws IOException, SerializationException {
        mockWriter.writeRemoveListener(criteria);
    }

    @Override
    public void writeGetEvents(int fromSequence, Collection<StreamEvent> events) throws IOException, SerializationException {
        mockWriter.writeGetEvents(fromSequence, events);
    }

    @Override
    public void writeGetCurrentSequence(int currentSequence) throws IOException, SerializationException {
        mockWriter.writeGetCurrentSequence(currentSequence);
    }

    @Override
    public void close() {
        // Closes only the recording writer; the stored listener stays set.
        mockWriter.close();
    }

    @Override
    public Cancellable addPingListener(RemoteEventStream.PingListener pingListener) {
        // No ping is measured here: null is returned instead of a Cancellable, and no ping
        // listener is ever notified.
        return null;
    }
}
