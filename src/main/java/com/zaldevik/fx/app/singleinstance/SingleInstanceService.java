/*
 * Single-instance guard that runs as a task and lets callers register listeners for start
 * attempts.
 */
package com.zaldevik.fx.app.singleinstance;

public interface SingleInstanceService extends Runnable {
    void addAdditionalStartAttemptListener(Runnable runnable);
}
