/*
 * Turns a continuous CouchDB changes feed into an endless iterator of document changes that keeps
 * going when the feed fails. next() opens the feed lazily and stores each change's sequence in
 * lastSequence. When the feed dies, it reopens from that sequence, so a restart resumes instead of
 * replaying. Failures go to retry(), which sleeps for a delay chosen by the policy and then calls
 * next() again. retryCount tracks consecutive failures, and every successful read resets it.
 */
package com.zaldevik.bl.service.couch.streaming;

import com.zaldevik.bl.util.time.RetryingPolicy;
import com.zaldevik.bl.util.time.TimeProvider;
import com.google.common.base.Throwables;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.ektorp.CouchDbConnector;
import org.ektorp.changes.ChangesCommand;
import org.ektorp.changes.ChangesFeed;
import org.ektorp.changes.DocumentChange;

public class CouchChangeIterator implements Iterator<DocumentChange>{

	private final CouchDbConnector connector;
	private final RetryingPolicy retryingPolicy;
	private final TimeUnit retryTimeUnit;
	private final TimeProvider timeProvider;
	private final AtomicReference<String> lastSequence;
	private final AtomicInteger retryCount;
	/**
	 * A value of zero or less disables the retry limit.
	 */
	private final int maxRetries;
	private ChangesFeed changesFeed;
	
	public CouchChangeIterator(CouchDbConnector connector, RetryingPolicy retryingPolicy, TimeUnit retryTimeUnit, TimeProvider timeProvider, int maxRetries) {
		this.connector = connector;
		this.retryingPolicy = retryingPolicy;
		this.retryTimeUnit = retryTimeUnit;
		this.timeProvider = timeProvider;
		this.maxRetries = maxRetries;
		this.retryCount = new AtomicInteger();
		lastSequence = new AtomicReference<>();
	}

	@Override
	public boolean hasNext() {
		// we don't know yet, we need to try to get next.
		return true;
	}

	@Override
	public synchronized DocumentChange next() {
		// lazily (re)open the feed, resuming from the last seen sequence
		if (changesFeed == null || !changesFeed.isAlive()) {	
			// The 5000 heartbeat keeps an idle continuous feed alive, and since() resumes after
			// the last change read.
			ChangesCommand changesCommand = new ChangesCommand.Builder().continuous(true).includeDocs(true).heartbeat(5000).since(lastSequence.get()).build();
			changesFeed = connector.changesFeed(changesCommand);
		}
		try {
			DocumentChange documentChange = changesFeed.next();
			retryCount.set(0);
			lastSequence.set(documentChange.getStringSequence());
			return documentChange;
		} catch (InterruptedException e) {
			// an interruption reported by the feed itself restarts the stream.
			for (StackTraceElement ste : e.getStackTrace()) {
				if (ste.getMethodName().contains("checkIfInterrupted")){
					// Dropping the feed forces next() to open a fresh one.
					changesFeed = null;
					return retry(new RuntimeException(e));
				}
			}
			throw Throwables.propagate(e);
		} catch (Exception e) {
			return retry(new  RuntimeException(e));
		} 
	}
	
	public DocumentChange retry(RuntimeException e) {
		// With maxRetries 3, the first three consecutive failures sleep for getDelay(1),
		// getDelay(2) and getDelay(3); the fourth finds retryCount at 3 and throws.
		if (maxRetries > 0 && maxRetries <= retryCount.get()) {
			throw e;
		}
		try {
			timeProvider.sleep(retryingPolicy.getDelay(retryCount.incrementAndGet()), retryTimeUnit);
		} catch (InterruptedException interrupted) {
			throw Throwables.propagate(interrupted);
		}
		return next();
	}

}
