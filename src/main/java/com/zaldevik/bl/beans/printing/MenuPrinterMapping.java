/*
 * Records, per menu item path, which printer references receive that item, held in a FlatTree and
 * stored as one revisioned document with a fixed id. withEntry and withoutEntry build a new
 * FlatTree from this one's through the copy constructor and apply a cascading put or remove to it.
 * withoutReference and replaceReference instead rebuild a fresh tree entry by entry. Each returns
 * a new mapping object, and getPrinters reads with a cascading lookup on the item's path.
 */
package com.zaldevik.bl.beans.printing;

import com.zaldevik.bl.beans.MenuItem;
import com.zaldevik.bl.beans.abstractions.FlatTree;
import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MenuPrinterMapping extends RevisionedObject {
    /**
     * getId always returns this value, so every instance reports the same document id.
     */
    public static final String DOCUMENT_ID = "menuPrinterMapping";

    private static final String MAPPING = "mapping";

    @JsonProperty(MAPPING)
    private final FlatTree<String, Collection<PrinterReference>> mapping;

    public MenuPrinterMapping() {
        this(new FlatTree<>());
    }

    /**
     * Gives withEntry and withoutEntry a tree to edit that is built from the source's rather than
     * being the source's own field.
     */
    public MenuPrinterMapping(MenuPrinterMapping source) {
        this(new FlatTree<>(source.mapping));
    }

    @JsonCreator
    public MenuPrinterMapping(@JsonProperty(MAPPING) FlatTree<String, Collection<PrinterReference>> mapping) {
        this.mapping = mapping;
    }

    @Override
    public String getId() {
        return DOCUMENT_ID;
    }

    public MenuPrinterMapping withEntry(MenuItem menuItem, Collection<PrinterReference> printers) {
        MenuPrinterMapping printerMapping = new MenuPrinterMapping(this);
        printerMapping.mapping.putCascadingValue(menuItem.path(), printers);
        return printerMapping;
    }

    public MenuPrinterMapping withoutEntry(MenuItem menuItem) {
        MenuPrinterMapping printerMapping = new MenuPrinterMapping(this);
        printerMapping.mapping.removeCascadingValue(menuItem.path());
        return printerMapping;
    }

    /**
     * Each entry becomes a HashSet with the reference dropped, e.g. {A, B} minus A gives {B}; an
     * entry left empty stays in the new tree with an empty set.
     */
    public MenuPrinterMapping withoutReference(PrinterReference reference) {
        FlatTree<String, Collection<PrinterReference>> newMapping = new FlatTree<>();

        for (FlatTree.Entry<String, Collection<PrinterReference>> entry : mapping.getEntries()) {
            Set<PrinterReference> references = new HashSet<>(entry.getValue());
            references.remove(reference);
            newMapping.putValue(entry.getPath(), references);
        }

        return new MenuPrinterMapping(newMapping);
    }

    public MenuPrinterMapping replaceReference(PrinterReference oldReference, PrinterReference newReference) {
        FlatTree<String, Collection<PrinterReference>> newMapping = new FlatTree<>();

        for (FlatTree.Entry<String, Collection<PrinterReference>> entry : mapping.getEntries()) {
            Set<PrinterReference> references = new HashSet<>(entry.getValue());

            // The new reference goes in only where the old one was present and only if it prints
            // ORDER documents; otherwise the old one is just dropped, e.g. {A, B} with A replaced
            // by C, where C prints no ORDER, gives {B}.
            if (references.remove(oldReference) && newReference.printsAnyOf(PrintDocumentType.ORDER)) {
                references.add(newReference);
            }

            newMapping.putValue(entry.getPath(), references);
        }

        return new MenuPrinterMapping(newMapping);
    }

    public Collection<PrinterReference> getPrinters(MenuItem menuItem) {
        // A null lookup result becomes an immutable empty set, so this method never returns null.
        Collection<PrinterReference> references = mapping.getCascadingValue(menuItem.path());

        return references != null
                ? references
                : Collections.emptySet();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MenuPrinterMapping that = (MenuPrinterMapping) o;
        // Equality and hash depend only on the tree, not on any RevisionedObject state.
        return mapping.equals(that.mapping);
    }

    @Override
    public int hashCode() {
        return mapping.hashCode();
    }

    @Override
    public String toString() {
        return "MenuPrinterMapping{" +
                "mapping=" + mapping +
                '}';
    }
}
