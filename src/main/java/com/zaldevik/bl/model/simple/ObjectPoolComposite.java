/*
 * Chains two pools into one. acquire drains the first pool before it tries the second, and add and
 * addWeak go to whichever pool holds fewer entries. size, clean, dispatch and remove cover both
 * pools in turn. Because with wraps this composite again, a.with(b).with(c) nests to the left, and
 * acquire then tries a, b and c in that order.
 */
package com.zaldevik.bl.model.simple;

import com.zaldevik.bl.functions.BlConsumer;
import com.zaldevik.bl.model.BorrowedObject;
import com.zaldevik.bl.model.ObjectPool;
import com.zaldevik.bl.util.reflect.Publisher;

/**
 * A composite of two object pools. This allows chaining of pools in several ways.
 *
 */
public class ObjectPoolComposite<T> implements ObjectPool<T> {
    private final ObjectPool<T> first;
    private final ObjectPool<T> second;

    public ObjectPoolComposite(ObjectPool<T> first, ObjectPool<T> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public BorrowedObject<T> acquire() {
        BorrowedObject<T> obj = first.acquire();

        // A null from the first pool means it had nothing live to lend, so the result is null only
        // when both pools are empty.
        if(obj == null)
            obj = second.acquire();

        return obj;
    }

    @Override
    public ObjectPool<T> with(ObjectPool<T> pool) {
        return new ObjectPoolComposite<>(this, pool);
    }

    @Override
    public int size() {
        return first.size() + second.size();
    }

    @Override
    public int clean() {
        return first.clean() + second.clean();
    }

    @Override
    public void dispatch(BlConsumer<T> consumer) {
        first.dispatch(consumer);
        second.dispatch(consumer);
    }

    @Override
    public void add(T object) {
        selectforAdd().add(object);
    }

    @Override
    public void addWeak(T object) {
        selectforAdd().addWeak(object);
    }

    @Override
    public void remove(T object) {
        // Removal is applied to both pools because an object may have been added to either one.
        first.remove(object);
        second.remove(object);
    }

    @Override
    public T publisher(Class<T> cls) {
        return Publisher.create(cls, this);
    }

    private ObjectPool<T> selectforAdd() {
        final ObjectPool<T> result;

        // Balances adds by raw entry counts, and ties go to first: sizes 3 and 5 pick first, 4 and
        // 4 pick first, 6 and 2 pick second.
        if(first.size() <= second.size()) {
            result = first;
        } else {
            result = second;
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ObjectPoolComposite<?> that = (ObjectPoolComposite<?>) o;
        if (first != null ? !first.equals(that.first) : that.first != null) return false;
        return second != null ? second.equals(that.second) : that.second == null;

    }

    @Override
    public int hashCode() {
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ObjectPoolComposite{" +
                "first=" + first +
                ", second=" + second +
                '}';
    }
}
