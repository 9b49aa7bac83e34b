package com.zaldevik.bl.service.printing.exception;

/**
 * Signals that the printing terminal reported a failed print.
 */
public class PrintFailedException extends PrintException {
    /**
     * A handler of PrintException catches this and PrinterUnavailableException alike.
     */
    public PrintFailedException() {
    }

    public PrintFailedException(String message) {
        super(message);
    }

    public PrintFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrintFailedException(Throwable cause) {
        super(cause);
    }
}
