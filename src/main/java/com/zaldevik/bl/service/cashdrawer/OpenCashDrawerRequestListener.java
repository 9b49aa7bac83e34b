/*
 * Sends a cash drawer's open code to a printer when a printer-reference event arrives whose
 * reference carries a cash drawer. notify looks up print services by the target's printer name,
 * passes the first match to openCashDrawer, and openCashDrawer prints the raw bytes built by
 * getCodeStream as one print job. If no printer matches, nothing is sent, and a PrintException is
 * only printed as a stack trace.
 */
package com.zaldevik.bl.service.cashdrawer;

import com.zaldevik.bl.beans.printing.CashDrawer;
import com.zaldevik.bl.beans.printing.PrintTarget;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;

public class OpenCashDrawerRequestListener implements EventListener<PrinterReference>
{
	@Override
	public void notify(StreamEvent<PrinterReference> event)
	{
		PrinterReference reference = event.getContent();
		// References without a cash drawer are ignored, so no printer lookup happens for them.
		if (reference.getCashDrawer() != null)
		{
			PrintTarget target = reference.getTarget();

			PrintServiceAttributeSet attributeSet = new HashPrintServiceAttributeSet();
			attributeSet.add(new PrinterName(target.getPrinterName(), Locale.getDefault()));

			// A null flavor matches services for any document flavor, so printer name is the only
			// filter.
			PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, attributeSet);
			if (printServices.length > 0)
			{
				try
				{
					// If several services share the name, only the first returned is used.
					openCashDrawer(printServices[0], reference.getCashDrawer());
				} catch (PrintException e)
				{
					e.printStackTrace();
				}
			}

		}
	}
	
	public void openCashDrawer(PrintService printer, CashDrawer cashDrawer)
			throws PrintException
	{
		// AUTOSENSE leaves the print service to detect the data format from the bytes, and no
		// document attributes are set.
		Doc openCashDrawerDocument = new SimpleDoc(getCodeStream(cashDrawer),
				DocFlavor.INPUT_STREAM.AUTOSENSE, null);

		DocPrintJob job = printer.createPrintJob();
		job.print(openCashDrawerDocument, null);
	}

	public InputStream getCodeStream(CashDrawer cashDrawer)
	{
		StringBuilder openCodeString = new StringBuilder();
		for (int code : cashDrawer.openCode())
		{
			openCodeString.append((char) code);
		}
		// ISO-8859-1 turns each char up to 255 into the single byte given in openCode().
		return new ByteArrayInputStream(openCodeString.toString().getBytes(StandardCharsets.ISO_8859_1));
	}


}
