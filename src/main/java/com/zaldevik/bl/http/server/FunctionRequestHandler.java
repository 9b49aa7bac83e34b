/*
 * Answers an HTTP request by looking up the server function registered for its endpoint and
 * deserializing the request into that function's request type. The handler then calls the function
 * with the session and writes the result with status OK, or the error with status
 * INTERNAL_SERVER_ERROR. A matched endpoint always returns true, even when an error was sent, and
 * an unmatched one returns false without touching the response.
 */
package com.zaldevik.bl.http.server;

import com.zaldevik.bl.http.HttpStatus;
import com.zaldevik.bl.http.ServerRequest;
import com.zaldevik.bl.http.ServerResponse;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.serialization.HttpSerialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.exception.InvalidRequestException;

import java.io.IOException;

public class FunctionRequestHandler<S> implements RequestHandler<S> {

    private final ServerFunctionRepository repository;
    private final HttpSerialization serialization;

    public FunctionRequestHandler(ServerFunctionRepository repository, HttpSerialization serialization) {
        this.repository = repository;
        this.serialization = serialization;
    }

    @Override
    public boolean handle(HttpEndpoint endpoint, ServerRequest request, ServerResponse response, S session) throws IOException {
        if (repository.hasFunction(endpoint)) {
            ServerFunction fn = repository.getFunction(endpoint);

            Object input;
            try {
                // Functions are held as raw types, so the input is only an Object whose class
                // comes from the function itself.
                input = serialization.deserializeServerRequest(request, fn.getRequestType());
            } catch (SerializationException e) {
                // Decode failures are wrapped as InvalidRequestException so the client receives
                // them through the same error path as service failures.
                sendError(new InvalidRequestException(e), response);
                return true;
            }

            Object output;
            try {
                output = fn.call(input, session);
            } catch (ServiceException e) {
                sendError(e, response);
                return true;
            }

            sendSuccess(output, response);
            return true;
        }

        return false;
    }

    private void sendSuccess(Object output, ServerResponse response) throws IOException {
        try {
            response.setStatus(HttpStatus.OK);
            serialization.serializeServerResponse(output, response);
        } catch (SerializationException e) {
            // If the result cannot be serialized, an error response is sent instead, which sets
            // the status to INTERNAL_SERVER_ERROR.
            sendError(new ServiceException("failed to serialize response output", e), response);
        }
    }

    private void sendError(ServiceException error, ServerResponse response) throws IOException {
        try {
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR);
            // The exception object itself is serialized as the response body.
            serialization.serializeServerResponse(error, response);
        } catch (SerializationException e) {
            // There is no further fallback, so a failure to serialize the error surfaces to the
            // caller as an IOException.
            throw new IOException("failed to serialize error response", e);
        }
    }
}
