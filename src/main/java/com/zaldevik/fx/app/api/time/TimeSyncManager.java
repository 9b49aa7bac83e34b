/*
 * Keeps this machine's Joda-Time clock in line with the master by polling its time server once a
 * minute and shifting current time by the measured difference. start creates a Timer whose task
 * only hands the sync job to TasksManager's common executor. The job requests /get_time from the
 * remote database host, parses the body as a DateTime and sets the offset. stop cancels the timer.
 */
package com.zaldevik.fx.app.api.time;

import com.zaldevik.fx.app.SynchronizedRunnable;
import com.zaldevik.fx.app.TasksManager;
import com.zaldevik.fx.app.settings.SettingsStorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSyncManager {
	private static final Logger log = LoggerFactory.getLogger(TimeSyncManager.class);

    private static TimeSyncManager instance;

    public static TimeSyncManager getInstance() {
        if (instance == null) {
            instance = new TimeSyncManager();
        }
        return instance;
    }


    private final DefaultHttpClient client = new DefaultHttpClient();
    private final TimeZone tzLocal = DateTimeZone.getDefault().toTimeZone();

    private String ip;

    private Timer timer;

    /**
     * Period between sync requests in milliseconds: 1 × 60 × 1000 = 60,000.
     */
    private static final int REFRESH_TIME = 1 * 60 * 1000; // one minute

    /**
     * A new request is built on each run, so a changed remote database IP in SettingsStorage is
     * used from the next tick on.
     */
    private HttpGet getHttpRequest() {
        // The master's time server port, the one TimeServerHandler stops.
        return new HttpGet("http://" + SettingsStorage.getInstance().getRemoteDatabaseIp() + ":"
                + TimeServer.PORT + "/get_time");
    }

    private String convertStreamToString(InputStream inputStream) {
        // The \A delimiter matches only at the start of input, so one next() returns the whole
        // stream, and an empty stream gives an empty string.
        Scanner s = new Scanner(inputStream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * The offset is server time minus local time, so Joda's current time afterwards reads as the
     * server's. If the server is 2,000 ms ahead, the offset becomes +2,000.
     */
    private void applyServerOffset(DateTime serverDate) {
        long localTime = System.currentTimeMillis();
        long serverTime = serverDate.toDate().getTime();

        long difference = serverTime - localTime;
        DateTimeUtils.setCurrentMillisOffset(difference);
    }

    /**
     * An IOException from the request is logged, and the next timer tick simply tries again.
     */
    private final SynchronizedRunnable timeSyncTask = new SynchronizedRunnable(new Runnable() {

    	@Override
    	public void run() {
            try {
                Thread.currentThread().setName("TimeSyncTask");

                client.execute(getHttpRequest(), new ResponseHandler<Object>() {
                    public Object handleResponse(HttpResponse response) throws IOException {
                        InputStream stream = response.getEntity().getContent();
                        String serverTime = convertStreamToString(stream);
                        // The stream is closed before parsing, so a parse failure happens after
                        // the stream is already closed.
                        stream.close();

                        // The body must be ISO-8601 text that DateTime.parse accepts. Anything
                        // else throws IllegalArgumentException, which the IOException catch below
                        // does not cover.
                        applyServerOffset(DateTime.parse(serverTime));
                        return null;
                    }
                });
            } catch (IOException ex) {
            	log.warn("TimeSync client failed to connect to {}.", ip, ex);
            }
        }

    });
    
    /**
     * The first run is immediate (delay 0), then one runs every REFRESH_TIME ms. The Timer thread
     * only submits the job, so the HTTP call runs on the executor, not on the timer thread. Each
     * call creates a new Timer.
     */
    public void start() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Thread.currentThread().setName("ReplicationStatusListenerThread");
                TasksManager.getInstance().getCommonExecutorService().execute(timeSyncTask);
            }
        }, 0, REFRESH_TIME);
    }
    
    /**
     * Does nothing if start was never called. Clearing the field lets a later start create a fresh
     * Timer, since a cancelled Timer cannot be scheduled again.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
