/*
 * Base for server functions that fixes the endpoint and request class at construction and routes
 * call to perform, so subclasses supply only the work itself.
 */
package com.zaldevik.bl.http.server;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.service.ServiceException;

public abstract class AbstractServerFunction<T,R,S> implements ServerFunction<T,R,S> {

    private final HttpEndpoint endpoint;
    private final Class<T> requestType;

    protected AbstractServerFunction(HttpEndpoint endpoint, Class<T> requestType) {
        this.endpoint = endpoint;
        this.requestType = requestType;
    }

    @Override
    public HttpEndpoint getEndpoint() {
        return endpoint;
    }

    @Override
    public Class<T> getRequestType() {
        return requestType;
    }

    @Override
    public R call(T request, S session) throws ServiceException {
        return perform(request, session);
    }

    /**
     * When invoked through FunctionRequestHandler, the request is already deserialized to the
     * request type, or is null when that type is Void.
     */
    public abstract R perform(T request, S session) throws ServiceException;
}
