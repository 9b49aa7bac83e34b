package com.zaldevik.bl.service.events.stream.events;

/**
 * The kind of change a stream event reports about an object.
 */
public enum EventType {
    CREATE,
    UPDATE,
    DELETE
}
