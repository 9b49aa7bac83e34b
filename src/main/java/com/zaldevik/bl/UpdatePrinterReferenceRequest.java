/*
 * An immutable request that carries a printer reference's name and its new PrinterReference value,
 * mapped to and from JSON by Jackson.
 */
package com.zaldevik.bl;

import com.zaldevik.bl.beans.printing.PrinterReference;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UpdatePrinterReferenceRequest {

    /**
     * Jackson reads these key names in the constructor and writes them in the getters, so one
     * constant per key keeps reading and writing in step.
     */
    private static final String NAME = "name";
    private static final String NEW_VALUE = "newValue";

    private final String name;
    private final PrinterReference newValue;

    /**
     * Jackson builds the object through this constructor, taking each argument from the matching
     * JSON key. A missing key leaves that field null.
     */
    @JsonCreator
    public UpdatePrinterReferenceRequest(@JsonProperty (NAME) String name,
                                         @JsonProperty (NEW_VALUE) PrinterReference newValue) {
        this.name = name;
        this.newValue = newValue;
    }

    @JsonProperty (NAME)
    public String getName() {
        return name;
    }

    @JsonProperty (NEW_VALUE)
    public PrinterReference getNewValue() {
        return newValue;
    }
}
