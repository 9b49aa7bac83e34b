/*
 * Creates stream events of a given type, object class and identifier, with optional content.
 */
package com.zaldevik.bl.service.events.stream.events;

public interface EventFactory {
    <T> StreamEvent<T> newEvent(EventType type, Class<T> objectType, String primaryIdentifier, T content);

    <T> StreamEvent<T> newEvent(EventType type, Class<T> objectType, String primaryIdentifier);
}
