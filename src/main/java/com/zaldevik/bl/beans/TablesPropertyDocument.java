/*
 * Maps integer keys to table properties in a revisioned document whose id is fixed by the
 * constructor.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TablesPropertyDocument extends RevisionedObject {
    public static final String TABLE_PROPERTIES_DOC = "tableProperties";

    private Map<Integer, TableProperty> tables = new HashMap<>();
    /**
     * A separate Integer field, null until set, stored alongside the table map.
     */
    private Integer version;

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public TablesPropertyDocument() {
        setId(TABLE_PROPERTIES_DOC);
    }

    public Map<Integer, TableProperty> getTables() {
        return tables;
    }

    public void setTables(Map<Integer, TableProperty> tables) {
        this.tables = tables;
    }
}
