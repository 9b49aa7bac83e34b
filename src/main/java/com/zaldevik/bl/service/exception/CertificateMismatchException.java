package com.zaldevik.bl.service.exception;

import com.zaldevik.bl.service.ServiceException;

/**
 * Signals that a login came with another certificate than the one assigned to the account.
 */
public class CertificateMismatchException extends ServiceException {
    /**
     * A handler of ServiceException also catches this; catch this type first to tell it apart.
     */
    public CertificateMismatchException() {
    }

    public CertificateMismatchException(String message) {
        super(message);
    }

    public CertificateMismatchException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertificateMismatchException(Throwable cause) {
        super(cause);
    }
}
