/*
 * Holds the settings for a print job: page orientation, printable area and font configuration. All
 * three fields are set once in the constructor and after that can only be read.
 */
package com.zaldevik.bl.service.printing;

import com.zaldevik.bl.beans.printing.FontConfiguration;

import javafx.print.PageOrientation;

import javax.print.attribute.standard.MediaPrintableArea;

public class PrintingConfiguration {
    private final PageOrientation orientation;
    /**
     * A standard javax.print attribute that describes the region of the media that can be printed
     * on.
     */
    private final MediaPrintableArea printableArea;
    private final FontConfiguration fontConfiguration;

    public PrintingConfiguration(PageOrientation orientation, MediaPrintableArea printableArea, FontConfiguration fontConfiguration) {
        this.orientation = orientation;
        this.printableArea = printableArea;
        this.fontConfiguration = fontConfiguration;
    }

    public PageOrientation getOrientation() {
        return orientation;
    }

    public MediaPrintableArea getPrintableArea() {
        return printableArea;
    }

    public FontConfiguration getFontConfiguration() {
        return fontConfiguration;
    }
}
