package com.zaldevik.bl.util.threading;

import com.zaldevik.bl.functions.BlConsumer;

import java.util.concurrent.Executor;

/**
 * An executor that passes all runnables to the given consumer
 */
public class ConsumerExecutor implements Executor {

    private final BlConsumer<Runnable> consumer;

    public ConsumerExecutor(BlConsumer<Runnable> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void execute(Runnable command) {
        // What happens to the runnable, and on which thread, is left to the consumer.
        consumer.accept(command);
    }

}
