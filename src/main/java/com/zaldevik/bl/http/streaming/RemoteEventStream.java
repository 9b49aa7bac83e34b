/*
 * An event stream that also reports measured ping values to PingListeners, and each registration
 * returns a Cancellable.
 */
package com.zaldevik.bl.http.streaming;

import com.zaldevik.bl.util.Cancellable;

public interface RemoteEventStream extends EventStream {

    Cancellable addPingListener(PingListener listener);

    interface PingListener {
        void pingMeasured(long ping);
    }

}
