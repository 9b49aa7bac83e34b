/*
 * Performs an explicit login over a client-certificate connection: it requires an HTTP client
 * certificate, requires its public key to equal that of the certificate inside the login request,
 * then logs in through the login service, stores the resulting restaurant service in the session
 * and returns its database name.
 */
package com.zaldevik.login.http.server.functions;

import com.zaldevik.bl.beans.cloud.LoginRequest;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.server.AbstractServerFunction;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudLoginService;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.bl.service.exception.CertificateMismatchException;
import com.zaldevik.bl.service.exception.SslRequiredException;
import com.zaldevik.cloud.http.CloudSession;
import com.zaldevik.cloud.http.beans.LoginResponse;

public class LoginFunction extends AbstractServerFunction<LoginRequest, LoginResponse, CloudSession> {
    private final CloudLoginService cloudService;

    public LoginFunction(HttpEndpoint endpoint, CloudLoginService cloudService) {
        super(endpoint, LoginRequest.class);
        this.cloudService = cloudService;
    }

    @Override
    public LoginResponse perform(LoginRequest input, CloudSession session) throws ServiceException {
        if (session.getCertificate() == null) {
            throw new SslRequiredException("This API is only available via SSL endpoint.");
        }
        // Public keys are compared rather than whole certificates, so two certificates for the
        // same key count as a match.
        if (!session.getCertificate().getPublicKey().equals(input.getCertificate().getPublicKey())) {
            throw new CertificateMismatchException("The HTTP client certificate and the login certificate don't match");
        }

        CloudService restaurantService = cloudService.login(input);
        // Restaurant functions called later in this session read this stored service.
        session.setRestaurantCloudService(restaurantService);
        return new LoginResponse(restaurantService.getDatabaseName());
    }
}
