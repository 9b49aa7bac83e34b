/*
 * Wraps an InputStream, counts the bytes that pass through it and keeps a moving estimate of
 * throughput. Every read and skip sends its byte count to update. update stores a timestamped
 * sample in a 48-slot ring and computes the rate over the span of time that the ring covers. Only
 * totalRead and ratePerSecond are volatile, so other threads can poll the status while a single
 * reader thread drives the stream.
 */
package com.zaldevik.bl.util;

import com.zaldevik.bl.util.time.TimeProvider;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.util.concurrent.TimeUnit;

public class StatusTrackingInputStream extends FilterInputStream implements StreamStatus {
    private final TimeProvider timeProvider;
    /**
     * Parallel rings: sample time in nanoseconds and the byte count in each slot. A time of 0
     * marks a slot that has never been used.
     */
    private final long[] rateTimes = new long[48];
    private final int[] rateBytes = new int[48];
    /**
     * Always the sum of rateBytes, kept in step so the window total is not summed again on each
     * read.
     */
    private long rateTotal;
    private int rateCursor;

    private volatile long totalRead, ratePerSecond;

    public StatusTrackingInputStream(InputStream in, TimeProvider timeProvider) {
        super(in);
        this.timeProvider = timeProvider;
        this.totalRead = 0;
    }

    @Override
    public long getTotalRead() {
        return totalRead;
    }

    @Override
    public double getRatePerSecond() {
        return ratePerSecond;
    }

    @Override
    public int read() throws IOException {
        int value = super.read();
        // At end of stream read returns -1, which is counted as 0 bytes but still recorded as a
        // sample.
        update(value < 0 ? 0 : 1);
        return value;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        update(Math.max(count, 0));
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skips above Integer.MAX_VALUE are rejected so that the skipped count fits into the int
        // sample.
        if(n > Integer.MAX_VALUE) {
            throw new BufferOverflowException();
        }

        return update((int) super.skip(n));
    }

    @Override
    public void mark(int readlimit) {
        // Rewinding is refused: mark and reset throw, and markSupported reports false.
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    // Records the read in a ring buffer of recent samples and derives the rate over that window
    private int update(int bytesRead) {
        long now = timeProvider.nanoTime(TimeUnit.NANOSECONDS);
        int i = rateCursor++ % rateTimes.length;
        // Removes the overwritten sample from the window total before the slot is reused.
        if(rateBytes[i] != 0) {
            rateTotal -= rateBytes[i];
        }

        rateTimes[i] = now;
        rateBytes[i] = bytesRead;
        rateTotal += bytesRead;

        // The oldest used slot marks the start of the window. Its own bytes arrived at that start
        // time, so they are left out of the rate. For example, 100 bytes at 1.0 s followed by 50
        // bytes at 1.5 s gives (150 - 100) / 0.5 s = 100 bytes per second.
        int nextIndex = findNextIndex(i);
        // With only one sample the next index is i itself, so the duration becomes 1 ns and the
        // byte count 0, which gives a rate of 0.
        long duration = Math.max(1, now - rateTimes[nextIndex]);
        ratePerSecond = (long) ((rateTotal - rateBytes[nextIndex]) * (1_000_000_000d / duration));

        totalRead += bytesRead;
        return bytesRead;
    }

    /**
     * Walks forward around the ring from index and returns the first slot with a recorded time.
     * That slot is the oldest sample, or index itself when no other slot is used.
     */
    private int findNextIndex(int index) {
        int nextIndex = index;
        while((nextIndex = (nextIndex + 1) % rateTimes.length) != index) {
            if(rateTimes[nextIndex] != 0) {
                return nextIndex;
            }
        }
        return index;
    }
}
