/*
 * Makes a ClientDriver for one server URL, given the SSLContext to use for it.
 */
package com.zaldevik.bl.http;

import javax.net.ssl.SSLContext;

public interface ClientDriverFactory {
    ClientDriver newDriver(String serverUrl, SSLContext cachedSslContext);
}
