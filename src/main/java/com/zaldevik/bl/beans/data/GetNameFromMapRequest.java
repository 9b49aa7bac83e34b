/*
 * Immutable request that pairs a map from table number to TableProperty with one table number,
 * built by Jackson from "map" and "tableNum". The map reference is stored as given with no copy,
 * so getMap returns the same object.
 */
package com.zaldevik.bl.beans.data;

import com.zaldevik.bl.beans.TableProperty;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class GetNameFromMapRequest {
    private final Map<Integer, TableProperty> map;
    private final Integer tableNum;

    @JsonCreator
    public GetNameFromMapRequest(@JsonProperty("map") Map<Integer, TableProperty> map,
                                 @JsonProperty("tableNum") Integer tableNum) {
        this.map = map;
        this.tableNum = tableNum;
    }

    public Map<Integer, TableProperty> getMap() {
        return map;
    }

    public Integer getTableNum() {
        return tableNum;
    }
}
