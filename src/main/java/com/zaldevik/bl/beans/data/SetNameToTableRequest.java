/*
 * Immutable request that assigns a name to a table number, built by Jackson from "tableNumber" and
 * "tableName". Both fields are reference types, and the name is marked as allowed to be null, so a
 * null tableName reaches the getter unchanged.
 */
package com.zaldevik.bl.beans.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SetNameToTableRequest {
    private final Integer tableNumber;
    private final String tableName;

    @JsonCreator
    public SetNameToTableRequest(@JsonProperty("tableNumber") Integer tableNumber,
                                 @JsonProperty("tableName") String tableName) { //can be null
        this.tableNumber = tableNumber;
        this.tableName = tableName;
    }

    public Integer getTableNumber() {
        return tableNumber;
    }

    public String getTableName() {
        return tableName;
    }
}
