/*
 * Local server with start and shutdown that reports its host and port and tells added listeners
 * when it starts, fails or finishes.
 */
package com.zaldevik.bl.http;

public interface HttpServer {
    String getLocalHost();
    int getLocalPort();
    void addListener(Listener listener);
    void start();
    void shutdown();

    interface Listener {
        void serverStarted();
        void serverError(Throwable error);
        void serverFinished();
    }
}
