/*
 * Central registry that creates suppliers for startup steps, remembers their display titles, and
 * relays every push and pop of a running step to the registered stack listeners. module() and
 * supply() return builders tied to this instance, and a SupplierBuilder ends in addInitializer,
 * which wires the shared relaying stack into each new InitializationSupplier. ModuleInitialization
 * registers a listener here and reads titles back through getTitle to report progress.
 */
package com.zaldevik.fx.app.initialization;

import com.zaldevik.bl.functions.BlConsumer;
import com.zaldevik.bl.model.ObjectPool;
import com.zaldevik.bl.model.simple.SimpleObjectPool;
import com.zaldevik.fx.app.initialization.errorhandlers.ErrorHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Initialization {

    /**
     * Listeners that receive every push and pop; they are added through addStackListener, and this
     * class has no way to remove them.
     */
    private final ObjectPool<InitializationStack> stackListeners;
    private final Map<Object, String> titles;
    /**
     * The one stack given to every supplier created here; it holds no state of its own and only
     * forwards each call to the listeners through dispatch.
     */
    private final InitializationStack initializationStack = new InitializationStack() {
        @Override
        public void push(final Object initializationItem) {
            stackListeners.dispatch(new BlConsumer<InitializationStack>() {
                @Override
                public void accept(InitializationStack input) {
                    input.push(initializationItem);
                }
            });
        }

        @Override
        public void pop(final Object initializationItem) {
            stackListeners.dispatch(new BlConsumer<InitializationStack>() {
                @Override
                public void accept(InitializationStack input) {
                    input.pop(initializationItem);
                }
            });
        }
    };

    public Initialization() {
        stackListeners = SimpleObjectPool.newInstance();
        titles = new HashMap<>();
    }

    public <T> ModuleInitialization<T> module(Initializer<T> initializer) {
        return new ModuleInitialization<>(this, initializer);
    }

    public <T> SupplierBuilder<T> supply(Initializer<T> initializer) {
        return new SupplierBuilderImpl<>(this, initializer);
    }

    public <T> InitializationSupplier<T> addInitializer(
            Initializer<T> initializer,
            List<InitializationConsumer<T>> consumers,
            ErrorHandler<Exception, T> errorHandler,
            String title
    ) {
        InitializationSupplier<T> supplier = new InitializationSupplier<>(
                initializer,
                initializationStack,
                errorHandler,
                consumers
        );

        // Untitled items are left out of the map, so getTitle returns null for them; the keys are
        // the supplier objects themselves.
        if (title != null) {
            titles.put(supplier, title);
        }

        return supplier;
    }

    public String getTitle(Object initializationItem) {
        return titles.get(initializationItem);
    }

    public void addStackListener(InitializationStack stack) {
        stackListeners.add(stack);
    }
}
