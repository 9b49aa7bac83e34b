package com.zaldevik.bl.util.time.retry;

import com.zaldevik.bl.util.time.RetryingPolicy;

/**
 * A policy providing a steady delay between each retry
 */
public class FixedRateRetryingPolicy implements RetryingPolicy {

    /** The constant delay */
    private final int delay;

    /**
     * Constructs a fixed rate retrying policy
     *
     * @param delay The delay between each retry
     */
    public FixedRateRetryingPolicy(final int delay) {
        this.delay = delay;
    }

    @Override
    public int getDelay(int tryCount) {
        // Ignores tryCount, so every retry waits the same delay, including the first.
        return this.delay;
    }
}
