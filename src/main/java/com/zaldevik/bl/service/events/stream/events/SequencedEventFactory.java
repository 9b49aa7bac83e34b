/*
 * Creates stream events numbered from a counter that starts at the given value. Each call takes
 * the current number and advances it atomically, so concurrent callers get distinct sequences; for
 * example, start 5 gives 5, 6, 7.
 */
package com.zaldevik.bl.service.events.stream.events;

import java.util.concurrent.atomic.AtomicInteger;

public class SequencedEventFactory implements EventFactory {
    private final AtomicInteger sequence;

    public SequencedEventFactory(int start) {
        sequence = new AtomicInteger(start);
    }

    @Override
    public <T> StreamEvent<T> newEvent(EventType type, Class<T> objectType, String primaryIdentifier, T content) {
        return new StreamEvent<>(sequence.getAndIncrement(), type, objectType, primaryIdentifier, content);
    }

    @Override
    public <T> StreamEvent<T> newEvent(EventType type, Class<T> objectType, String primaryIdentifier) {
        return new StreamEvent<>(sequence.getAndIncrement(), type, objectType, primaryIdentifier);
    }
}
