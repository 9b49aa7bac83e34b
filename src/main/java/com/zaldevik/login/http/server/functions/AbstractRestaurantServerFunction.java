/*
 * Base for server functions that need a logged-in session: the final session-based perform takes
 * the restaurant cloud service from the CloudSession and hands it to the subclass's service-based
 * perform, so subclasses never see the session and never run without a service.
 */
package com.zaldevik.login.http.server.functions;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.server.AbstractServerFunction;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.bl.service.exception.NotLoggedInException;
import com.zaldevik.cloud.http.CloudSession;

public abstract class AbstractRestaurantServerFunction<T,R> extends AbstractServerFunction<T, R, CloudSession> {
    protected AbstractRestaurantServerFunction(HttpEndpoint endpoint, Class<T> requestType) {
        super(endpoint, requestType);
    }

    @Override
    public final R perform(T input, CloudSession session) throws ServiceException {
        CloudService rcs = session.getRestaurantCloudService();
        // A null service means nothing has stored one in this session yet, so the call fails with
        // NotLoggedInException.
        if (rcs == null) {
            throw new NotLoggedInException();
        } else {
            return perform(input, rcs);
        }
    }

    public abstract R perform(T input, CloudService restaurantService) throws ServiceException;
}
