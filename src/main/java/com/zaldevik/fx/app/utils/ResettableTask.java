package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.util.time.Sleep;
import com.zaldevik.bl.util.time.TimeProvider;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles resettable task execution.
 * <br/> The task is submitted to the executor once the timeout set by #reset(int,TimeUnit) has passed;
 * every further reset postpones it.
 * <br/> NOTE: cannot be reused, need to be recreated.
 */

public class ResettableTask implements Runnable {

    /** command to execute */
    private final Runnable task;

    private final Executor executorService;

    private final TimeProvider timeProvider;

    /** set duration */
    private final AtomicLong when;

    private final AtomicReference<Thread> activeThread;

    /** task need to interrupt sleep, for reset. */
    private final AtomicReference<Sleep> sleepRef;

    private boolean cancelled;

    /** Instance cannot be reused, need to be recreated.
     */
    private boolean done;

    /**
     * @param task the runnable to be executed
     * @param executorService the executorService for task execution.
     * @param timeProvider time provider
     */
    public ResettableTask(Runnable task, Executor executorService, TimeProvider timeProvider) {
        this.task = task;
        this.executorService = executorService;
        this.timeProvider = timeProvider;
        // -1 marks "never reset"; run() refuses to start until reset sets a deadline.
        when = new AtomicLong(-1);
        activeThread = new AtomicReference<>();
        sleepRef = new AtomicReference<>();
        cancelled = false;
    }

    /**
     * Reset timeout, so task will trigger after {@code duration} {@code unit} counted from #reset(int,TimeUnit) method invocation.
     * @param duration the time interval
     * @param unit the unit of {@code duration}
     */
    public void reset(int duration, TimeUnit unit) {
        // A new deadline replaces the old one; cancelling the sleep makes run() re-check the loop
        // with it.
        when.set(timeProvider.currentMillis(TimeUnit.MILLISECONDS) + unit.toMillis(duration));
        cancelSleep();
    }

    /**
     * Cancel the task, if it is not started yet, and its sleep if it is started.
     */
    public void cancel() {
        // Not volatile, so a cancel from another thread is seen by run() only through the sleep
        // cancel path.
        cancelled = true;
        cancelSleep();
    }

    private void cancelSleep() {
        Sleep sleep = sleepRef.get();
        if (sleep != null) {
            sleep.cancel();
        }
    }

    @Override
    public void run() {

        // A second run fails even after completion, since the thread is never cleared.
        if (activeThread.get() != null) {
            throw new IllegalStateException(String.format("%s cannot be reused", getClass().getSimpleName()));
        }

        activeThread.set(Thread.currentThread());

        if (when.get() == -1) {
            throw new IllegalStateException("did not set duration. call #reset(int,TimeUnit) before execution.");
        }

        try {

            // Loops because a reset during sleep may push the deadline later; each pass sleeps the
            // remaining time.
            while (timeProvider.currentMillis(TimeUnit.MILLISECONDS) < when.get()) {
                Sleep sleep = new Sleep(timeProvider);
                sleepRef.set(sleep);
                // The remaining millis are cast to int, so delays over about 24 days overflow.
                sleep.sleep((int)(when.get() - timeProvider.currentMillis(TimeUnit.MILLISECONDS)), TimeUnit.MILLISECONDS);
            }

            if (!cancelled) {
                executorService.execute(task);
            }

        } catch (InterruptedException e) {
            // an interruption after cancellation is expected and skipped
            if (!cancelled) {
                throw new IllegalStateException(e);
            }

        } finally {
            // Set on every exit path so owners know to create a new instance.
            done = true;
        }
    }

    /**
     * The instance cannot be reused, need to be re-created.
     *
     * @return true if task already done.
     */
    public boolean isDone() {
        return done;
    }
}
