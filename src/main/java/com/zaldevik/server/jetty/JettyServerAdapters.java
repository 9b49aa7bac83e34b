/*
 * Wraps Jetty's request and servlet response in the program's ServerRequest and ServerResponse
 * interfaces. The request body is read fully and decoded once when the adapter is built, so
 * getBody can be called repeatedly after the input stream is consumed, while certificate, method,
 * header and query values are read from the Jetty request on each call. The response adapter
 * forwards content type, status, headers and body writes directly.
 */
package com.zaldevik.server.jetty;

import com.zaldevik.bl.http.HttpMethod;
import com.zaldevik.bl.http.HttpStatus;
import com.zaldevik.bl.http.ServerRequest;
import com.zaldevik.bl.http.ServerResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class JettyServerAdapters {
    public static ServerRequest adaptRequest(Request request) throws IOException {
        final String body;
        // collect the raw bytes first so multi-byte characters are not split between chunks
        ByteArrayOutputStream bodySink = new ByteArrayOutputStream();
        try (InputStream inputStream = request.getInputStream()) {
            // The 128-byte buffer only sets the chunk size; every chunk is appended to the sink,
            // so the body length is not limited by it.
            byte[] input = new byte[128];
            int read;
            while ((read = inputStream.read(input)) != -1) {
                bodySink.write(input, 0, read);
            }
        }
        // Decoding after the loop means an empty body gives an empty string, not null.
        body = new String(bodySink.toByteArray(), "UTF-8");
        return new ServerRequest() {
            @Override
            public Certificate getCertificate() {
                Object attr = request.getAttribute("javax.servlet.request.X509Certificate");
                if (attr != null) {
                    // The servlet container stores the client chain under this attribute with the
                    // client's own certificate first; an absent or empty chain yields null.
                    X509Certificate[] certificates = (X509Certificate[]) attr;
                    if (certificates.length > 0) {
                        return certificates[0];
                    }
                }
                return null;
            }

            @Override
            public HttpMethod getHttpMethod() {
                return HttpMethod.valueOf(request.getMethod());
            }

            @Override
            public String getHeaderProperty(String key) {
                return request.getHeader(key);
            }

            @Override
            public String getQueryStringProperty(String key) {
                // getParameter gives the first value when a key repeats and null when it is
                // absent.
                return request.getParameter(key);
            }

            @Override
            public String getBody() {
                return body;
            }
        };
    }

    public static ServerResponse adaptResponse(HttpServletResponse response) {
        return new ServerResponse() {
            @Override
            public OutputStream bodyWriter(String mimeType) throws IOException {
                // The content type is set before the stream is obtained so that it applies to the
                // body written next.
                response.setContentType(mimeType);
                return response.getOutputStream();
            }

            @Override
            public void setStatus(HttpStatus status) {
                response.setStatus(status.getCode());
            }

            @Override
            public void setHeaderProperty(String key, String value) {
                response.setHeader(key, value);
            }
        };
    }
}
