/*
 * In-memory loopback that links a client request and response with a server request and response
 * through shared fields. Whatever is written through getClientRequest is read through
 * getServerRequest, and whatever the server writes through getServerResponse is read back through
 * getClientResponse. One method field drives both request views, and one header map holds headers
 * from both directions. Intended order: write the client request, let the server side read it and
 * respond, close the body stream, then read the client response.
 */
package com.zaldevik.bl.http.mock;

import com.zaldevik.bl.http.ClientRequest;
import com.zaldevik.bl.http.ClientResponse;
import com.zaldevik.bl.http.HttpMethod;
import com.zaldevik.bl.http.HttpStatus;
import com.zaldevik.bl.http.ServerRequest;
import com.zaldevik.bl.http.ServerResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

public class MockServerClient {

    /**
     * One map for both directions: a response header set by the server overwrites a request header
     * with the same key.
     */
    private Map<String, String> header;
    /**
     * Query values added by the client request and read back by the server request.
     */
    private Map<String, String> queryString;

    private HttpMethod method;
    private String requestBody;
    /**
     * Set only when a server body stream is closed; null until then.
     */
    private byte[] responseBody;
    /**
     * Null until the server sets a status, so getStatus returns null before that.
     */
    private HttpStatus responseStatus;

    public MockServerClient(HttpMethod method) {
        this.method = method;
        this.queryString = new HashMap<>();
        this.header = new HashMap<>();
    }

    /**
     * Changes the method that both request views report, because they read this field on every
     * call.
     */
    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    /**
     * Client view whose writes go straight into the shared fields. The MIME type passed to
     * writeBody is not kept.
     */
    private final ClientRequest clientRequest = new ClientRequest() {

        @Override
        public HttpMethod getHttpMethod() {
            return method;
        }

        @Override
        public ClientRequest addQueryStringProperty(String key, String value) {
            MockServerClient.this.queryString.put(key, value);
            return this;
        }

        @Override
        public ClientRequest setHeaderProperty(String key, String value) {
            MockServerClient.this.header.put(key, value);
            return this;
        }

        @Override
        public ClientRequest writeBody(String body, String mimeType) {
            requestBody = body;
            return this;
        }
    };

    private final ServerRequest serverRequest = new ServerRequest() {
        @Override
        public Certificate getCertificate() {
            // No certificate is ever attached, so server code that asks for one gets null.
            return null;
        }

        @Override
        public HttpMethod getHttpMethod() {
            return method;
        }

        @Override
        public String getHeaderProperty(String key) {
            return header.get(key);
        }

        @Override
        public String getQueryStringProperty(String key) {
            return queryString.get(key);
        }

        @Override
        public String getBody() {
            return requestBody;
        }
    };

    private final ServerResponse serverResponse = new ServerResponse() {
        @Override
        public OutputStream bodyWriter(String mimeType) {
            // Bytes stay in memory and reach the client response only on close. Each bodyWriter
            // call starts an empty buffer whose close replaces any earlier body, and the MIME type
            // is ignored.
            return new ByteArrayOutputStream() {
                @Override
                public void close() throws IOException {
                    // Skips super.close, which has no effect on a ByteArrayOutputStream, and only
                    // captures the buffer.
                    responseBody = toByteArray();
                }
            };
        }

        @Override
        public void setStatus(HttpStatus status) {
            responseStatus = status;
        }

        @Override
        public void setHeaderProperty(String key, String value) {
            // Writes into the same map the client request used, so response headers show up in
            // getClientResponse and also in getServerRequest.
            MockServerClient.this.header.put(key, value);
        }
    };

    private final ClientResponse clientResponse = new ClientResponse() {
        @Override
        public String getHeaderProperty(String key) {
            return header.get(key);
        }

        @Override
        public HttpStatus getStatus() {
            return responseStatus;
        }

        @Override
        public String getMimeType() {
            // The MIME type is never tracked, so this always returns null.
            return null;
        }

        @Override
        public InputStream getBody() {
            // Builds a new stream over the captured bytes on every call, so the body can be read
            // more than once. Before any close the stream is empty rather than null.
            return new ByteArrayInputStream(responseBody != null ? responseBody : new byte[0]);
        }

        // Nothing to release, because all state lives in this object's fields.
        @Override
        public void close() {

        }
    };

    /**
     * The accessors return the same four instances each time, and all of them are bound to this
     * object's fields.
     */
    public ClientRequest getClientRequest() {
        return clientRequest;
    }

    public ClientResponse getClientResponse() {
        return clientResponse;
    }

    public ServerRequest getServerRequest() {
        return serverRequest;
    }

    public ServerResponse getServerResponse() {
        return serverResponse;
    }
}
