package com.zaldevik.bl.model;

import com.zaldevik.bl.functions.BlConsumer;

/**
 * Represents a generic object pool functionality.
 *
 * @param <T> Type of objects this pool holds
 */
public interface ObjectPool<T> {
    /**
     * Gets a new object from the pool
     *
     * @return a borrowed object wrapper. The object can be released by calling BorrowedObject.release();
     */
    BorrowedObject<T> acquire();

    /**
     * Combines two pools together. The primary source of objects is the current pool but if the current one is out
     * of objects it falls back on the passed in pool.
     *
     * @param pool an object pool to combine with the current one
     * @return a new pool holding both object pools
     */
    ObjectPool<T> with(ObjectPool<T> pool);

    /**
     * Returns current size of the pool.
     *
     * @return size estimate, might be a few objects off if WeakReferences are used
     */
    int size();

    /**
     * Forces all WeakReferences to be checked for empty and removes them. Call this periodically if you're using
     * addWeak to keep a check on objects. THIS IS A VERY EXPENSIVE METHOD IF YOU HAVE A LOT OF OBJECTS!
     *
     * @return size estimate after cleaning
     */
    int clean();

    /**
     * Iterates over all objects and passes them to a Consumer. The Consumer should NOT change object states that
     * could affect equals() and hashCode() of those objects, otherwise undefined behaviour is going to occur.
     *
     * @param consumer Consumer to feed objects to
     */
    void dispatch(BlConsumer<T> consumer);

    /**
     * Adds a reference to the object pool. If used in conjunction with above methods make sure to consider equals()
     * and hashCode() to avoid duplicate entries..
     *
     * @param object object to add
     */
    void add(T object);

    /**
     * Adds an element as a WEAK REFERENCE so it auto-magically gets removed when object goes out of scope.
     * IMPORTANT, make sure to do a occasional clean() to force any expired elements to be removed.
     *
     * @param object object to add
     */
    void addWeak(T object);

    /**
     * Removes every entry whose object equals the argument, whether it was added with add or
     * addWeak. Entries whose weak referent has already been collected never match. In a composite
     * pool both child pools are searched, because either of them may hold the object.
     */
    void remove(T object);

    /**
     * Creates an Publisher interface for this ObjectPool. All method calls for interface type T will be sent to all of
     * the objects added to this pool.
     *
     * @param cls interface type to use
     * @return a publisher of type T. ALL listeners Subscribed to this pool get messages related to the interface
     */
    T publisher(Class<T> cls);
}
