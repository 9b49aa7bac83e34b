/*
 * Immutable description of one backup, with its name, size and date, which Jackson builds through
 * the annotated constructor and writes back under the same three property names.
 */
package com.zaldevik.bl.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class BackupDescription {

    private final String name;
    private final long size;
    /**
     * The Date is stored as passed in.
     */
    private final Date date;

    @JsonCreator
    public BackupDescription(@JsonProperty("name") String name,
                             @JsonProperty("size") long size,
                             @JsonProperty("date") Date date) {
        this.name = name;
        this.size = size;
        this.date = date;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("size")
    public long getSize() {
        return size;
    }

    @JsonProperty("date")
    public Date getDate() {
        return date;
    }
}
