package com.zaldevik.bl.util.threading;

import java.util.concurrent.Executor;

/**
 * Runnable that hands its delegate runnable to an executor
 */
public class RunOnExecutor implements Runnable {
    private final Runnable delegate;
    private final Executor executor;

    public RunOnExecutor(Runnable delegate, Executor executor) {
        this.delegate = delegate;
        this.executor = executor;
    }


    @Override
    public void run() {
        // Only hands off the task; run returns without waiting for it.
        executor.execute(delegate);
    }
}
