/*
 * Signals a failed connection to a web service; each constructor passes its message, optional
 * cause and optional response code straight to WebServiceException.
 */
package com.zaldevik.fx.app.api.exceptions;

public class CanNotConnectToWebServiceException extends WebServiceException {
    public CanNotConnectToWebServiceException(String message) {
        super(message);
    }

    public CanNotConnectToWebServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public CanNotConnectToWebServiceException(String message, int responseCode) {
        super(message, responseCode);
    }

    public CanNotConnectToWebServiceException(String message, Throwable cause, int responseCode) {
        super(message, cause, responseCode);
    }
}
