/*
 * Passes events to its delegate strictly in sequence order, starting from the first sequence it
 * sees. Events ahead of the next expected number wait in a map until the gap fills, and events
 * below it are ignored.
 */
package com.zaldevik.bl.service.events.stream.events;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SequentialEventPublisher implements EventPublisher {
    private final EventPublisher delegate;

    private final AtomicInteger nextSequence;
    private final Map<Integer, StreamEvent> events;

    public SequentialEventPublisher(EventPublisher delegate) {
        this.delegate = delegate;

        nextSequence = new AtomicInteger(-1);
        events = new HashMap<>();
    }

    @Override
    public <T> void notify(StreamEvent<T> event) {
        // The first event seen sets where the sequence starts.
        if (nextSequence.get() == -1) {
            nextSequence.set(event.getSequence());
        }

        if (event.getSequence() >= nextSequence.get()) {
            events.put(event.getSequence(), event);

            // Example: next is 10 and event 12 arrives, so it is buffered; then event 11 is
            // buffered, but nothing is released until 10 arrives, which passes on 10, 11 and 12
            // and leaves next at 13.
            while (events.containsKey(nextSequence.get())) {
                delegate.notify(events.remove(nextSequence.getAndIncrement()));
            }
        }
    }

    public int getNextSequence() {
        return nextSequence.get();
    }
}
