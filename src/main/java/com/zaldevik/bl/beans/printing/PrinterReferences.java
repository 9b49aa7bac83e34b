/*
 * Revisioned, JSON-mapped collection of printer references stored under a fixed document id. The
 * with and without methods copy the references into a new HashSet and return a new instance, so
 * the original is never modified. Because PrinterReference equality uses only the name, adding a
 * reference whose name is already present keeps the old entry.
 */
package com.zaldevik.bl.beans.printing;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Unknown JSON keys are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrinterReferences extends RevisionedObject {

    public static final String DOCUMENT_ID = "printerReferences";

    private static final String REFERENCES = "references";

    private final Collection<PrinterReference> references;

    @JsonCreator
    public PrinterReferences(@JsonProperty(REFERENCES) Collection<PrinterReference> references) {
        this.references = references;
    }


    @Override
    public String getId() {
        return DOCUMENT_ID;
    }

    @JsonProperty(REFERENCES)
    public Collection<PrinterReference> getReferences() {
        return references;
    }

    public PrinterReferences withReference(PrinterReference reference) {
        Set<PrinterReference> references = new HashSet<>(this.references);
        references.add(reference);
        return new PrinterReferences(references);
    }

    public PrinterReferences withoutReference(PrinterReference reference) {
        Set<PrinterReference> references = new HashSet<>(this.references);
        references.remove(reference);
        return new PrinterReferences(references);
    }

    /**
     * Collects each reference that prints at least one of the given types; an empty argument list
     * yields an empty set.
     */
    public Collection<PrinterReference> getForDocumentTypes(PrintDocumentType... documentTypes) {
        Set<PrinterReference> references = new HashSet<>();
        for (PrinterReference reference : this.references) {
            if (reference.printsAnyOf(documentTypes))
                references.add(reference);
        }
        return references;
    }

    /**
     * Linear scan returning the first reference with a matching name, or null; a null argument
     * throws NullPointerException.
     */
    public PrinterReference getByName(String referenceName) {
        for (PrinterReference reference : references) {
            if (referenceName.equals(reference.getName()))
                return reference;
        }
        return null;
    }

}
