/*
 * As an EventStream listener, forwards each StreamEvent it is notified of, unchanged, to the
 * wrapped EventPublisher. Its other callbacks keep the adapter's behaviour.
 */
package com.zaldevik.bl.service.http.client;

import com.zaldevik.bl.http.streaming.EventStream;
import com.zaldevik.bl.service.events.stream.events.EventPublisher;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;

public class MessagerEventPublisher extends EventStream.Adapter
{
    private final EventPublisher publisher;

    public MessagerEventPublisher(final EventPublisher publisher)
    {
        this.publisher = publisher;
    }

    @Override
    public void notify(final StreamEvent event)
    {
        publisher.notify(event);
    }
}
