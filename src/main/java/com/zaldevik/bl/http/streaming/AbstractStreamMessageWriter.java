/*
 * Turns each outgoing stream call into a typed message object, serializes it to a string and hands
 * that string to a subclass to send. Every write method funnels through writeStreamMessage, so
 * serialization always happens before any text is written. Subclasses supply only the transport,
 * through writeString and close.
 */
package com.zaldevik.bl.http.streaming;

import com.zaldevik.bl.http.streaming.messages.StreamAddListenerMessage;
import com.zaldevik.bl.http.streaming.messages.StreamErrorMessage;
import com.zaldevik.bl.http.streaming.messages.StreamEventMessage;
import com.zaldevik.bl.http.streaming.messages.StreamGetCurrentSequenceMessage;
import com.zaldevik.bl.http.streaming.messages.StreamGetEventsMessage;
import com.zaldevik.bl.http.streaming.messages.StreamMessage;
import com.zaldevik.bl.http.streaming.messages.StreamRemoveListenerMessage;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;

import java.io.IOException;
import java.util.Collection;

public abstract class AbstractStreamMessageWriter implements StreamMessageWriter {

    /**
     * Shared by every write method; the text it produces must be readable by the receiving side's
     * Serialization as a StreamMessage.
     */
    private final Serialization serialization;

    public AbstractStreamMessageWriter(Serialization serialization) {
        this.serialization = serialization;
    }

    @Override
    public void writeEvent(StreamEvent event) throws IOException, SerializationException {
        this.writeStreamMessage(new StreamEventMessage(event));
    }

    @Override
    public void writeAddListener(RegistrationCriteria criteria) throws IOException, SerializationException {
        this.writeStreamMessage(new StreamAddListenerMessage(criteria));
    }

    @Override
    public void writeRemoveListener(RegistrationCriteria criteria) throws IOException, SerializationException {
        this.writeStreamMessage(new StreamRemoveListenerMessage(criteria));
    }

    @Override
    public void writeError(ServiceException error) throws IOException, SerializationException {
        this.writeStreamMessage(new StreamErrorMessage(error));
    }

    @Override
    public void writeGetEvents(int fromSequence, Collection<StreamEvent> events) throws IOException, SerializationException {
        this.writeStreamMessage(new StreamGetEventsMessage(fromSequence, events));
    }

    @Override
    public void writeGetCurrentSequence(int currentSequence) throws IOException, SerializationException {
        this.writeStreamMessage(new StreamGetCurrentSequenceMessage(currentSequence));
    }

    /**
     * Single path for every message: if serialize throws a SerializationException, writeString is
     * never called and nothing is sent. It is protected, so subclasses can also send a
     * StreamMessage they build themselves.
     */
    protected void writeStreamMessage(StreamMessage message) throws SerializationException, IOException {
        this.writeString(this.serialization.serialize(message));
    }

    /**
     * Transport hook that receives one complete serialized message per call; an IOException thrown
     * here propagates out of whichever write method triggered it.
     */
    protected abstract void writeString(String message) throws IOException;

}
