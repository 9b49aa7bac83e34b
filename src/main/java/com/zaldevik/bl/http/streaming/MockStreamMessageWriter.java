/*
 * Stands in for a real writer by recording the last argument passed to most write methods, without
 * serializing or sending anything. Tests read those values back through the getters. Each write
 * overwrites the previous value, so only the most recent call is visible, and every field stays
 * null or zero until its matching write happens.
 */
package com.zaldevik.bl.http.streaming;

import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;

import java.io.IOException;
import java.util.Collection;

public class MockStreamMessageWriter implements StreamMessageWriter {

    private ServiceException error;
    private StreamEvent event;
    private RegistrationCriteria addListenerCriteria;
    private RegistrationCriteria removeListenerCriteria;
    /**
     * Starts at zero, so a recorded sequence of 0 cannot be told apart from no
     * writeGetCurrentSequence call at all.
     */
    private int currentSequence;

    @Override
    public void writeError(ServiceException error) throws IOException, SerializationException {
        this.error = error;
    }

    public ServiceException getError() {
        return this.error;
    }

    @Override
    public void writeEvent(StreamEvent event) throws IOException, SerializationException {
        this.event = event;
    }

    public StreamEvent getEvent() {
        return this.event;
    }

    @Override
    public void writeAddListener(RegistrationCriteria criteria) throws IOException, SerializationException {
        this.addListenerCriteria = criteria;
    }

    public RegistrationCriteria getAddListenerCriteria() {
        return this.addListenerCriteria;
    }

    @Override
    public void writeRemoveListener(RegistrationCriteria criteria) throws IOException, SerializationException {
        this.removeListenerCriteria = criteria;
    }

    /**
     * Records nothing, so getEvents writes leave no trace readable through this class.
     */
    @Override
    public void writeGetEvents(int fromSequence, Collection<StreamEvent> events) throws IOException, SerializationException {

    }

    @Override
    public void writeGetCurrentSequence(int currentSequence) throws IOException, SerializationException {
        this.currentSequence = currentSequence;
    }

    /**
     * Holds no resources; after close, writes still keep recording.
     */
    @Override
    public void close() {

    }

    public RegistrationCriteria getRemoveListenerCriteria() {
        return this.removeListenerCriteria;
    }

    public int getCurrentSequence() {
        return this.currentSequence;
    }

}
