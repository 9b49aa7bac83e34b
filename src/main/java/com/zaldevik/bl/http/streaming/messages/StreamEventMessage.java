/*
 * Wire form of a single stream event, held under the JSON key event. Jackson builds it through the
 * annotated constructor and skips unknown fields.
 */
package com.zaldevik.bl.http.streaming.messages;

import com.zaldevik.bl.http.streaming.StreamMessageType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamEventMessage implements StreamMessage {

    private static final String EVENT = "event";

    private final StreamEvent event;

    @JsonCreator
    public StreamEventMessage(@JsonProperty(EVENT) StreamEvent event) {
        this.event = event;
    }

    @JsonProperty(EVENT)
    public StreamEvent getEvent() {
        return event;
    }

    @Override
    @JsonProperty(TYPE)
    public StreamMessageType getType() {
        // A fixed EVENT, which StreamMessageHandler routes to Listener.notify(StreamEvent); the
        // cast there depends on this pairing.
        return StreamMessageType.EVENT;
    }

}
