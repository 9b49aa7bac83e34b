/*
 * Holds the shared executors for background work, created once in a lazily made singleton. A
 * single-thread updater runs update jobs in submission order. There are cached pools for database
 * and common work; the common one returns listenable futures. A two-thread scheduled pool handles
 * timed jobs. stop() shuts all four down at once.
 */
package com.zaldevik.fx.app;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager provides the executor services used for background tasks.
 */
public class TasksManager {
  private static final Logger log = LoggerFactory.getLogger(TasksManager.class);

  private static TasksManager instance;

  private final ExecutorService databaseExecutorService;
  private final ExecutorService updateExecutorService;
  private final ListeningExecutorService commonExecutorService;
  private final ScheduledExecutorService scheduledExecutorService;

  private TasksManager() {
    // One thread, so update runnables never overlap and run in the order they were submitted.
    updateExecutorService = Executors.newSingleThreadExecutor();
    databaseExecutorService = Executors.newCachedThreadPool();
    commonExecutorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
    // At most two scheduled tasks run at the same moment; further due tasks wait for a free
    // thread.
    scheduledExecutorService = Executors.newScheduledThreadPool(2);
  }

  public static TasksManager getInstance() {
    if (instance == null) {
      instance = new TasksManager();
    }
    return instance;
  }

  public ExecutorService getUpdateExecutorService() {
    return updateExecutorService;
  }

  public void executeOnUpdateExecutorService(Runnable runnable) {
    // After stop() the runnable is dropped without error instead of being rejected.
    if (updateExecutorService != null &&
        !updateExecutorService.isShutdown() &&
        !updateExecutorService.isTerminated()) {
      updateExecutorService.execute(runnable);
    }
  }

  /**
   * Creates a new single-threaded scheduled executor on every call.
   */
  public ScheduledExecutorService getNewExecutorServiceForSending() {
    // The caller owns the returned executor and must shut it down; stop() does not reach it.
    return Executors.newSingleThreadScheduledExecutor();
  }

  public ListeningExecutorService getCommonExecutorService() {
    return commonExecutorService;
  }

  public ScheduledExecutorService getScheduledExecutorService() {
    return scheduledExecutorService;
  }

  public void stop() {
    log.debug("Stopping tasks manager ...");

    // shutdownNow interrupts running tasks and discards queued ones, so pending work is lost, not
    // drained.
    updateExecutorService.shutdownNow();
    databaseExecutorService.shutdownNow();
    commonExecutorService.shutdownNow();
    scheduledExecutorService.shutdownNow();

    log.debug("Tasks manager stopped.");
  }
}
