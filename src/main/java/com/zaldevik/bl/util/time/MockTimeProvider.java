/*
 * Keeps a hand-set test clock with separate millisecond and nanosecond values. Sleep blocks on the
 * millisecond value until setTimeMillis moves it past the target. When skipSleep is set, sleep
 * jumps the clock forward itself. Each setter notifies waiters on the same AtomicLong it locks,
 * which is what wakes sleeping threads.
 */
package com.zaldevik.bl.util.time;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A TimeProvider for tests whose time is set by hand.
 * Use {@link #setTimeMillis} or {@link #setTimeNanos} to set the current time.
 * {@link #sleep} waits until the time has been advanced far enough, or advances it
 * itself when skipSleep is set.
 */
public class MockTimeProvider implements TimeProvider {

    private final AtomicLong timeMillis = new AtomicLong(0);
    private final AtomicLong timeNanos = new AtomicLong(0);
    private boolean skipSleep;

    @Override
    public long currentMillis(TimeUnit timeUnit) {
        return timeUnit.convert(timeMillis.get(), TimeUnit.MILLISECONDS);
    }

    /**
     * The time is converted from its unit, so setting 3 seconds stores 3000 ms.
     */
    public void setTimeMillis(int time, TimeUnit timeUnit) {
        synchronized (timeMillis) {
            timeMillis.set(timeUnit.toMillis(time));
            timeMillis.notifyAll();
        }
    }

    @Override
    public long nanoTime(TimeUnit timeUnit) {
        return timeUnit.convert(timeNanos.get(), TimeUnit.NANOSECONDS);
    }

    @Override
    public void sleep(int duration, TimeUnit timeUnit) throws InterruptedException {
        // The target counts from the current mock time, so at 1000 ms a 2-second sleep waits until
        // 3000 ms.
        long when = timeMillis.get() + timeUnit.toMillis(duration);
        if (skipSleep) {
            setTimeMillis((int) when, TimeUnit.MILLISECONDS);
        } else {
            synchronized (timeMillis) {
                // The loop keeps waiting through spurious wakeups and through setters that move
                // the clock but not yet far enough.
                while (timeMillis.get() < when) {
                    timeMillis.wait();
                }
            }
        }
    }

    public void setTimeNanos(int time, TimeUnit timeUnit) {
        synchronized (timeNanos) {
            timeNanos.set(timeUnit.toNanos(time));
            timeNanos.notifyAll();
        }
    }

    public void setSkipSleep(boolean skipSleep) {
        this.skipSleep = skipSleep;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MockTimeProvider that = (MockTimeProvider) o;

        // AtomicLong keeps Object identity equality, so this compares the counter objects
        // themselves rather than their times.
        if (timeMillis != null ? !timeMillis.equals(that.timeMillis) : that.timeMillis != null) return false;
        return timeNanos != null ? timeNanos.equals(that.timeNanos) : that.timeNanos == null;

    }

    @Override
    public int hashCode() {
        int result = timeMillis != null ? timeMillis.hashCode() : 0;
        result = 31 * result + (timeNanos != null ? timeNanos.hashCode() : 0);
        return result;
    }
}
