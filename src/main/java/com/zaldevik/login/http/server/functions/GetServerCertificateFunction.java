/*
 * Returns the server certificate held by the logged-in session's restaurant cloud service, wrapped
 * in a response bean; the request's content is not read, and the base class rejects sessions
 * without a stored service.
 */
package com.zaldevik.login.http.server.functions;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.cloud.http.beans.GetServerCertificateRequest;
import com.zaldevik.cloud.http.beans.GetServerCertificateResponse;

public class GetServerCertificateFunction extends AbstractRestaurantServerFunction<GetServerCertificateRequest, GetServerCertificateResponse> {

    public GetServerCertificateFunction(HttpEndpoint endpoint) {
        super(endpoint, GetServerCertificateRequest.class);
    }

    @Override
    public GetServerCertificateResponse perform(GetServerCertificateRequest request, CloudService restaurantService) throws ServiceException {
        return new GetServerCertificateResponse(restaurantService.getServerCertificate());
    }
}
