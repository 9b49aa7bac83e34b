/*
 * Drains a stream-event iterator, handing each event to the publisher in order; run() returns only
 * when hasNext() is false or an iteration or publish call throws.
 */
package com.zaldevik.bl.service.couch.streaming;

import com.zaldevik.bl.service.events.stream.events.EventPublisher;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;

import java.util.Iterator;

public class CouchEventEmitter implements Runnable {

	private final Iterator<StreamEvent> eventIterator;
	private final EventPublisher eventPublisher;
	
	public CouchEventEmitter(Iterator<StreamEvent> eventIterator, EventPublisher eventPublisher) {
		this.eventIterator = eventIterator;
		this.eventPublisher = eventPublisher;
	}
	
	@Override
	public void run() {
		
		while (eventIterator.hasNext()) {
			eventPublisher.notify(eventIterator.next());
		}
	}

}
