/*
 * Asks the logged-in session's restaurant cloud service whether the certificate carried in the
 * request is trusted and wraps the answer in a response bean; the check uses the request's
 * certificate, not the connection's client certificate.
 */
package com.zaldevik.login.http.server.functions;

import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.cloud.http.beans.IsCertificateTrustedRequest;
import com.zaldevik.cloud.http.beans.IsCertificateTrustedResponse;

public class IsCertificateTrustedFunction extends AbstractRestaurantServerFunction<IsCertificateTrustedRequest, IsCertificateTrustedResponse> {
    public IsCertificateTrustedFunction(HttpEndpoint endpoint) {
        super(endpoint, IsCertificateTrustedRequest.class);
    }

    @Override
    public IsCertificateTrustedResponse perform(IsCertificateTrustedRequest request, CloudService restaurantService) throws ServiceException {
        return new IsCertificateTrustedResponse(restaurantService.isCertificateTrusted(request.getCertificate()));
    }
}
