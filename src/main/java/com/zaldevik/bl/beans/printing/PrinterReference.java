/*
 * Immutable JSON-mapped description of one printer: its name, cash drawer, the document types it
 * accepts, its target and its paper setup. Callers use printsAnyOf to decide whether a document
 * should go to this printer. Equality and hashing rest on the name alone, so two references with
 * the same name but different settings count as the same printer in sets and maps.
 */
package com.zaldevik.bl.beans.printing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collection;

public class PrinterReference {

    private static final String NAME = "name";
    private static final String CASH_DRAWER = "cashDrawer";
    private static final String DOCUMENT_TYPES = "documentTypes";
    private static final String TARGET = "target";
    private static final String PAPER_CONFIGURATION = "paperConfiguration";


    private final String name;
    private final CashDrawer cashDrawer;
    private final Collection<PrintDocumentType> documentTypes;
    private final PrintTarget target;
    private final PaperConfiguration paperConfiguration;

    /**
     * The cash drawer JSON is always deserialized as ImmutableCashDrawer whatever the declared
     * type, and the documentTypes collection is stored exactly as passed in.
     */
    @JsonCreator
    public PrinterReference(@JsonProperty(NAME) String name,
                            @JsonProperty(CASH_DRAWER)
                            @JsonDeserialize(as = ImmutableCashDrawer.class) CashDrawer cashDrawer,
                            @JsonProperty(DOCUMENT_TYPES) Collection<PrintDocumentType> documentTypes,
                            @JsonProperty(TARGET) PrintTarget target,
                            @JsonProperty(PAPER_CONFIGURATION) PaperConfiguration paperConfiguration
    ) {
        this.name = name;
        this.cashDrawer = cashDrawer;
        this.documentTypes = documentTypes;
        this.target = target;
        this.paperConfiguration = paperConfiguration;
    }

    @JsonProperty(NAME)
    public String getName() {
        return name;
    }

    @JsonProperty(CASH_DRAWER)
    public CashDrawer getCashDrawer() {
        return cashDrawer;
    }

    @JsonProperty(DOCUMENT_TYPES)
    public Collection<PrintDocumentType> getDocumentTypes() {
        return documentTypes;
    }

    @JsonProperty(TARGET)
    public PrintTarget getTarget() {
        return target;
    }

    @JsonProperty(PAPER_CONFIGURATION)
    public PaperConfiguration getPaperConfiguration() {
        return paperConfiguration;
    }

    /**
     * Stops at the first argument found in this printer's types; with no arguments it returns
     * false. For example, a printer with [BILL, ORDER] asked for (REPORT, ORDER) returns true on
     * ORDER.
     */
    public boolean printsAnyOf(PrintDocumentType... documentTypes) {
        for (PrintDocumentType documentType : documentTypes) {
            if (this.documentTypes.contains(documentType))
                return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PrinterReference that = (PrinterReference) o;

        // Only the name is compared, matching hashCode; a null name throws NullPointerException
        // here.
        return getName().equals(that.getName());

    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
