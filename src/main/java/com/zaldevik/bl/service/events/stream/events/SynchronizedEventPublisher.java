/*
 * Forwards each event to its delegate while holding a lock, so concurrent notify calls reach the
 * delegate one at a time. The lock is reentrant, so a delegate that calls back on the same thread
 * does not deadlock.
 */
package com.zaldevik.bl.service.events.stream.events;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SynchronizedEventPublisher implements EventPublisher {
    private final EventPublisher delegate;
    private final Lock lock;

    public SynchronizedEventPublisher(EventPublisher delegate) {
        this.delegate = delegate;

        lock = new ReentrantLock();
    }

    @Override
    public <T> void notify(StreamEvent<T> event) {
        lock.lock();

        try {
            delegate.notify(event);
        } finally {
            lock.unlock();
        }
    }
}
