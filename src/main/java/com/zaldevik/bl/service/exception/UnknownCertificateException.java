package com.zaldevik.bl.service.exception;

import com.zaldevik.bl.service.ServiceException;

/**
 * Signals a certificate that no account has been assigned.
 */
public class UnknownCertificateException extends ServiceException {
    /**
     * Also caught as a ServiceException; catch this type first to handle it on its own.
     */
    public UnknownCertificateException() {
    }

    public UnknownCertificateException(String message) {
        super(message);
    }

    public UnknownCertificateException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnknownCertificateException(Throwable cause) {
        super(cause);
    }
}
