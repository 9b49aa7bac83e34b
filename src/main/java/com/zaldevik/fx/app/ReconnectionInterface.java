/*
 * Reconnection view contract: show, close, report next attempt time, accept a cancellable wait, or
 * mark failure unrecoverable.
 */
package com.zaldevik.fx.app;

import com.zaldevik.bl.util.Cancellable;

public interface ReconnectionInterface {

  void show();
  void setReconnectionTime(long nearTime);
  void setSleepCancellable(Cancellable sleepCancellable);
  void setReconnectionUnrecoverable();
  void close();
}
