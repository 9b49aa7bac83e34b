/*
 * Callback run with a step's result after it is produced; it may throw.
 */
package com.zaldevik.fx.app.initialization;

public interface InitializationConsumer<T> {

    void accept(T value) throws Exception;
}
