package com.zaldevik.bl.service.http.client.okhttp;

import com.zaldevik.bl.http.ClientDriver;
import com.zaldevik.bl.http.ClientDriverFactory;
import com.zaldevik.bl.util.reflect.Stub;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Builds OkHttp drivers that talk TLS with the given context. Terminals present self-signed
 * certificates that trust decides on, not host names, so no host name is checked.
 */
public class OkHttpDriverFactory implements ClientDriverFactory {

    private final boolean keepCookies;

    /**
     * @param keepCookies whether the drivers keep the cookies (and so the sessions) that servers set
     */
    public OkHttpDriverFactory(boolean keepCookies) {
        this.keepCookies = keepCookies;
    }

    @Override
    public ClientDriver newDriver(String serverUrl, SSLContext sslContext) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                // the context's own trust manager checks the peer during the handshake; OkHttp
                // only needs one for certificate pinning, which is not used
                .sslSocketFactory(sslContext.getSocketFactory(), Stub.of(X509TrustManager.class))
                .hostnameVerifier((hostname, session) -> true);
        // Without a cookie jar OkHttp drops the cookies servers set, so no session carries over
        // between requests.
        if (keepCookies) {
            builder.cookieJar(new OkHttpCookieJar());
        }
        // Each driver gets its own client, so drivers share no connection pool or cookies.
        return new OkHttpClientDriver(serverUrl, builder.build());
    }
}
