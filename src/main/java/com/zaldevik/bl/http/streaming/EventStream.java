/*
 * Describes a two-way event stream. Outgoing messages go through the inherited StreamMessageWriter
 * methods, and incoming ones reach registered Listener callbacks, with one callback per message
 * kind plus disconnected.
 */
package com.zaldevik.bl.http.streaming;

import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.registration.RegistrationCriteria;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;

import java.util.Collection;

public interface EventStream extends StreamMessageWriter {

    void addListener(Listener listener);

    /**
     * Each callback except disconnected matches one StreamMessageType, and StreamMessageHandler
     * invokes the matching callback as each message is decoded.
     */
    interface Listener {
        void notify(ServiceException error);
        void notify(StreamEvent event);
        void removeListener(RegistrationCriteria criteria);
        void addListener(RegistrationCriteria criteria);
        void getEvents(int fromSequence, Collection<StreamEvent> events);
        void getCurrentSequence(int sequence);

        /**
         * Tied to no message type; StreamMessageHandler calls it from publishDisconnected.
         */
        void disconnected();
    }

    /**
     * Empty bodies for every callback, so a listener can extend this class and override only the
     * callbacks it needs.
     */
    class Adapter implements Listener {

        /* no-op methods */

        @Override
        public void notify(ServiceException error) { }
        @Override
        public void notify(StreamEvent event) { }
        @Override
        public void removeListener(RegistrationCriteria criteria) { }
        @Override
        public void addListener(RegistrationCriteria criteria) { }
        @Override
        public void getEvents(int fromSequence, Collection<StreamEvent> events) { }
        @Override
        public void getCurrentSequence(int sequence) { }
        @Override
        public void disconnected() { }
    }

}
