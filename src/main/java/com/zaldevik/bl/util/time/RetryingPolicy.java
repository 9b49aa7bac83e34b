package com.zaldevik.bl.util.time;

/**
 * A policy to be used to determine the back off related to the number of retries
 */
public interface RetryingPolicy {

  /**
   * Returns the delay to wait before trying an attempt
   */
  int getDelay(int attempt);
}
