package com.zaldevik.bl.service.events.exception;

import com.zaldevik.bl.service.ServiceException;

/**
 * Signals an event sequence that the stream no longer holds.
 */
public class SequenceNotFoundException extends ServiceException {
    public SequenceNotFoundException() {
    }

    public SequenceNotFoundException(String message) {
        super(message);
    }

    /**
     * Same constructors as the other service failures, so it travels as JSON like them.
     */
    public SequenceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public SequenceNotFoundException(Throwable cause) {
        super(cause);
    }
}
