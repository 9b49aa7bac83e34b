package com.zaldevik.bl.util.suppliers;

import com.google.common.base.Supplier;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * When {@link #get()} is called, if no value has been set, {@link #get()} will wait
 * until {@link #set(T)} is called. The value returned by {@link #get()} will be the value
 * passed to {@link #set(T)}
 *
 * @param <T> The type faced by the supplier.
 */
public class BlockingSettableSupplier<T> implements Supplier<T> {

    private final Lock lock = new ReentrantLock();
    private final Condition valueSet = lock.newCondition();
    private final AtomicInteger listenerCount = new AtomicInteger(0);
    private boolean hasValue = false;
    private T value;

    @Override
    public T get() {
        lock.lock();
        try {
            // Counted before waiting, so listenerCount includes threads blocked on the value.
            listenerCount.incrementAndGet();

            while (!hasValue) {
                // Uninterruptible so a waiter only ever leaves with a value; the loop covers
                // spurious wake-ups.
                valueSet.awaitUninterruptibly();
            }
            return value;
        } finally {
            // Decremented in finally so the count drops on every exit path.
            listenerCount.decrementAndGet();
            lock.unlock();
        }
    }

    public int listenerCount() {
        return listenerCount.get();
    }

    public void set(T value) {
        lock.lock();
        try {
            this.value = value;
            // A separate flag lets null be a valid set value that still releases waiters.
            hasValue = true;
            // Wakes every waiter; later calls to get return at once.
            valueSet.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
