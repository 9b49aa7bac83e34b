/*
 * Common type for all stream messages and the basis of polymorphic JSON: the type property carries
 * a name that Jackson maps to one of the six listed classes. Each name equals a StreamMessageType
 * constant, and each class returns that same constant from getType, so the class chosen on
 * deserialization and the switch in StreamMessageHandler always agree.
 */
package com.zaldevik.bl.http.streaming.messages;

import com.zaldevik.bl.http.streaming.StreamMessageType;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = StreamMessage.TYPE)
@JsonSubTypes({
        @JsonSubTypes.Type(value = StreamErrorMessage.class, name = "ERROR"),
        @JsonSubTypes.Type(value = StreamEventMessage.class, name = "EVENT"),
        @JsonSubTypes.Type(value = StreamAddListenerMessage.class, name = "ADD_LISTENER"),
        @JsonSubTypes.Type(value = StreamRemoveListenerMessage.class, name = "REMOVE_LISTENER"),
        @JsonSubTypes.Type(value = StreamGetEventsMessage.class, name = "GET_EVENTS"),
        @JsonSubTypes.Type(value = StreamGetCurrentSequenceMessage.class, name = "GET_CURRENT_SEQUENCE"),
})
public interface StreamMessage {

    // JSON property name for the type tag, used by the annotation above and by the getType getters
    // of most message classes.
    String TYPE = "type";

    StreamMessageType getType();

}
