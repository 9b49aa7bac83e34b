/*
 * Looks up server functions by endpoint, which is how FunctionRequestHandler routes requests.
 */
package com.zaldevik.bl.http.server;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;

public interface ServerFunctionRepository {

    ServerFunction getFunction(HttpEndpoint endpoint);

    boolean hasFunction(HttpEndpoint endpoint);
}
