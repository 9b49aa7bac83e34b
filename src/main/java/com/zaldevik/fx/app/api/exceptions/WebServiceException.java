package com.zaldevik.fx.app.api.exceptions;

/**
 * A failure of a call to the web service, with the HTTP status when one was received (else -1).
 */
public class WebServiceException extends Exception {
    private final int responseCode;

    public WebServiceException(String message) {
        // -1 marks that no HTTP response was received, since real status codes are positive.
        this(message, -1);
    }

    public WebServiceException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public WebServiceException(String message, Throwable cause) {
        this(message, cause, -1);
    }

    public WebServiceException(String message, Throwable cause, int responseCode) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    /**
     * Check for -1 before reading this as a status.
     */
    public int getResponseCode() {
        return responseCode;
    }
}
