/*
 * Exposes the common Executor that callers can hand Runnable tasks to.
 */
package com.zaldevik.bl;

import java.util.concurrent.Executor;

public interface TaskManagerFacade {

    Executor getCommonExecutorService();

}
