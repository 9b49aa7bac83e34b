/*
 * Carries out one print request event. It reads the font configuration, marks the request's handle
 * PRINTING, and prints the document using the font settings for the document's type. It then marks
 * the handle FINISHED or FAILED. These handle updates are what PrintService waits on to complete
 * the future it returned.
 */
package com.zaldevik.bl.service.printing;

import com.zaldevik.bl.beans.printing.PrintDocument;
import com.zaldevik.bl.beans.printing.PrintHandle;
import com.zaldevik.bl.beans.printing.PrintRequest;
import com.zaldevik.bl.beans.printing.PrintStatus;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.beans.printing.PrintingFontConfiguration;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.service.printing.exception.PrintException;

public class PrintRequestListener implements EventListener<PrintRequest> {

    private final PrintingMechanism printingMechanism;
    private final DataService dataService;

    public PrintRequestListener(PrintingMechanism printingMechanism, DataService dataService) {
        this.printingMechanism = printingMechanism;
        this.dataService = dataService;
    }

    @Override
    public void notify(StreamEvent<PrintRequest> event) {
        PrintRequest request = event.getContent();
        PrintHandle handle = request.getHandle();
        PrinterReference printerReference = request.getPrinterReference();
        PrintDocument document = request.getDocument();

        try {
            PrintingFontConfiguration fontConfiguration = dataService.getPrintingFontConfiguration();
            // PRINTING is published before the print starts, so a PrintService that times out
            // while waiting reports a timeout rather than an unavailable printer.
            dataService.updatePrintHandle(handle.status(PrintStatus.PRINTING));

            try {
                // The font settings are chosen by document type from the one configuration fetched
                // above.
                printingMechanism.print(document, fontConfiguration.getConfiguration(document.getType()), printerReference);
                dataService.updatePrintHandle(handle.status(PrintStatus.FINISHED));
            } catch (PrintException e) {
                // Only PrintException leads to FAILED. A ServiceException from any data call is
                // just printed, so the handle keeps the last status that was published. The
                // waiting PrintService then decides its outcome from that status once its timeout
                // runs out.
                dataService.updatePrintHandle(handle.status(PrintStatus.FAILED));
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }
}
