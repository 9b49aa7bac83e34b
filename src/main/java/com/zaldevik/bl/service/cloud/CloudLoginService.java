package com.zaldevik.bl.service.cloud;

import com.zaldevik.bl.beans.cloud.AssignCertificateRequest;
import com.zaldevik.bl.beans.cloud.LoginRequest;
import com.zaldevik.bl.http.HttpMethod;
import com.zaldevik.bl.http.ServiceEndpoint;
import com.zaldevik.bl.service.ServiceException;

/**
 * Service authentication and setup when running on the cloud.
 */
public interface CloudLoginService
{
    /**
     * Login with an email and password. Only takes effect when running on the
     * cloud.
     * 
     * @param loginRequest
     *            the email and password.
     * @return the service bundle of the user as a cloud service.
     * @throws ServiceException
     *             when logging in failed.
     */
    @ServiceEndpoint(HttpMethod.POST)
    CloudService login(final LoginRequest loginRequest) throws ServiceException;

    /**
     * Assign a client certificate.
     * 
     * @param assignCertificateRequest
     *            the server email and server password needed to hand out a
     *            certificate.
     * @return the service bundle of the user as a cloud service.
     * @throws ServiceException
     *             when assigning a certificate failed.
     */
    @ServiceEndpoint(HttpMethod.POST)
    CloudService assignCertificate(
            final AssignCertificateRequest assignCertificateRequest)
            throws ServiceException;

}
