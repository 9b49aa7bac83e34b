/*
 * Registers server functions in a HashMap keyed by each function's own endpoint.
 */
package com.zaldevik.bl.http.server;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;

import java.util.HashMap;
import java.util.Map;

public class SimpleServerFunctionRepository implements ServerFunctionRepository {

    private final Map<HttpEndpoint, ServerFunction> endpointToFn = new HashMap<HttpEndpoint, ServerFunction>();

    public void putFunction(ServerFunction fn) {
        // A second function with an equal endpoint replaces the first.
        endpointToFn.put(fn.getEndpoint(), fn);
    }

    @Override
    public ServerFunction getFunction(HttpEndpoint endpoint) {
        // Returns null for an endpoint with no registered function.
        return endpointToFn.get(endpoint);
    }

    @Override
    public boolean hasFunction(HttpEndpoint endpoint) {
        return endpointToFn.containsKey(endpoint);
    }
}
