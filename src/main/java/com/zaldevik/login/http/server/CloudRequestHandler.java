/*
 * Sets the client certificate on the cloud session before passing the request to the wrapped
 * handler. A request with no TLS client certificate gets an error response. A request presenting
 * the master certificate has its identity taken from a ClientIdentification header, whose
 * certificate is used instead. Any other certificate is used directly. When an error is written,
 * handle returns true without calling the delegate.
 */
package com.zaldevik.login.http.server;

import com.zaldevik.bl.http.HttpStatus;
import com.zaldevik.bl.http.ServerRequest;
import com.zaldevik.bl.http.ServerResponse;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.serialization.HttpSerialization;
import com.zaldevik.bl.http.server.RequestHandler;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.exception.InvalidCredentialsException;
import com.zaldevik.cloud.http.CloudSession;
import com.zaldevik.cloud.http.beans.ClientIdentification;

import java.io.IOException;
import java.security.cert.Certificate;

public class CloudRequestHandler implements RequestHandler<CloudSession> {
    private final RequestHandler<CloudSession> delegate;
    private final Certificate masterCertificate;
    private final Serialization serialization;
    private final HttpSerialization httpSerialization;

    public CloudRequestHandler(
            RequestHandler<CloudSession> delegate,
            Certificate masterCertificate,
            Serialization serialization
    ) {
        this.delegate = delegate;
        this.masterCertificate = masterCertificate;
        this.serialization = serialization;
        httpSerialization = new HttpSerialization(serialization);
    }

    @Override
    public boolean handle(HttpEndpoint endpoint, ServerRequest request, ServerResponse response, CloudSession session) throws IOException {
        Certificate requestCertificate = request.getCertificate();
        if (requestCertificate == null) {
            sendError(new InvalidCredentialsException("no ssl certificate"), response);

            return true;
        }

        // A request with the master certificate acts for another client, whose certificate comes
        // from the serialized identification header.
        if (requestCertificate.equals(masterCertificate)) {
            try {
                ClientIdentification identification =
                        serialization.deserialize(request.getHeaderProperty("boxy-client-identification"), ClientIdentification.class);

                session.setCertificate(identification.getCertificate());
            } catch (SerializationException e) {
                sendError(new ServiceException("failed to deserialize identification", e), response);

                return true;
            }
        } else {
            session.setCertificate(request.getCertificate());
        }

        // The delegate's result is returned unchanged, once the session certificate is set.
        return delegate.handle(endpoint, request, response, session);
    }

    /**
     * Every error, including missing credentials, is sent with status 500. A failure to serialize
     * the error is reported as an IOException.
     */
    private void sendError(ServiceException error, ServerResponse response) throws IOException {
        try {
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR);

            httpSerialization.serializeServerResponse(error, response);
        } catch (SerializationException e) {
            throw new IOException("failed to serialize error response", e);
        }
    }
}
