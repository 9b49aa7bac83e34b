package com.zaldevik.bl.service.printing.exception;

/**
 * Signals that the printing terminal could not reach the printer.
 */
public class PrinterUnavailableException extends PrintException {
    /**
     * Also caught by PrintException handlers; catch it first to tell a missing printer apart.
     */
    public PrinterUnavailableException() {
    }

    public PrinterUnavailableException(String message) {
        super(message);
    }

    public PrinterUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public PrinterUnavailableException(Throwable cause) {
        super(cause);
    }
}
