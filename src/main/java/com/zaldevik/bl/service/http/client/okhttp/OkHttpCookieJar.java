package com.zaldevik.bl.service.http.client.okhttp;

import java.util.ArrayList;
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
        // Merges into a new list for that origin: a cookie with the same name, domain and path is
        // replaced, expired ones are dropped, and cookies not sent in this response are kept.
        HttpUrl key = baseUrl(url);
        List<Cookie> existing = cookieMap.get(key);
        List<Cookie> merged = existing != null ? new ArrayList<>(existing) : new ArrayList<Cookie>();
        long now = System.currentTimeMillis();
        for (Cookie cookie : cookies) {
            for (int i = merged.size() - 1; i >= 0; i--) {
                Cookie old = merged.get(i);
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                        && old.path().equals(cookie.path())) {
                    merged.remove(i);
                }
            }
            if (cookie.expiresAt() > now) {
                merged.add(cookie);
            }
        }
        cookieMap.put(key, merged);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = cookieMap.get(baseUrl(url));
        return cookies != null ? cookies : Collections.<Cookie>emptyList();
    }
}
