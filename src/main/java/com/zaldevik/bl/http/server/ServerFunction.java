/*
 * Unit of server logic bound to one endpoint that turns a request T and session S into a result R.
 */
package com.zaldevik.bl.http.server;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.service.ServiceException;

public interface ServerFunction<T,R,S> {

    HttpEndpoint getEndpoint();
    Class<T> getRequestType();

    R call(T request, S session) throws ServiceException;
}
