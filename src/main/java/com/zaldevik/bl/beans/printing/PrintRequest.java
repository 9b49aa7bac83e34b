/*
 * Immutable JSON-mapped message bundling the printer to use, the job's handle and the document to
 * print; Jackson reads it through the annotated constructor and writes the same three keys through
 * the getters.
 */
package com.zaldevik.bl.beans.printing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PrintRequest {

    /**
     * The same constants name both the constructor parameters and the getters, so a renamed key
     * stays symmetric between reading and writing.
     */
    private static final String PRINTER_REFERENCE = "printerReference";
    private static final String HANDLE = "handle";
    private static final String DOCUMENT = "document";

    private final PrinterReference printerReference;
    private final PrintHandle handle;
    private final PrintDocument document;

    @JsonCreator
    public PrintRequest(
            @JsonProperty(PRINTER_REFERENCE) PrinterReference printerReference,
            @JsonProperty(HANDLE) PrintHandle handle,
            @JsonProperty(DOCUMENT) PrintDocument document
    ) {
        this.printerReference = printerReference;
        this.handle = handle;
        this.document = document;
    }

    @JsonProperty(PRINTER_REFERENCE)
    public PrinterReference getPrinterReference() {
        return printerReference;
    }

    @JsonProperty(HANDLE)
    public PrintHandle getHandle() {
        return handle;
    }

    @JsonProperty(DOCUMENT)
    public PrintDocument getDocument() {
        return document;
    }
}
