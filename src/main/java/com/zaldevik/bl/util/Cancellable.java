package com.zaldevik.bl.util;

/**
 * An operation that can be stopped through a single cancel call.
 */
public interface Cancellable {
    void cancel();
}
