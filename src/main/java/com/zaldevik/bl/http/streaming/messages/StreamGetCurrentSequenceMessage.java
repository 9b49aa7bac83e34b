/*
 * Wire form that carries one int sequence number under the JSON key sequence. It is written by
 * writeGetCurrentSequence and delivered to Listener.getCurrentSequence.
 */
package com.zaldevik.bl.http.streaming.messages;

import com.zaldevik.bl.http.streaming.StreamMessageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamGetCurrentSequenceMessage implements StreamMessage {

    private static final String SEQUENCE = "sequence";

    private final int sequence;

    @JsonCreator
    public StreamGetCurrentSequenceMessage(@JsonProperty(SEQUENCE) int sequence) {
        this.sequence = sequence;
    }

    @JsonProperty(SEQUENCE)
    public int getSequence() {
        return sequence;
    }

    @Override
    public StreamMessageType getType() {
        // A fixed GET_CURRENT_SEQUENCE, matching the subtype name that selects this class during
        // deserialization.
        return StreamMessageType.GET_CURRENT_SEQUENCE;
    }

}
