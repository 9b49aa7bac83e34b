/*
 * Turns a PrintDocument into JasperReports pages laid out for the paper, orientation and fonts in
 * a PrintingConfiguration.
 */
package com.zaldevik.bl.service.printing.jasper;

import com.zaldevik.bl.beans.printing.PrintDocument;
import com.zaldevik.bl.service.printing.PrintingConfiguration;

import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;

public interface JasperPrintFactory {
    /**
     * One document may yield several JasperPrint objects; the exporter prints them all in list
     * order.
     */
    List<JasperPrint> fromDocument(PrintDocument document, PrintingConfiguration configuration);
}
