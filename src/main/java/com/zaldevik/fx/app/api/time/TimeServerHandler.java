/*
 * Starts the local time server only when the settings mark this installation as master, and stops
 * it on request. One shared handler is created lazily on the first getInstance call. If the port
 * is already bound, it asks whatever listens there to stop and then tries the start again.
 */
package com.zaldevik.fx.app.api.time;

import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.DevExceptionHandler;

import java.io.IOException;
import java.net.BindException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class TimeServerHandler {

    private static TimeServerHandler instance;

    public static TimeServerHandler getInstance() {
        if (instance == null) {
            instance = new TimeServerHandler();
        }
        return instance;
    }

    private final TimeServer server = new TimeServer();

    public void startServerIfNeeded() {
        if (!SettingsStorage.getInstance().isMaster()) {
            return;
        }
        try {
            // A BindException means TimeServer.PORT is taken. The code posts to /stop_time_server
            // on localhost and then calls startServer again. Each of those steps runs through
            // DevExceptionHandler.safeRun, which receives any exception the step throws.
            server.startServer();
        } catch (final BindException ex) {
            // Means that something else is in the segment
            // Let's try to kill it and occupy by our own server
            DefaultHttpClient cl = new DefaultHttpClient();
            final HttpPost post = new HttpPost("http://localhost:" + TimeServer.PORT + "/stop_time_server");
            DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
                public void run() throws Exception {
                    cl.execute(post);
                }

            });

            DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
                public void run() throws Exception {
                    server.startServer();
                }

            });

        } catch (final IOException ex) {
            // Other I/O failures while starting are passed to DevExceptionHandler rather than
            // thrown to the caller.
            DevExceptionHandler.handle(ex);
        }
    }

    public void stopServer() {
        server.stopServer();
    }

}
