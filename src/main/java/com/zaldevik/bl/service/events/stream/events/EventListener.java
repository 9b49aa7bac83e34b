package com.zaldevik.bl.service.events.stream.events;

/**
 * Callback receiving stream events whose content has type T.
 */
public interface EventListener<T> {
    public void notify(StreamEvent<T> event);
}
