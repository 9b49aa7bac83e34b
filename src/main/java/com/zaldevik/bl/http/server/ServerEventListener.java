/*
 * Forwards each stream event it is notified of to the client through a StreamMessageWriter.
 */
package com.zaldevik.bl.http.server;

import com.zaldevik.bl.http.streaming.StreamMessageWriter;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;

import java.io.IOException;

public class ServerEventListener implements EventListener {

    private final StreamMessageWriter messageWriter;

    public ServerEventListener(StreamMessageWriter messageWriter) {
        this.messageWriter = messageWriter;
    }

    @Override
    public void notify(StreamEvent event) {
        try {
            messageWriter.writeEvent(event);
        } catch (IOException e) {
            // Write failures are printed and not rethrown, so notify returns normally.
            e.printStackTrace();
        } catch (SerializationException e) {
            // Serialization failures are rethrown unchecked, because notify declares no checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }
}
