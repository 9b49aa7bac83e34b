package com.zaldevik.bl.service.events.stream.events;

import com.zaldevik.bl.serialization.json.StreamEventDeserializer;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;

/**
 * One change of a stored object, numbered in the order the stream saw it. Two events are equal
 * when they select the same listeners: same event type, object type and primary identifier.
 * The object type is written before the content, which is read as that type.
 */
@JsonPropertyOrder({"sequence", "eventType", "objectType", "primaryIdentifier", "content"})
@JsonDeserialize(using = StreamEventDeserializer.class)
public class StreamEvent<T> {
    // Sequence and content take no part in equals, so the same change seen at two stream positions
    // counts as equal.
    private final int sequence;
    private final EventType eventType;
    private final Class<T> objectType;
    private final String primaryIdentifier;
    private final T content;

    // Content stays null, for events that name the object without carrying it.
    public StreamEvent(int sequence, EventType eventType, Class<T> objectType, String primaryIdentifier) {
        this(sequence, eventType, objectType, primaryIdentifier, null);
    }

    public StreamEvent(int sequence, EventType eventType, Class<T> objectType, String primaryIdentifier, T content) {
        this.sequence = sequence;
        this.eventType = eventType;
        this.objectType = objectType;
        this.primaryIdentifier = primaryIdentifier;
        this.content = content;
    }

    public int getSequence() {
        return sequence;
    }

    public EventType getEventType() {
        return eventType;
    }

    public Class<T> getObjectType() {
        return objectType;
    }

    public String getPrimaryIdentifier() {
        return primaryIdentifier;
    }

    public T getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rather than getClass, and the type parameter is erased, so events of any
        // content type and any subclass can be compared.
        if (!(o instanceof StreamEvent)) return false;
        StreamEvent<?> that = (StreamEvent<?>) o;
        return eventType == that.eventType && Objects.equals(objectType, that.objectType)
                && Objects.equals(primaryIdentifier, that.primaryIdentifier);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, never sequence or content.
        return Objects.hash(eventType, objectType, primaryIdentifier);
    }

    @Override
    public String toString() {
        // Content is left out, so a large object does not end up in the text.
        return "StreamEvent{" + sequence + ", " + eventType + ", " + objectType + ", " + primaryIdentifier + '}';
    }
}
