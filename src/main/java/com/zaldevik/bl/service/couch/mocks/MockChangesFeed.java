/*
 * Stands in for a CouchDB changes feed in tests by handing out DocumentChange objects from a
 * BlockingQueue that the test fills. Every read checks, in order, the interrupt request, a set
 * exception and the cancel flag, so a test can make the next read fail in a chosen way.
 */
package com.zaldevik.bl.service.couch.mocks;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ektorp.changes.ChangesFeed;
import org.ektorp.changes.DocumentChange;

public class MockChangesFeed implements ChangesFeed {

    private final BlockingQueue<DocumentChange> queue;
    /**
     * Set only by cancel, and makes every later read throw InterruptedException.
     */
    private boolean interruptFromCheckIfInterrupted;
    /**
     * Set by requestInterrupt and checked before the exception, so it wins when both are set.
     */
    private boolean interrupt;
    private boolean alive = true;
    private RuntimeException exception = null;

    public MockChangesFeed(BlockingQueue<DocumentChange> queue) {
        this.queue = queue;
    }

    @Override
    public DocumentChange next() throws InterruptedException {
        if (interrupt) {
            throw new InterruptedException();
        }
        if (exception != null) {
            throw exception;
        }
        checkIfInterrupted();
        // Blocks until the queue has an entry.
        return queue.take();
    }

    @Override
    public DocumentChange poll() throws InterruptedException {
        if (interrupt) {
            throw new InterruptedException();
        }

        if (exception != null) {
            throw exception;
        }

        checkIfInterrupted();
        // Returns null at once when the queue is empty.
        return queue.poll();
    }

    @Override
    public DocumentChange next(long l, TimeUnit timeUnit) throws InterruptedException {
        if (interrupt) {
            throw new InterruptedException();
        }

        if (exception != null) {
            throw exception;
        }
        checkIfInterrupted();
        // Returns null if nothing arrives within the given time.
        return queue.poll(l, timeUnit);
    }

    private void checkIfInterrupted() throws InterruptedException {
        if (interruptFromCheckIfInterrupted) {
            throw new InterruptedException();
        }
    }

    public void requestInterrupt() {
        this.interrupt = true;
    }

    public void setException(RuntimeException exception) {
        this.exception = exception;
    }

    @Override
    public void cancel() {
        // destroy only reports the feed as not alive, while cancel also makes later reads fail.
        destroy();
        interruptFromCheckIfInterrupted = true;
    }

    public void destroy() {
        this.alive = false;
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    @Override
    public int queueSize() {
        return queue.size();
    }
}
