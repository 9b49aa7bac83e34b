package com.zaldevik.fx.app.api.printing;

import com.zaldevik.bl.beans.AccessiblePrinter;
import com.zaldevik.bl.beans.PrintJob;
import com.zaldevik.bl.beans.Printer;

import java.util.List;

/**
 * The holder for printers and jobs that hide details of printing realisation
 */
public interface PrintDatabaseAdapter {
    /**
     * Get printer by name
     * @param printerName
     * @return
     */
    Printer getPrinterByName(String printerName);

    /**
     * Get all accessible printers of all current accessible POS
     * @return
     */
    List<AccessiblePrinter> getOnlineAccessiblePrinters();

    /**
     * Gets all defined AccessiblePrinter for POS by it java Uid
     * @param printUid
     * @return
     */
    List<AccessiblePrinter> getAccessiblePrintersByPCUUId(String  printUid);

    /**
     * Gets all printers in system
     * @return
     */
    List<Printer> getAllPrinters();


    /**
     * Gets all printers jobs in system
     * @return
     */
    List<PrintJob> getWaitingPrintJobs();
}
