/*
 * Prints a PrintDocument on a named printer through JasperReports without showing any dialog.
 * print looks up the Java print service by the target's printer name, then picks a printable area
 * and orientation, either from the reference's paper settings or from the printer's default area
 * in portrait. Those values and the font settings go into a PrintingConfiguration, which the
 * injected JasperPrintFactory uses to build the pages. A JRPrintServiceExporter then sends the
 * pages to the service. Failures come out as PrintException: PrintTargetNotFoundException when no
 * service matches, and a wrapped JRException when the export fails.
 */
package com.zaldevik.bl.service.printing.jasper;

import com.zaldevik.bl.beans.printing.FontConfiguration;
import com.zaldevik.bl.beans.printing.PaperConfiguration;
import com.zaldevik.bl.beans.printing.PrintDocument;
import com.zaldevik.bl.beans.printing.PrintTarget;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.service.printing.PrintingConfiguration;
import com.zaldevik.bl.service.printing.PrintingMechanism;
import com.zaldevik.bl.service.printing.exception.PrintException;
import com.zaldevik.bl.service.printing.exception.PrintTargetNotFoundException;

import java.util.Locale;

import javafx.print.PageOrientation;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrinterName;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

public class JasperPrintingMechanism implements PrintingMechanism {
    /**
     * Builds the pages; the only state held between calls.
     */
    private final JasperPrintFactory printFactory;

    public JasperPrintingMechanism(JasperPrintFactory printFactory) {
        this.printFactory = printFactory;
    }

    @Override
    public void print(PrintDocument document, FontConfiguration fontConfiguration, PrinterReference reference) throws PrintException {
        PrintTarget target = reference.getTarget();

        PrintServiceAttributeSet attributeSet = new HashPrintServiceAttributeSet();
        attributeSet.add(new PrinterName(target.getPrinterName(), Locale.getDefault()));
        // A null doc flavor drops the flavor filter, so the lookup matches on printer name alone.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, attributeSet);

        if (printServices.length < 1)
            throw new PrintTargetNotFoundException();

        // When several services share the name, the first one returned is used.
        PrintService printService = printServices[0];

        SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();

        // Both dialogs are off so printing runs unattended, with no page or print dialog.
        configuration.setDisplayPageDialog(false);
        configuration.setDisplayPrintDialog(false);
        configuration.setPrintService(printService);

        final PaperConfiguration paperConfiguration = reference.getPaperConfiguration();
        final MediaPrintableArea printableArea;
        final PageOrientation orientation;

        if(paperConfiguration != null) {
            // Paper settings are read as millimetres: offsets first, then width and height of the
            // printable area.
            printableArea = new MediaPrintableArea(
                    paperConfiguration.getOffsetX(),
                    paperConfiguration.getOffsetY(),
                    paperConfiguration.getWidth(),
                    paperConfiguration.getHeight(),
                    MediaPrintableArea.MM);
            orientation = paperConfiguration.getOrientation();
        } else {
            // Without paper settings, the printer's own default area is used and orientation is
            // fixed to portrait.
            printableArea = getPrintableArea(printService);
            orientation = PageOrientation.PORTRAIT;
        }

        JRPrintServiceExporter exporter = new JRPrintServiceExporter();

        // Pages are built only after the area is known, because the factory lays them out for that
        // area and orientation.
        exporter.setExporterInput(SimpleExporterInput.getInstance(
                printFactory.fromDocument(document, new PrintingConfiguration(orientation, printableArea, fontConfiguration))));
        exporter.setConfiguration(configuration);

        try {
            exporter.exportReport();
        } catch (JRException e) {
            // The JasperReports error becomes the cause of a PrintException, so callers handle a
            // single exception type.
            throw new PrintException(e);
        }
    }

    private MediaPrintableArea getPrintableArea(PrintService printService) {
        // Returns the service's default MediaPrintableArea, or null when the printer does not
        // report one.
        Object printableArea = printService.getDefaultAttributeValue(MediaPrintableArea.class);
        if (printableArea != null) {
            return (MediaPrintableArea) printableArea;
        }

        // Fallback when the printer reports no default printable area
        return new MediaPrintableArea(0, 0, 71.968f, 296.978f, MediaPrintableArea.MM);
    }
}
