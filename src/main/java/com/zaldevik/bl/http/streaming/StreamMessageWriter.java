/*
 * Outgoing side of the stream protocol, with one write method per message kind. Each write can
 * fail on transport with IOException or on encoding with SerializationException, while close
 * declares no checked exception.
 */
package com.zaldevik.bl.http.streaming;

import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;

import java.io.IOException;
import java.util.Collection;

public interface StreamMessageWriter {

    /**
     * Each write method here has a matching EventStream.Listener callback, and
     * StreamMessageHandler on the receiving side delivers the decoded message to that callback.
     */
    void writeError(ServiceException error) throws IOException, SerializationException;
    void writeEvent(StreamEvent event) throws IOException, SerializationException;
    void writeAddListener(RegistrationCriteria criteria) throws IOException, SerializationException;
    void writeRemoveListener(RegistrationCriteria criteria) throws IOException, SerializationException;
    void writeGetEvents(int fromSequence, Collection<StreamEvent> events) throws IOException, SerializationException;
    void writeGetCurrentSequence(int currentSequence) throws IOException, SerializationException;
    void close();
}
