/*
 * Receives serialized stream messages, turns each back into a typed StreamMessage and passes its
 * payload to listener callbacks. Listeners are kept in an object pool, and every callback is made
 * on a single Listener that Publisher creates over that pool. Incoming data flows from
 * handleMessage to deserialize, then to a switch on the message type, then to one Listener
 * callback. publishDisconnected uses the same Listener to send the disconnect notice.
 */
package com.zaldevik.bl.http.streaming;

import com.zaldevik.bl.http.streaming.messages.StreamAddListenerMessage;
import com.zaldevik.bl.http.streaming.messages.StreamErrorMessage;
import com.zaldevik.bl.http.streaming.messages.StreamEventMessage;
import com.zaldevik.bl.http.streaming.messages.StreamGetCurrentSequenceMessage;
import com.zaldevik.bl.http.streaming.messages.StreamGetEventsMessage;
import com.zaldevik.bl.http.streaming.messages.StreamMessage;
import com.zaldevik.bl.http.streaming.messages.StreamRemoveListenerMessage;
import com.zaldevik.bl.model.ObjectPool;
import com.zaldevik.bl.model.simple.SimpleObjectPool;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.util.reflect.Publisher;

public class StreamMessageHandler {

    private final ObjectPool<EventStream.Listener> listenerPool;
    private final Serialization serialization;
    /**
     * Created once in the constructor, so addListener puts later listeners into the pool rather
     * than replacing this object.
     */
    private final EventStream.Listener listeners;

    public StreamMessageHandler(Serialization serialization) {
        this.serialization = serialization;
        this.listenerPool = SimpleObjectPool.newInstance();
        this.listeners = Publisher.create(EventStream.Listener.class, this.listenerPool);
    }

    /**
     * Final, so subclasses cannot change the dispatch. Each case casts to the class its type
     * names, and this works because every message class returns the constant matching its Jackson
     * subtype name. For example, JSON tagged GET_EVENTS becomes a StreamGetEventsMessage whose
     * getType() returns GET_EVENTS, and its from value and events are passed on to getEvents. If
     * deserialize throws, the exception propagates and no listener is called.
     */
    public final void handleMessage(String message) throws SerializationException {
        StreamMessage streamMessage = this.serialization.deserialize(message, StreamMessage.class);
        switch (streamMessage.getType()) {
            case ADD_LISTENER:
                this.listeners.addListener(((StreamAddListenerMessage)streamMessage).getCriteria());
                break;
            case REMOVE_LISTENER:
                this.listeners.removeListener(((StreamRemoveListenerMessage)streamMessage).getCriteria());
                break;
            case EVENT:
                this.listeners.notify(((StreamEventMessage)streamMessage).getEvent());
                break;
            case ERROR:
                this.listeners.notify(((StreamErrorMessage)streamMessage).getError());
                break;
            case GET_EVENTS:
                StreamGetEventsMessage getEventsMessage = (StreamGetEventsMessage)streamMessage;
                this.listeners.getEvents(getEventsMessage.getFromSequence(), getEventsMessage.getEvents());
                break;
            case GET_CURRENT_SEQUENCE:
                this.listeners.getCurrentSequence(((StreamGetCurrentSequenceMessage)streamMessage).getSequence());
                break;
            // Every current StreamMessageType has a case above, so only a newly added type lands
            // here, and such a message is dropped without an error.
            default:
                //do nothing;
                break;
        }
    }

    /**
     * Adds the listener to the same pool that was passed to Publisher.create in the constructor.
     */
    public void addListener(EventStream.Listener listener) {
        this.listenerPool.add(listener);
    }

    public void publishDisconnected() {
        this.listeners.disconnected();
    }
}
