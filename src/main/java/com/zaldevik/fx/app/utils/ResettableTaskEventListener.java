/*
 * Collapses bursts of stream events into delayed runs of one runnable. The first event, or the
 * first after the current task has finished, starts a ResettableTask on the common executor. Later
 * events only push its deadline back by tickDelay. After maxTicks events the reference is dropped,
 * so the next event starts another task while the earlier one still runs out its delay.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.util.time.TimeProvider;
import com.zaldevik.fx.app.TasksManager;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ResettableTaskEventListener<T> implements EventListener<T> {

    private final Runnable runnable;

    private final Executor executor;

    private final TimeProvider timeProvider;

    /**
     * Delay applied on each reset, in timeUnit units.
     */
    private final int tickDelay;
    private final TimeUnit timeUnit;

    private final int maxTicks;

    /** nullable */
    private volatile ResettableTask resettableTask;

    private final AtomicInteger tickCount;

    public ResettableTaskEventListener(Runnable runnable, Executor executor, TimeProvider timeProvider, int tickDelay, TimeUnit timeUnit, int maxTicks) {
        this.runnable = runnable;
        this.executor = executor;
        this.timeProvider = timeProvider;
        this.tickDelay = tickDelay;
        this.timeUnit = timeUnit;
        this.maxTicks = maxTicks;
        tickCount = new AtomicInteger();
    }

    @Override
    public void notify(StreamEvent event) {
        // A finished task cannot be rerun, so a new one is built and reset before it is submitted,
        // because running it without a set deadline throws.
        if (resettableTask == null || resettableTask.isDone()) {
            resettableTask = new ResettableTask(runnable, executor, timeProvider);
            resettableTask.reset(tickDelay, timeUnit);
            TasksManager.getInstance().getCommonExecutorService().execute(resettableTask);
            // Zeroed for the new task; the increment below makes this first event count as 1.
            tickCount.set(0);

        } else {
            resettableTask.reset(tickDelay, timeUnit);
        }

        // after maxTicks resets a new task is started on the next event
        if (tickCount.incrementAndGet() > maxTicks) {
            // With maxTicks 3, events 1 to 4 count 1 to 4, and the fourth passes 3, so the fifth
            // event builds a fresh task.
            resettableTask = null;
        }
    }
}
