/*
 * Immutable request that pairs a table number with the TableProperty to set on it, built by
 * Jackson from "tableNumber" and "tableProperty". The property is marked as allowed to be null,
 * and it is kept by reference with no copy.
 */
package com.zaldevik.bl.beans.data;

import com.zaldevik.bl.beans.TableProperty;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SetTablePropertyRequest {
    private final Integer tableNumber;
    private final TableProperty tableProperty;

    @JsonCreator
    public SetTablePropertyRequest(@JsonProperty("tableNumber") Integer tableNumber,
                                   @JsonProperty("tableProperty") TableProperty tableProperty) { //can be null
        this.tableNumber = tableNumber;
        this.tableProperty = tableProperty;
    }

    public Integer getTableNumber() {
        return tableNumber;
    }

    public TableProperty getTableProperty() {
        return tableProperty;
    }
}
