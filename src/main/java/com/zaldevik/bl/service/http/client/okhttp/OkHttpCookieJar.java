package com.zaldevik.bl.service.http.client.okhttp;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * A cookie jar that stores cookies per scheme, host and port.
 */
public class OkHttpCookieJar implements CookieJar {

    private final Map<HttpUrl, List<Cookie>> cookieMap;

    /**
     * Copies the map but shares the cookie lists, which are replaced whole on save and never
     * changed in place.
     */
    public OkHttpCookieJar(OkHttpCookieJar source) {
        this.cookieMap = new HashMap<>(source.cookieMap);
    }

    public OkHttpCookieJar() {
        this.cookieMap = new HashMap<>();
    }

    /**
     * Path and query are dropped, so all paths on one scheme, host and port share a single cookie
     * list.
     */
    private HttpUrl baseUrl(HttpUrl url) {
        return new HttpUrl.Builder()
                .host(url.host())
                .port(url.port())
                .scheme(url.scheme())
                .build();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // Replaces the whole list for that origin rather than merging, so cookies not sent in this
        // response are forgotten.
        cookieMap.put(baseUrl(url), cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = cookieMap.get(baseUrl(url));
        return cookies != null ? cookies : Collections.<Cookie>emptyList();
    }
}
