/*
 * Triggers the restaurant cloud service's offer-services operation for a logged-in session and
 * answers with an empty response bean; the service receives null as its argument and the request
 * content is not read.
 */
package com.zaldevik.login.http.server.functions;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.cloud.http.beans.OfferServicesRequest;
import com.zaldevik.cloud.http.beans.OfferServicesResponse;

public class OfferServicesFunction extends AbstractRestaurantServerFunction<OfferServicesRequest, OfferServicesResponse> {
    public OfferServicesFunction(HttpEndpoint endpoint) {
        super(endpoint, OfferServicesRequest.class);
    }

    @Override
    public OfferServicesResponse perform(OfferServicesRequest request, CloudService restaurantService) throws ServiceException {
        restaurantService.offerServices(null);
        return new OfferServicesResponse();
    }
}
