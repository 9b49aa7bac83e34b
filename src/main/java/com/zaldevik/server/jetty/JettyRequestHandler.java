/*
 * Bridges Jetty to the program's own request handling: each request becomes an endpoint of method
 * plus target path, adapted request and response objects, and an optional per-HTTP-session object,
 * all passed to the RequestHandler, whose boolean result marks the Jetty request handled or leaves
 * it for other handlers.
 */
package com.zaldevik.server.jetty;

import com.zaldevik.bl.functions.Factory;
import com.zaldevik.bl.http.HttpMethod;
import com.zaldevik.bl.http.ServerRequest;
import com.zaldevik.bl.http.ServerResponse;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.endpoints.ImmutableHttpEndpoint;
import com.zaldevik.bl.http.server.RequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class JettyRequestHandler extends AbstractHandler {
    /**
     * Attribute name under which the per-session object is kept in the servlet HttpSession.
     */
    public static final String SESSION_KEY = "server-session";

    private final RequestHandler requestHandler;
    private final Factory sessionFactory;

    /**
     * Without a session factory no HttpSession is touched and the handler receives a null session
     * object.
     */
    public JettyRequestHandler(RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
        this.sessionFactory = null;
    }

    public JettyRequestHandler(RequestHandler requestHandler, Factory sessionFactory) {
        this.requestHandler = requestHandler;
        this.sessionFactory = sessionFactory;
    }

    @Override
    public void handle(String target, Request request, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws IOException, ServletException {
        HttpEndpoint requestEndpoint = new ImmutableHttpEndpoint(HttpMethod.valueOf(request.getMethod()), target);
        ServerRequest serverRequest = JettyServerAdapters.adaptRequest(request);
        ServerResponse serverResponse = JettyServerAdapters.adaptResponse(httpServletResponse);

        Object sessionObject = null;
        if (sessionFactory != null) {
            HttpSession httpSession = request.getSession();
            sessionObject = httpSession.getAttribute(SESSION_KEY);
            // The first request of an HTTP session creates the object; later requests in that
            // session get the same instance, so state such as a stored login carries over between
            // requests.
            if (sessionObject == null) {
                sessionObject = sessionFactory.newInstance();
                httpSession.setAttribute(SESSION_KEY, sessionObject);
            }
        }

        request.setHandled(requestHandler.handle(requestEndpoint, serverRequest, serverResponse, sessionObject));
    }
}
