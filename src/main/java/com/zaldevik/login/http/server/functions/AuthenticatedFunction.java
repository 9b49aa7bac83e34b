/*
 * Wraps another server function and makes sure the session is logged in before delegating:
 * endpoint and request type come straight from the wrapped function, and call logs in implicitly
 * from the session's client certificate when no restaurant service is stored yet.
 */
package com.zaldevik.login.http.server.functions;

import com.zaldevik.bl.beans.cloud.LoginRequest;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.server.ServerFunction;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudLoginService;
import com.zaldevik.cloud.http.CloudSession;

public class AuthenticatedFunction<T, R> implements ServerFunction<T, R, CloudSession> {
    private final ServerFunction<T, R, CloudSession> delegate;
    private final CloudLoginService cloudService;

    public AuthenticatedFunction(ServerFunction<T, R, CloudSession> delegate, CloudLoginService cloudService) {
        this.delegate = delegate;
        this.cloudService = cloudService;
    }

    @Override
    public HttpEndpoint getEndpoint() {
        return delegate.getEndpoint();
    }

    @Override
    public Class<T> getRequestType() {
        return delegate.getRequestType();
    }

    @Override
    public R call(T input, CloudSession session) throws ServiceException {
        if (session.getRestaurantCloudService() == null) {
            if (session.getCertificate() != null) {
                // The implicit login stores its service, so later calls in this session skip this
                // branch.
                session.setRestaurantCloudService(cloudService.login(new LoginRequest(session.getCertificate())));
            } else {
                // With neither a stored service nor a client certificate there is nothing to log
                // in with.
                throw new ServiceException("This API is only available via SSL endpoint.");
            }
        }

        return delegate.call(input, session);
    }
}
