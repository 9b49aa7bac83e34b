package com.zaldevik.bl.service.events.stream.events;

/**
 * Accepts stream events of any content type and passes them on.
 */
public interface EventPublisher {
    public <T> void notify(StreamEvent<T> event);
}
