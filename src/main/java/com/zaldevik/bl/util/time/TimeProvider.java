package com.zaldevik.bl.util.time;

import java.util.concurrent.TimeUnit;

/**
 * Retrieves the time.
 * This allows for easier unit-test mocking
 */
public interface TimeProvider {

    /**
     * Return the current time since the epoch in the given unit
     */
    long currentMillis(TimeUnit timeUnit);

    /**
     * Return the current time as a relative time unit based on a undefined epoch time
     */
    long nanoTime(TimeUnit timeUnit);

    /**
     * Sleep for the given duration
     */
    void sleep(int duration, TimeUnit timeUnit) throws InterruptedException;

    /**
     * Use the system clock
     */
    public static final TimeProvider SYSTEM = new TimeProvider() {
        @Override
        public long currentMillis(TimeUnit timeUnit) {
            return timeUnit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public long nanoTime(TimeUnit timeUnit) {
            return timeUnit.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public void sleep(int duration, TimeUnit timeUnit) throws InterruptedException {
            long millis = timeUnit.toMillis(duration);
            // Splits the duration into whole millis and leftover nanos, e.g. 1500000 ns gives 1 ms
            // and 500000 ns.
            int nanos = (int) (timeUnit.toNanos(duration) - TimeUnit.MILLISECONDS.toNanos(millis));
            Thread.sleep(millis, nanos);
        }
    };
}
