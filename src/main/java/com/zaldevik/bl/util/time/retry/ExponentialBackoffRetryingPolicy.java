package com.zaldevik.bl.util.time.retry;

import com.zaldevik.bl.util.time.RetryingPolicy;

/**
 * A simple exponential back-off scheme
 */
public class ExponentialBackoffRetryingPolicy implements RetryingPolicy {

    /** The base delay */
    private final double base;

    /** The exponent */
    private final double exponent;

    /**
     * Constructs an exponential back-off scheme
     *
     * @param base The base delay (<code>a</code>)
     * @param exponent The exponent (<code>b</code>)
     */
    public ExponentialBackoffRetryingPolicy(
            final double base,
            final double exponent) {

        this.base = base;
        this.exponent = exponent;
    }

    @Override
    public int getDelay(int tryCount) {

        // Delay is a*(b^n) - a, so try 0 waits zero; with a=100 and b=2, tries 1, 2 and 3 wait
        // 100, 300 and 700. The cast truncates, and values past the int range clamp to
        // Integer.MAX_VALUE.
        return (int) ((this.base * Math.pow(this.exponent, tryCount)) - this.base);
    }
}
