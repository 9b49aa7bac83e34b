package com.zaldevik.fx.app.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class is parent for all interactions with a server side of the solution
 * it contains the functionality for basic http access
 *
 */
public abstract class BaseServerWorker {

  private static final Logger log = LoggerFactory.getLogger(BaseServerWorker.class);

  protected static final String PROTOCOL = "http://";
  protected static final String DELIMITER = "/";
  protected static final String PARAM_SYMB = "?";
  protected static final String COLON_SYMB = ":";
  protected static final String AND_SYMB = "&";
  protected static final String ETH_SYMB = "@";

  private String ip;
  private int port;

  private String databaseName;
  private String couchDBlogin;
  private String couchDBpassword;

  /**
   * @return the ip
   */
  public String getIp() {
    return ip;
  }

  /**
   * @param ip the ip to set
   */
  public void setIp(String ip) {
    this.ip = ip;
  }

  /**
   * @param port the port to set
   */
  public void setPort(int port) {
    this.port = port;
  }

  /**
   * @param databaseName the databaseName to set
   */
  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  /**
   * @return the couchDBlogin
   */
  public String getCouchDBlogin() {
    return couchDBlogin;
  }

  /**
   * @param couchDBlogin the couchDBlogin to set
   */
  public void setCouchDBlogin(String couchDBlogin) {
    this.couchDBlogin = couchDBlogin;
  }

  /**
   * @param couchDBpassword the couchDBpassword to set
   */
  public void setCouchDBpassword(String couchDBpassword) {
    this.couchDBpassword = couchDBpassword;
  }

  protected URL urlToListen;
  protected HttpURLConnection connection;
  protected int timeout = 0;

  public BaseServerWorker(String ip, int port, String databaseName, String couchDBlogin, String couchDBpassword) {
    this.ip = ip;
    this.port = port;
    this.databaseName = databaseName;
    this.couchDBlogin = couchDBlogin;
    this.couchDBpassword = couchDBpassword;
  }

  public String getHost() {
    return ip;
  }

  public int getPort() {
    return port;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  /**
   * This method builds the URL to listen to from the host, the port and the
   * given path.
   *
   * @param url the path appended after the host and port
   * @throws MalformedURLException if the resulting URL is invalid
   */
  protected void setUrlData(String url) throws MalformedURLException {
    StringBuilder builder = new StringBuilder();
    builder.append(PROTOCOL)
            .append(ip).append(COLON_SYMB).append(port) //construct the initially provided URL
            .append(DELIMITER) //add a delimiter
            .append(url); //append the requested path
    urlToListen = new URL(builder.toString());
  }

  protected void resetURLConnection() {
    if (urlToListen != null) {
      connection = null;
      getConnection();
    }
  }

  /**
   * This method initializes the connection. It uses additional parameters for
   * authorisation (if needed)
   *
   * @return the connection to a service is initialized
   */
  protected URLConnection getConnection() {
    try {
      // A connection is opened once and then reused; resetURLConnection drops it so the next call
      // reconnects to the current URL.
      if ((connection == null) && (urlToListen != null)) {
        connection = (HttpURLConnection) urlToListen.openConnection();
        String authorizationString = getAuthorizationString();
        if (authorizationString != null) {
          connection.setRequestProperty("Authorization", authorizationString);
        }
        connection.setRequestProperty("User-Agent",
                "Mozilla/5.0 ( compatible ) ");
        connection.setRequestProperty("Accept", "*/*");

        connection.setDoInput(true);
        connection.setDoOutput(true);

        // A timeout of 0 means wait with no limit; subclasses set their own value.
        connection.setConnectTimeout(timeout);
        connection.connect();
      }
    } catch (IOException ex) {
      log.warn(ex.getMessage(), ex);
      // Failure to connect is logged and reported as null, not thrown.
      return null;
    }

    return connection;
  }

  /**
   * This method returns a BufferedReader from the connection. Connection must
   * be initialized before.
   *
   * @return a reader over the connection's input stream
   * @throws IOException if the input stream can't be opened
   */
  protected BufferedReader getReaderFromConnection() throws IOException {
    // Requires getConnection to have succeeded; a null connection throws here.
    return new BufferedReader(new InputStreamReader(connection.getInputStream()));
  }

  protected String getAuthorizationString() {
    if (couchDBlogin != null) {
      String rawUserNamePass = couchDBlogin + COLON_SYMB + ((couchDBpassword != null) ? couchDBpassword : "");

      // Basic auth value is base64 of "login:password" with the platform charset; a null password
      // is sent as empty, and with no login no header is sent.
      return "Basic " + new String(new Base64().encode(rawUserNamePass.getBytes()));
    }
    return null;
  }
}
