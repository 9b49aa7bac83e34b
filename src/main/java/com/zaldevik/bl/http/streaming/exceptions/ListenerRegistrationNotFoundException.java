/*
 * A distinct ServiceException subtype that callers can catch or report separately. Each
 * constructor passes its arguments straight to the matching ServiceException constructor, so
 * message, cause, suppression and stack-trace settings behave exactly as they do there.
 */
package com.zaldevik.bl.http.streaming.exceptions;

import com.zaldevik.bl.service.ServiceException;

public class ListenerRegistrationNotFoundException extends ServiceException {

    public ListenerRegistrationNotFoundException() {
    }

    public ListenerRegistrationNotFoundException(String message) {
        super(message);
    }

    public ListenerRegistrationNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ListenerRegistrationNotFoundException(Throwable cause) {
        super(cause);
    }

    public ListenerRegistrationNotFoundException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
