package com.zaldevik.bl.util.threading;

import java.util.concurrent.Executor;

/**
 * Executor that runs on the calling thread. Use for tests or when you only
 * get past a specific point once a task is finished.
 */
public class BlockingExecutor implements Executor {

    @Override
    public void execute(Runnable command) {
        // Runs the task before execute returns, on the caller's thread.
        command.run();
    }

}
