/*
 * Wraps a TimeProvider sleep so each instance sleeps at most once and can be cut short from
 * another thread. The sleeping thread is recorded under the lock so that cancel can interrupt it.
 * Cancelling first makes sleep return at once, and an interruption caused by cancel is swallowed.
 */
package com.zaldevik.bl.util.time;

import com.zaldevik.bl.util.Cancellable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A sleep that can be called once and be cancelable
 */
public class Sleep implements Cancellable {

    private final TimeProvider timeProvider;
    private final Lock lock;
    private boolean executed;
    private Thread thread;
    private volatile boolean cancelled;

    public Sleep(TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
        this.lock = new ReentrantLock();
        this.executed = false;
    }

    public void sleep(int duration, TimeUnit timeUnit) throws InterruptedException {
        try {
            lock.lock();
            if (cancelled) {
                return;
            }
            // A second sleep on the same instance is rejected, even after the first one has
            // finished.
            if (executed) {
                throw new IllegalStateException("cannot reuse instances of Sleep");
            }

            executed = true;
            thread = Thread.currentThread();

        } finally {
            lock.unlock();
        }

        try {
            timeProvider.sleep(duration, timeUnit);
        } catch (InterruptedException e) {
            // Only interruptions not caused by cancel propagate.
            if (!cancelled) {
                throw e;
            }

        }

        try {
            lock.lock();
            // Clearing the thread under the lock stops a later cancel from interrupting this
            // thread once it has moved on.
            thread = null;

        } finally {
            lock.unlock();
        }
    }

    @Override
    public void cancel() {
        try {
            lock.lock();
            cancelled = true;
            if (thread != null) {
                thread.interrupt();
            }

        } finally {
            lock.unlock();
        }
    }
}
