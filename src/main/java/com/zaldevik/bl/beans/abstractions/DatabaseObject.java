/*
 * Base for stored objects whose id is a fixed prefix followed by a suffix; the suffix is either
 * passed in or, through generateId, taken from the current epoch milliseconds.
 */
package com.zaldevik.bl.beans.abstractions;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DatabaseObject extends RevisionedObject {
    private final String idPrefix;

    /**
     * Sets no id; callers either use generateId later or set one through the inherited setter.
     */
    protected DatabaseObject(String idPrefix) {
        this.idPrefix = idPrefix;
    }

    protected DatabaseObject(String idPrefix, String id) {
        this(idPrefix);
        setId(buildId(id));
    }

    /**
     * With a prefix of "x" and a clock of 1700000000000 ms, the id becomes "x1700000000000".
     */
    public void generateId() {
        setId(buildId(String.valueOf(System.currentTimeMillis())));
    }

    private String buildId(String id) {
        return idPrefix + id;
    }

}
