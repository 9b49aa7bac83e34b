/*
 * Wire form of an events reply, with a starting sequence number under the JSON key from and a
 * collection of StreamEvent under events. StreamMessageHandler passes both values unchanged to
 * Listener.getEvents.
 */
package com.zaldevik.bl.http.streaming.messages;

import com.zaldevik.bl.http.streaming.StreamMessageType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamGetEventsMessage implements StreamMessage {

    /**
     * The JSON key is from, while the Java name is fromSequence; renaming only one side would stop
     * this side from reading messages written by the other.
     */
    private static final String FROM = "from";
    private static final String EVENTS = "events";

    private final int fromSequence;
    /**
     * Stored as given without copying, so this message and whoever built it share the same
     * collection.
     */
    private final Collection<StreamEvent> events;

    @JsonCreator
    public StreamGetEventsMessage(@JsonProperty(FROM) int fromSequence, @JsonProperty(EVENTS) Collection<StreamEvent> events) {
        this.fromSequence = fromSequence;
        this.events = events;
    }

    @JsonProperty(FROM)
    public int getFromSequence() {
        return fromSequence;
    }

    @JsonProperty(EVENTS)
    public Collection<StreamEvent> getEvents() {
        return events;
    }

    @Override
    @JsonProperty(TYPE)
    public StreamMessageType getType() {
        // A fixed GET_EVENTS, which is the case StreamMessageHandler uses for its cast to this
        // class.
        return StreamMessageType.GET_EVENTS;
    }

}
