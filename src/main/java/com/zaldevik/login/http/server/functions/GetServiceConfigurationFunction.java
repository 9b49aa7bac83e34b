/*
 * Returns the service configuration of the logged-in session's restaurant cloud service as is; the
 * request object is not read, so the result depends only on which service the session has stored.
 */
package com.zaldevik.login.http.server.functions;

import com.zaldevik.bl.beans.service.ServiceConfiguration;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.cloud.http.beans.GetServiceConfigurationRequest;

public class GetServiceConfigurationFunction extends AbstractRestaurantServerFunction<GetServiceConfigurationRequest, ServiceConfiguration> {
    public GetServiceConfigurationFunction(HttpEndpoint endpoint) {
        super(endpoint, GetServiceConfigurationRequest.class);
    }

    @Override
    public ServiceConfiguration perform(GetServiceConfigurationRequest request, CloudService restaurantService) throws ServiceException {
        return restaurantService.getServiceConfiguration();
    }
}
