/*
 * Turns a print document into JasperReports prints. JasperPrintBuilderFactory supplies the
 * builders for the document, and each one is given page size, margin, orientation and font from
 * the printing configuration before build is called. Builders that return absent are dropped, and
 * the result keeps the order in which the factory yielded builders.
 */
package com.zaldevik.fx.app.api.printing;

import com.zaldevik.bl.beans.printing.PrintDocument;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.printing.PrintingConfiguration;
import com.zaldevik.bl.service.printing.jasper.JasperPrintFactory;
import com.zaldevik.fx.app.api.printing.builders.JasperPrintBuilder;
import com.zaldevik.fx.app.api.printing.builders.JasperPrintBuilderFactory;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.standard.MediaPrintableArea;

import net.sf.dynamicreports.report.constant.PageOrientation;
import net.sf.jasperreports.engine.JasperPrint;

public class DefaultJasperPrintFactory implements JasperPrintFactory {
	private final JasperPrintBuilder.DatabaseAdapter adapter;

	private final DataService dataService;
	private final Serialization serialization;

	public DefaultJasperPrintFactory(JasperPrintBuilder.DatabaseAdapter adapter, DataService dataService, Serialization serialization) {
		this.adapter = adapter;
		this.dataService = dataService;
		this.serialization = serialization;
	}

	@Override
	public List<JasperPrint> fromDocument(PrintDocument printDocument, PrintingConfiguration configuration) {
		List<JasperPrint> printList = new ArrayList<>();

		try {
			for (JasperPrintBuilder printBuilder : JasperPrintBuilderFactory.create(printDocument, adapter, dataService, serialization)) {
				MediaPrintableArea printableArea = configuration.getPrintableArea();

				// The printable area is read in inches and converted to points: 8 inches becomes
				// 576, giving a margin of (int)(576 * 0.05) = 28.
				int width = to72TimesInch(printableArea.getWidth(MediaPrintableArea.INCH));
				int height = to72TimesInch(printableArea.getHeight(MediaPrintableArea.INCH));
				int margins = (int)(width * 0.05f);

				Optional<JasperPrint> jasperPrintOpt = printBuilder
						.setMargin(margins)
						.setSize(width, height)
						.setOrientation(convertFxOrientation(configuration.getOrientation()))
						.setFontName(configuration.getFontConfiguration().getFontFamily())
						.setFontSize(configuration.getFontConfiguration().getFontSize())
						.build();

				if (jasperPrintOpt.isPresent()) {
					printList.add(jasperPrintOpt.get());
				}
			}
		} catch (SerializationException e) {
			// A SerializationException ends the loop; its stack trace is printed and whatever
			// prints were collected before it are returned, possibly an empty list.
			e.printStackTrace();
		}

		return printList;
	}

	/**
	 * Multiplies by 72 points per inch and truncates toward zero, so 2.99 inches gives 215 rather
	 * than 216.
	 */
	public int to72TimesInch(float inch) {
		return (int)(inch * 72);
	}


	public PageOrientation convertFxOrientation(javafx.print.PageOrientation fxOrientation) {
				// Reverse orientations map to the plain ones, so the direction of rotation is not
				// passed on; a null argument throws NullPointerException at the switch.
				switch (fxOrientation) {
				case PORTRAIT:
					return PageOrientation.PORTRAIT;
				case LANDSCAPE:
					return PageOrientation.LANDSCAPE;
				case REVERSE_PORTRAIT:
					return PageOrientation.PORTRAIT;
				case REVERSE_LANDSCAPE:
					return PageOrientation.LANDSCAPE;
				}
				// Reached only for an enum constant not listed above.
				throw new IllegalStateException("unknown orientation " + fxOrientation.name());
	}

}
