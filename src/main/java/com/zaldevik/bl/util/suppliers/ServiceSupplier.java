package com.zaldevik.bl.util.suppliers;

import com.google.common.base.Supplier;

import java.util.concurrent.Executor;

/**
 * Allows the retrieval of a value from a supplier through a callback model.
 * When first a value is requested from {@link ServiceSupplier}, it will, on the given executor,
 * call into the delegate's {@link Supplier#get()} implementation and store the result.
 * All listeners of this supplier will be notified of the result. Concurrent requests for values
 * of this supplier do not incur additional calls to the delegate, and instead will block until
 * the result is received. This effectively guarantees that only a single delegate request
 * is made for a given set of concurrent requests mid-call. This is useful in avoiding a cascade of concurrency when
 * a group of threads wait for one to fetch some underlying value.
 *
 * @param <T> The type supplying by the actual and delegate supplier.
 *
 * Example:
 *
 * ServiceSupplier<T> serviceSupplier = ServiceSupplier<>( new MyExpensiveSupplier<>(), myExecutor );
 *
 * listener1 = wrapper.get()             listener2 = wrapper.get()
 *
 *    |----------------------------------------------------------|----|
 *    ^                                   ^                   delegate.get()
 *    |                                   | listener2 now waits on a value
 *    | listener1 begins blocking on a value
 *    | and requests a value from the delegate supplier
 *
 *    Note: if a delegate span multiple listener requests, only one call would be made
 */
public class ServiceSupplier<T> implements Supplier<T> {

    private final Supplier<T> delegate;
    private final Executor executor;
    private final Object lock = new Object();
    private BlockingSettableSupplier<T> currentSupplier;
    /**
     * Runs the delegate outside the lock so new callers can join the pending request during the
     * slow call.
     */
    private final Runnable PUBLISH_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            T value = null;
            try {
                value = delegate.get();
            } finally {
                synchronized (lock) {
                    // Publishes to all joined callers, then clears the slot so the next get starts a
                    // fresh delegate call.
                    currentSupplier.set(value);
                    currentSupplier = null;
                }
            }
        }
    };

    public ServiceSupplier(Supplier<T> delegate, Executor executor) {
        this.delegate = delegate;
        this.executor = executor;
        this.currentSupplier = null;
    }

    @Override
    public T get() {
        BlockingSettableSupplier<T> supplier;
        synchronized (lock) {
            // Only the first caller of a round creates the holder and schedules the delegate.
            // Captured under the lock, and before scheduling, since the publish step may null the
            // field before this caller waits.
            supplier = currentSupplier;
            if (supplier == null) {
                supplier = currentSupplier = new BlockingSettableSupplier<>();
                // With an executor that runs on the calling thread, this publishes and clears
                // currentSupplier before returning.
                executor.execute(PUBLISH_RUNNABLE);
            }
        }
        // Waits outside the lock so the publish step can take it.
        return supplier.get();
    }

    /**
     * The outstanding listener count.
     * This method is primarily for testing
     *
     * @return The number of active and blocking listeners
     */
    public int listenerCount() {
        synchronized (lock) {
            if (currentSupplier == null) {
                return 0;
            }
            return currentSupplier.listenerCount();
        }

    }
}
