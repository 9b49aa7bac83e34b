package com.zaldevik.bl.service.exception;

import com.zaldevik.bl.service.ServiceException;

/**
 * Signals that the server refused this device because the account's device limit is reached.
 */
public class DeviceLimitExceededException extends ServiceException {
    /**
     * Also caught as a ServiceException; a handler for this type must come before that one.
     */
    public DeviceLimitExceededException() {
    }

    public DeviceLimitExceededException(String message) {
        super(message);
    }

    public DeviceLimitExceededException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeviceLimitExceededException(Throwable cause) {
        super(cause);
    }
}
