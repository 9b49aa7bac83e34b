/*
 * Typed HTTP client. request builds a call from an endpoint, stamps the application version
 * header, serializes the body, runs it through the driver and turns the response into a value of
 * the requested type. Status checking lets only OK through. INTERNAL_SERVER_ERROR becomes a
 * ServiceException read from the body, and any other status becomes a ServiceException naming that
 * status. The fork methods share the serialization and version objects but take a forked driver.
 */
package com.zaldevik.bl.http.client;

import com.zaldevik.bl.http.ClientDriver;
import com.zaldevik.bl.http.ClientRequest;
import com.zaldevik.bl.http.ClientResponse;
import com.zaldevik.bl.http.HttpConstants;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.serialization.HttpSerialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.versioning.ApplicationVersion;

import java.io.IOException;
import java.lang.reflect.Type;

public class HttpClient implements HttpConstants {

    /**
     * Starting value for clientResponse, so the finally block has a non-null object to close if
     * serialization or execute throws before a real response exists.
     */
    private static final ClientResponse STUB_RESPONSE = Stub.of(ClientResponse.class);

    private final ClientDriver clientDriver;
    private final HttpSerialization serialization;
    private final ApplicationVersion applicationVersion;

    public HttpClient(ClientDriver clientDriver, HttpSerialization serialization, ApplicationVersion applicationVersion) {
        this.clientDriver = clientDriver;
        this.serialization = serialization;
        this.applicationVersion = applicationVersion;
    }

    /**
     * Only OK returns normally. Both other branches throw, so callers can read the body right
     * after this returns.
     */
    public void checkResponseStatus(ClientResponse response) throws SerializationException, ServiceException {
        switch (response.getStatus()) {
            case INTERNAL_SERVER_ERROR:
                // Reads the error body as a ServiceException and throws it. A failure while
                // reading it propagates as a SerializationException instead.
                throw (ServiceException) serialization.deserializeClientResponse(response, ServiceException.class);
            case OK:
                break;
            default:
                // Any status other than OK or INTERNAL_SERVER_ERROR gives a message such as
                // "Unhandled response status: " followed by the enum constant name.
                throw new ServiceException(String.format("Unhandled response status: %s", response.getStatus().name()));
        }
    }

    /**
     * T is unchecked: responseType decides what deserialization yields, and a mismatch with T
     * surfaces as a ClassCastException at the caller.
     */
    public <T> T request(HttpEndpoint httpEndpoint, Object requestBody, Type responseType) throws SerializationException, ServiceException {
        ClientRequest clientRequest = clientDriver.newRequest(httpEndpoint);
        // Every request gets the full version string in the version header before its body is
        // written.
        clientRequest.setHeaderProperty(VERSION_HEADER, applicationVersion.getFullVersionString());
        ClientResponse clientResponse = STUB_RESPONSE;
        try {
            serialization.serializeClientRequest(requestBody, clientRequest);
            clientResponse = clientDriver.execute(clientRequest);
            checkResponseStatus(clientResponse);
            // Both primitive void and Void mean there is no result: the status is still checked,
            // but the body is never read and null is returned.
            if (Void.TYPE.equals(responseType) || Void.class.equals(responseType)) {
                return null;
            }
            return serialization.deserializeClientResponse(clientResponse, responseType);
        } catch (IOException | SerializationException e) {
            // A ServiceException from checkResponseStatus passes through as is; only IOException
            // and SerializationException are wrapped here.
            throw new ServiceException(e);
        } finally {
            // Runs on every exit, including the null return and any thrown error, and closes
            // either the real response or the stub.
            clientResponse.close();
        }
    }

    /**
     * The new client gets its own driver from clientDriver.fork but shares this client's
     * serialization and version instances.
     */
    public HttpClient fork() {
        return new HttpClient(clientDriver.fork(), serialization, applicationVersion);
    }

    /**
     * Same as fork, except the new driver is created for newServerUrl.
     */
    public HttpClient fork(String newServerUrl) {
        return new HttpClient(clientDriver.fork(newServerUrl), serialization, applicationVersion);
    }
}
