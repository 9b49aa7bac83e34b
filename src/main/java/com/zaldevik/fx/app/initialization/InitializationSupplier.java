/*
 * Lazily runs one startup step, caches its result and passes it on to follow-up consumers. get()
 * brackets the work with push and pop on the shared stack so listeners can track nesting, and
 * routes any failure from the initializer or a consumer to the error handler, whose return value
 * becomes the result.
 */
package com.zaldevik.fx.app.initialization;

import com.zaldevik.fx.app.initialization.errorhandlers.ErrorHandler;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class InitializationSupplier<T> implements Supplier<T> {

    private final List<InitializationConsumer<T>> consumers;
    private final Initializer<T> initializer;
    private final InitializationStack stack;
    private final ErrorHandler<Exception, T> errorHandler;
    private final AtomicReference<T> cachedResult;

    protected InitializationSupplier(
            Initializer<T> initializer,
            InitializationStack stack,
            ErrorHandler<Exception, T> errorHandler,
            List<InitializationConsumer<T>> consumers
    ) {
        this.initializer = initializer;
        this.stack = stack;
        this.errorHandler = errorHandler;
        this.consumers = consumers;
        cachedResult = new AtomicReference<>();
    }

    @Override
    public T get() {
        // A null result never counts as cached, so the initializer runs again on the next call;
        // reset() forces the same.
        if (cachedResult.get() != null) {
            return cachedResult.get();
        }

        stack.push(this);
        try {
            T result;
            try {
                result = initializer.initialize();
            } catch (Exception e) {
                result = errorHandler.handleError(e, this);
            }

            setResult(result);
            return cachedResult.get();
        } catch (IllegalStateException e) {
            throw Throwables.propagate(e);
        } finally {
            stack.pop(this);
        }
    }

    /**
     * The value is cached before consumers run, so a consumer that calls get() receives it. If a
     * consumer throws, the handler's replacement value restarts the whole consumer list: with
     * consumers c1 and c2 and c2 failing, c1 and then c2 run again with the new value, and the
     * return ends the old loop.
     */
    public void setResult(T result) {
        cachedResult.set(result);

        for (InitializationConsumer<T> consumer : consumers) {
            stack.push(consumer);

            try {
                consumer.accept(result);
            } catch (Exception e) {
                setResult(errorHandler.handleError(e, this));
                return;
            } finally {
                stack.pop(consumer);
            }
        }
    }

    public Initializer<T> getInitializer() {
        return initializer;
    }

    public List<InitializationConsumer<T>> getConsumers() {
        return consumers;
    }

    public void reset() {
        cachedResult.set(null);
    }
}
