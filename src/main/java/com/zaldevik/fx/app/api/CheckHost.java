/*
 * Probes whether the server answers at host:port/databaseName. It opens a connection with a
 * three-second connect timeout, reports whether one was obtained, and then drops it.
 */
package com.zaldevik.fx.app.api;

import com.zaldevik.fx.app.utils.DevExceptionHandler;

import java.net.MalformedURLException;

public class CheckHost extends BaseServerWorker {

  public CheckHost(String ip, int port, String databaseName, String couchDBlogin, String couchDBpassword) {
    super(ip, port, databaseName, couchDBlogin, couchDBpassword);
    timeout = 3000;
  }

  public boolean isPresent() {
    boolean isConnect = false;
    try {
      setUrlData(getDatabaseName());
      isConnect = getConnection() != null;
      // getConnection reuses any non-null connection, so clearing it makes the next probe connect
      // afresh.
      if (connection != null) {
        connection.disconnect();
        connection = null;
      }
    } catch (MalformedURLException e) {
      DevExceptionHandler.handle(e);
    }
    return isConnect;
  }
}
