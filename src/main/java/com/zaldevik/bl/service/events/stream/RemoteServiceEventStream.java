/*
 * Event stream over a remote connection that adds close hooks, ping listeners and explicit
 * closing. The add methods return Cancellable handles.
 */
package com.zaldevik.bl.service.events.stream;

import com.zaldevik.bl.http.streaming.RemoteEventStream;
import com.zaldevik.bl.util.Cancellable;

public interface RemoteServiceEventStream extends ServiceEventStream {

    Cancellable addCloseOperation(Runnable runnable);

    Cancellable addPingListener(RemoteEventStream.PingListener listener);

    boolean isClosed();

    void close();
}
