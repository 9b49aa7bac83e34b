/*
 * Handles a certificate-assignment request: the login service turns the request into a restaurant
 * cloud service, which is stored in the session so later restaurant functions in the same session
 * can use it, and the client gets back that service's database name.
 */
package com.zaldevik.login.http.server.functions;

import com.zaldevik.bl.beans.cloud.AssignCertificateRequest;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.server.AbstractServerFunction;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudLoginService;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.cloud.http.CloudSession;
import com.zaldevik.cloud.http.beans.LoginResponse;

public class AssignCertificateFunction extends AbstractServerFunction<AssignCertificateRequest, LoginResponse, CloudSession> {
    private final CloudLoginService cloudService;

    public AssignCertificateFunction(HttpEndpoint endpoint, CloudLoginService cloudService) {
        super(endpoint, AssignCertificateRequest.class);
        this.cloudService = cloudService;
    }

    @Override
    public LoginResponse perform(AssignCertificateRequest input, CloudSession session) throws ServiceException {
        CloudService restaurantService = cloudService.assignCertificate(input);
        // Storing it replaces any service the session already held.
        session.setRestaurantCloudService(restaurantService);
        return new LoginResponse(restaurantService.getDatabaseName());
    }
}
