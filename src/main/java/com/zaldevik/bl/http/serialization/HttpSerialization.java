/*
 * Converts request and response objects to and from the text form of the wrapped Serialization,
 * for both the client and server sides of an HTTP call. A GET request carries its payload as the
 * query-string property named by QUERY_STRING_DATA_KEY. Any other method carries it in the body,
 * tagged with the serializer's MIME type. The server side reads from the same place according to
 * the request's method, and responses always travel in the body.
 */
package com.zaldevik.bl.http.serialization;

import com.zaldevik.bl.http.ClientRequest;
import com.zaldevik.bl.http.ClientResponse;
import com.zaldevik.bl.http.HttpMethod;
import com.zaldevik.bl.http.ServerRequest;
import com.zaldevik.bl.http.ServerResponse;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;

public class HttpSerialization {

    public final static String QUERY_STRING_DATA_KEY = "data";

    private final Serialization serialization;

    public HttpSerialization(Serialization serialization) {
        this.serialization = serialization;
    }

    public void serializeClientRequest(Object requestObj, ClientRequest clientRequest) throws SerializationException, IOException {
        if (clientRequest.getHttpMethod().equals(HttpMethod.GET)) {
            clientRequest.addQueryStringProperty(QUERY_STRING_DATA_KEY, serialization.serialize(requestObj));
        } else {
            clientRequest.writeBody(serialization.serialize(requestObj), serialization.getMimeType());
        }
    }

    public <T> T deserializeServerRequest(ServerRequest serverRequest, Type requestType) throws SerializationException {
        // A Void request type returns null without reading the query string or body, so functions
        // that take no input accept requests that carry no data.
        if (Void.class.equals(requestType)) {
            return null;
        }

        String data;
        if (HttpMethod.GET.equals(serverRequest.getHttpMethod())) {
            data = serverRequest.getQueryStringProperty(QUERY_STRING_DATA_KEY);
        } else {
            data = serverRequest.getBody();
        }

        // Missing data for any other type fails as a SerializationException, which
        // FunctionRequestHandler reports as an invalid request.
        if (data != null) {
            return serialization.deserialize(data, requestType);
        } else {
            throw new SerializationException("data == null");
        }
    }

    public void serializeServerResponse(Object responseObj, ServerResponse serverResponse) throws SerializationException, IOException {
        // The response is streamed straight into the body opened with the serializer's MIME type,
        // and the stream is closed after the write.
        OutputStream os = serverResponse.bodyWriter(serialization.getMimeType());
        serialization.serialize(responseObj, os);
        os.close();
    }

    public <T> T deserializeClientResponse(ClientResponse clientResponse, Type responseType) throws SerializationException {
        return serialization.deserialize(clientResponse.getBody(), responseType);
    }
}
