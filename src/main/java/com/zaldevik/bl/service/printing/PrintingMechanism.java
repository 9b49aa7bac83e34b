/*
 * Defines how a document is printed to a referenced printer with given font settings. A failure is
 * reported as PrintException, which PrintRequestListener turns into the FAILED status.
 */
package com.zaldevik.bl.service.printing;

import com.zaldevik.bl.beans.printing.FontConfiguration;
import com.zaldevik.bl.beans.printing.PrintDocument;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.service.printing.exception.PrintException;

public interface PrintingMechanism {
    void print(PrintDocument document, FontConfiguration fontConfiguration, PrinterReference printerReference) throws PrintException;
}
