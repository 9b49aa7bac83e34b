/*
 * Wraps a runnable so that calls to run on the same wrapper happen one at a time, locking on the
 * wrapper; a null runnable makes run do nothing.
 */
package com.zaldevik.fx.app;

public class SynchronizedRunnable implements Runnable {
  private final Runnable runnable;

  public SynchronizedRunnable(final Runnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public void run() {
    executeRun();
  }

  private synchronized void executeRun() {
    if (runnable != null) {
      runnable.run();
    }
  }
}
