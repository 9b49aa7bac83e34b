package com.zaldevik.cloud.http.client;

import com.zaldevik.bl.beans.cloud.AssignCertificateRequest;
import com.zaldevik.bl.beans.cloud.LoginRequest;
import com.zaldevik.bl.http.client.HttpClient;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.cloud.CloudLoginService;
import com.zaldevik.bl.service.cloud.CloudService;
import com.zaldevik.cloud.http.CloudServiceEndpoints;
import com.zaldevik.cloud.http.beans.LoginResponse;

/**
 * Allows the client to log into a cloud service instance using an HTTP layer
 */
public class CloudLoginClient implements CloudLoginService {

    /** The HTTP client to use for connecting to the server */
    private final HttpClient httpClient;

    /** The endpoint getter */
    private final CloudServiceEndpoints endpoints;

    /**
     * Constructs the login client
     *
     * @param httpClient The HTTP client
     * @param endpoints The endpoint getter
     */
    public CloudLoginClient(
            final HttpClient httpClient,
            final CloudServiceEndpoints endpoints) {

        this.httpClient = httpClient;
        this.endpoints  = endpoints;
    }

    @Override
    public CloudService assignCertificate(final AssignCertificateRequest request) throws ServiceException {

        try {

            // Forks the client so each logged-in session gets its own HTTP client, which the
            // returned CloudServiceClient keeps for all later calls.
            final HttpClient client = this.httpClient.fork();

            final LoginResponse response = client.request(endpoints.assignCertificate(), request, LoginResponse.class);

            // The session is bound to the database name from the response and to the forked
            // client.
            return new CloudServiceClient(response.getDatabaseName(), client, endpoints);

        } catch (SerializationException e) {

            // Only serialization failures are wrapped; other runtime errors propagate unchanged.
            throw new ServiceException(e);
        }
    }

    @Override
    public CloudService login(final LoginRequest request) throws ServiceException{

        try {

            // Uses a fresh fork per login, as assignCertificate does, so sessions do not share one
            // client.
            final HttpClient client = this.httpClient.fork();

            // Shares LoginResponse with assignCertificate; both endpoints must return a
            // databaseName.
            final LoginResponse response = client.request(endpoints.login(), request, LoginResponse.class);

            return new CloudServiceClient(response.getDatabaseName(), client, endpoints);

        } catch (SerializationException e) {

            throw new ServiceException(e);
        }
    }
}
