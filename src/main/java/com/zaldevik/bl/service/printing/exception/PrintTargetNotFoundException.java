/*
 * Marks a print failure in which no print service matched the requested printer name;
 * JasperPrintingMechanism throws it with no message. Each constructor forwards its arguments
 * unchanged to the matching PrintException constructor.
 */
package com.zaldevik.bl.service.printing.exception;

public class PrintTargetNotFoundException extends PrintException {
    public PrintTargetNotFoundException() {
        super();
    }

    public PrintTargetNotFoundException(String message) {
        super(message);
    }

    public PrintTargetNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrintTargetNotFoundException(Throwable cause) {
        super(cause);
    }

    /**
     * enableSuppression and writableStackTrace follow the standard Throwable rules: false turns
     * off suppressed exceptions or stack trace capture.
     */
    public PrintTargetNotFoundException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
