/*
 * Decorates a listener so each notification is submitted to an Executor, which decides when and on
 * which thread the wrapped listener runs.
 */
package com.zaldevik.bl.service.events.stream;

import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;

import java.util.concurrent.Executor;

public class ExecutorEventListenerWrapper<T> implements EventListener<T> {

    private final EventListener<T> delegate;
    private final Executor executor;

    public ExecutorEventListenerWrapper(final EventListener<T> delegate, final Executor executor) {
        this.delegate = delegate;
        this.executor = executor;
    }

    @Override
    public void notify(final StreamEvent<T> event) {
        // notify can return before the delegate has run. Where the delegate's exceptions end up
        // depends on the executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                delegate.notify(event);
            }
        });
    }
}
