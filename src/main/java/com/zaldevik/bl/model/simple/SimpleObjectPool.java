/*
 * Keeps objects in a concurrent set of reference wrappers, strong for add and weak for addWeak. It
 * lends an object by removing a live entry and puts the same wrapper back on release. Entries
 * whose weak referent has been collected are pruned only when acquire, dispatch or clean walks the
 * set, so size may count dead entries until then. The wrappers do not override equals, so each add
 * creates a separate entry even for an equal object.
 */
package com.zaldevik.bl.model.simple;

import com.zaldevik.bl.functions.BlConsumer;
import com.zaldevik.bl.model.BorrowedObject;
import com.zaldevik.bl.model.ObjectPool;
import com.zaldevik.bl.util.reflect.Publisher;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A generic object pool that keeps strong or weak references to objects inside the objects set.
 *
 */
public class SimpleObjectPool<T> implements ObjectPool<T> {
    private final Collection<Reference<T>> objects;

    public static <T> ObjectPool<T> newInstance() {
        // The ConcurrentHashMap-backed set gives weakly consistent iterators that support remove,
        // so the walks below can prune entries while other calls add or release.
        return new SimpleObjectPool<>(Collections.newSetFromMap(new ConcurrentHashMap<Reference<T>, Boolean>()));
    }

    static interface Reference<T> {
        T get();
    }

    static class StrongReference<T> implements Reference<T> {
        private final T referent;

        StrongReference(T referent) {
            this.referent = referent;
        }

        @Override
        public T get() {
            return referent;
        }
    }
    static class WeakReference<T> extends java.lang.ref.WeakReference<T> implements Reference<T> {
        public WeakReference(T referent) {
            super(referent);
        }
    }

    private SimpleObjectPool(Collection<Reference<T>> objects) {
        this.objects = objects;
    }

    @Override
    public BorrowedObject<T> acquire() {
        final Reference<T> ref = popFirstNonNull();

        if(ref != null) {
            return new BorrowedObject<T>() {
                // Holding the referent in a field keeps a weakly added object reachable for as
                // long as it is borrowed.
                T obj = ref.get();

                @Override
                public T get() {
                    return obj;
                }

                @Override
                public void release() {
                    obj = null;
                    // Re-adds the same wrapper, so a weak entry stays weak after the round trip.
                    objects.add(ref);
                }
            };
        }
        // Null signals an empty pool, and ObjectPoolComposite relies on it to fall back to its
        // second pool.
        return null;
    }

    @Override
    public ObjectPool<T> with(ObjectPool<T> pool) {
        return new ObjectPoolComposite<>(this, pool);
    }

    @Override
    public int size() {
        return objects.size();
    }

    @Override
    public int clean() {
        int size = 0;

        Iterator<Reference<T>> iterator = objects.iterator();

        while(iterator.hasNext()) {
            Reference<T> objectRef = iterator.next();
            T object = objectRef.get();

            // Dead entries are dropped and only live ones are counted, so the return value can be
            // lower than size() was before the call.
            if(object == null) {
                iterator.remove();
            } else {
                size++;
            }
        }
        return size;
    }

    private Reference<T> popFirstNonNull() {
        Iterator<Reference<T>> iterator = objects.iterator();

        while(iterator.hasNext()) {
            Reference<T> objectRef = iterator.next();
            // Each visited entry is removed first, so cleared weak entries met before a live one
            // are discarded along the way.
            iterator.remove();

            if(objectRef.get() != null)
                return objectRef;
        }

        return null;
    }

    @Override
    public void dispatch(BlConsumer<T> consumer) {
        Iterator<Reference<T>> iterator = objects.iterator();

        while(iterator.hasNext()) {
            Reference<T> objectRef = iterator.next();
            T object = objectRef.get();

            if(object == null) {
                iterator.remove();
            } else {
                consumer.accept(object);
            }
        }
    }

    @Override
    public void add(T object) {
        this.objects.add(new StrongReference<>(object));
    }

    @Override
    public void addWeak(T object) {
        this.objects.add(new WeakReference<>(object));
    }

    @Override
    public void remove(T object) {
        Iterator<Reference<T>> iterator = objects.iterator();

        while(iterator.hasNext()) {
            Reference<T> ref = iterator.next();
            // Every entry whose referent equals the argument is removed, not just the first, so
            // repeated adds of one object all go.
            if (object.equals(ref.get())) {
                iterator.remove();
            }
        }
    }

    @Override
    public T publisher(Class<T> cls) {
        return Publisher.create(cls, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SimpleObjectPool<?> that = (SimpleObjectPool<?>) o;
        return objects != null ? objects.equals(that.objects) : that.objects == null;

    }

    @Override
    public int hashCode() {
        return objects != null ? objects.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "SimpleObjectPool{" +
                "objects=" + objects +
                '}';
    }
}
