/*
 * Runs a top-level initializer while reporting progress to status listeners. Before running, get()
 * walks the initializer's fields by reflection to collect every supplier and consumer reachable
 * from it, and that count becomes the total. It then registers a stack listener with the shared
 * Initialization, so each push and pop of those items updates a completed count and a chain of
 * titles. Status updates go out through a publisher built over the listener pool.
 */
package com.zaldevik.fx.app.initialization;

import com.zaldevik.bl.model.ObjectPool;
import com.zaldevik.bl.model.simple.SimpleObjectPool;
import com.zaldevik.bl.util.reflect.Publisher;
import com.zaldevik.bl.util.suppliers.SingletonSupplier;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ModuleInitialization<T> implements Supplier<T> {

    private final Initialization initialization;
    private final Initializer<T> moduleInitializer;
    private final ObjectPool<StatusListener> statusListeners;
    /**
     * Built from statusListeners; status updates are sent through it rather than to each listener
     * in turn.
     */
    private final StatusListener publisher;

    public ModuleInitialization(Initialization initialization, Initializer<T> moduleInitializer) {
        this.initialization = initialization;
        this.moduleInitializer = moduleInitializer;
        this.statusListeners = SimpleObjectPool.newInstance();
        this.publisher = Publisher.create(StatusListener.class, statusListeners);
    }

    @Override
    public T get() {

        // State local to this call, captured by the anonymous listener below.
        final AtomicInteger total = new AtomicInteger(0);
        final Set<Object> remaining = new HashSet<>();
        final Deque<Object> stack = new ArrayDeque<>();

        InitializationStack stackListener = new InitializationStack() {
            @Override
            public void push(Object initializationItem) {
                stack.push(initializationItem);

                // A push reports only when the item has a title, so an untitled consumer produces
                // no update until it pops.
                if (initialization.getTitle(initializationItem) != null) {
                    updateStatus();
                }
            }

            @Override
            public void pop(Object initializationItem) {
                // Each pop must match the most recent push; a mismatch throws, and
                // InitializationSupplier lets that exception propagate.
                if (!initializationItem.equals(stack.peek())) {
                    throw new IllegalStateException(String.format(
                            "popped wrong node. expected %s but was %s",
                            stack.peek().getClass().getSimpleName(),
                            initializationItem.getClass().getSimpleName()
                    ));
                }

                stack.pop();
                // Removing a finished item raises completed = total - remaining; with a total of 5
                // and 3 left, listeners receive 2 of 5. Items not found during traversal do not
                // change the count.
                remaining.remove(initializationItem);

                updateStatus();
            }

            private void updateStatus() {
                publisher.updateStatus(
                        total.get() - remaining.size(),
                        total.get(),
                        getTitleChain(stack)
                );
            }
        };

        try {
            // Traversal finishes before the listener is added, so the total is already known at
            // the first update.
            remaining.addAll(traverse(moduleInitializer));
            total.set(remaining.size());

            initialization.addStackListener(stackListener);

            return moduleInitializer.initialize();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * ArrayDeque iterates from the newest push to the oldest, so reversing puts the outermost
     * title first: after pushing A titled Settings and then B titled Database, the result is
     * [Settings, Database].
     */
    public List<String> getTitleChain(Deque<Object> stack) {
        List<String> titles = new ArrayList<>();

        for (Object o : stack) {
            String title = initialization.getTitle(o);

            if (title != null) {
                titles.add(title);
            }
        }

        Collections.reverse(titles);
        return titles;
    }

    /**
     * Dispatches by runtime type; the casts select the more specific overloads below, and any
     * other value, including null, contributes nothing.
     */
    @SuppressWarnings("unchecked")
    public Set traverse(Object object) throws IllegalAccessException {
        if (object instanceof SingletonSupplier) {
            return traverse((SingletonSupplier)object);
        } else if (object instanceof Initializer) {
            return traverseFields(object);
        } else if (object instanceof InitializationSupplier) {
            return traverse((InitializationSupplier)object);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Only singletons that wrap an InitializationSupplier are followed.
     */
    public Set traverse(SingletonSupplier singletonSupplier) throws IllegalAccessException {
        Supplier delegate = singletonSupplier.getDelegate();
        if (delegate instanceof InitializationSupplier) {
            return traverse((InitializationSupplier)delegate);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Collects the supplier itself, everything reachable from its initializer, its consumers, and
     * whatever each consumer's fields reach.
     */
    public Set traverse(InitializationSupplier initializationSupplier) throws IllegalAccessException {
        Set<Object> items = new HashSet<>();

        items.add(initializationSupplier);
        items.addAll(traverse(initializationSupplier.getInitializer()));

        items.addAll(initializationSupplier.getConsumers());

        for (Object consumer : initializationSupplier.getConsumers()) {
            items.addAll(traverseFields(consumer));
        }

        return items;
    }

    public Set traverse(Initializer initializer) throws IllegalAccessException {
        return traverseFields(initializer);
    }

    /**
     * Follows only the fields declared on the object's own class, not inherited ones, and restores
     * each field's accessibility after reading it.
     */
    private Set traverseFields(Object object) throws IllegalAccessException {
        Set<Object> items = new HashSet<>();
        for (Field field : object.getClass().getDeclaredFields()) {
            boolean previousAccessibility = field.isAccessible();
            field.setAccessible(true);
            items.addAll(traverse(field.get(object)));
            field.setAccessible(previousAccessibility);
        }
        return items;
    }

    public void addStatusListener(StatusListener statusListener) {
        this.statusListeners.add(statusListener);
    }

    public interface StatusListener {
        void updateStatus(int completed, int total, List<String> titles);
    }
}
