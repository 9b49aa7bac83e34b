/*
 * Contract for a handler that tries to answer a request on an endpoint with a session of type S,
 * returning true when it handled it.
 */
package com.zaldevik.bl.http.server;

import com.zaldevik.bl.http.HttpConstants;
import com.zaldevik.bl.http.ServerRequest;
import com.zaldevik.bl.http.ServerResponse;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;

import java.io.IOException;

public interface RequestHandler<S> extends HttpConstants {

    boolean handle(HttpEndpoint httpEndpoint, ServerRequest request, ServerResponse response, S session) throws IOException;
}
