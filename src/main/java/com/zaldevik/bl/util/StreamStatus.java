package com.zaldevik.bl.util;

/**
 * Read-only view of how many bytes a stream has delivered and how fast.
 */
public interface StreamStatus {
    long getTotalRead();
    double getRatePerSecond();
}
