/*
 * Immutable JSON-mapped value naming a print job by id together with its current status; Jackson
 * builds it through the annotated constructor and writes it back through the getters.
 */
package com.zaldevik.bl.beans.printing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Used for identifying print jobs
 */
public class PrintHandle {

    private static final String ID = "id";
    private static final String STATUS = "status";

    private final String id;
    private final PrintStatus status;

    @JsonCreator
    public PrintHandle(@JsonProperty(ID) String id, @JsonProperty(STATUS) PrintStatus status) {
        this.id = id;
        this.status = status;
    }

    @JsonProperty(STATUS)
    public PrintStatus getStatus() {
        return status;
    }

    @JsonProperty(ID)
    public String getId() {
        return id;
    }

    /**
     * Returns a new handle with the same id and the given status, leaving this one unchanged.
     */
    public PrintHandle status(PrintStatus status) {
        return new PrintHandle(id, status);
    }
}
