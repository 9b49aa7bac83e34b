/*
 * Immutable pairing of a PrintDocumentType with document text, built by Jackson through the
 * annotated constructor.
 */
package com.zaldevik.bl.beans.printing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PrintDocument {
    private static final String TYPE = "type";
    private static final String DOCUMENT = "document";

    private final PrintDocumentType type;
    private final String document;

    @JsonCreator
    public PrintDocument(@JsonProperty(TYPE) PrintDocumentType type,
                         @JsonProperty(DOCUMENT) String document) {
        this.type = type;
        this.document = document;
    }

    /**
     * These unannotated getters still map to the type and document keys under Jackson's default
     * naming, matching the constructor.
     */
    public PrintDocumentType getType() {
        return type;
    }

    public String getDocument() {
        return document;
    }
}
