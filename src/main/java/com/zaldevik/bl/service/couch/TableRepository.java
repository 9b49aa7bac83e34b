/*
 * Stores per-table properties, keyed by table number, in one CouchDB document with id
 * tableProperties, and copies names from an older tableNames document into it. Every getter
 * re-reads the whole document. Every setter reads it, changes one entry and writes the whole
 * document back, creating it on first save. Unknown tables come back as a fresh default
 * TableProperty, or as an empty name from getNameFromMap. convertFromTableNames acts only while
 * the properties document is missing, so once any setter has created it the old names are never
 * copied.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.bl.beans.TablesPropertyDocument;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.ektorp.CouchDbConnector;
import org.ektorp.DocumentNotFoundException;

class TableRepository {

    private static final String TABLE_NAMES_DOC = "tableNames";

    private CouchDbConnector db = null;
    /**
     * Used only to parse the raw JSON of the old tableNames document.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public TableRepository(CouchDbConnector db) {
        this.db = db;
    }

    public Map<Integer, TableProperty> getTablesProperty() {

        Map<Integer, TableProperty> result;
        try {
            TablesPropertyDocument tablesPropertyDocument = db.get(TablesPropertyDocument.class, "tableProperties");
            result = tablesPropertyDocument.getTables();
        } catch (DocumentNotFoundException e) {
            result = new HashMap<>();
        }

        return result;
    }

    /**
     * Works on a map already fetched with getTablesProperty, so callers can look up many tables
     * with a single database read. An absent table gives an empty string rather than null.
     */
    public static String getNameFromMap(Map<Integer, TableProperty> map, Integer tableNum) {

        TableProperty tableProperty = map.get(tableNum);
        return tableProperty == null ? "" : tableProperty.getName();
    }

    public void setNameToTable(Integer tableNumber, String tableName) {
        // Read-modify-write: the current property, or a default one, has only its name changed and
        // is saved whole, so other fields such as the seat count are kept.
        setTableProperty(tableNumber, getTableProperty(tableNumber).name(tableName));
    }

    public String getNameOfTable(Integer tableNumber) {
        return getTableProperty(tableNumber).getName();
    }

    /**
     * Save new prop to given table
     */
    public void setTableProperty(Integer tableNumber, TableProperty tableProperty) {

        try {
            TablesPropertyDocument tablesPropertyDocument = db.get(TablesPropertyDocument.class, "tableProperties");
            // Putting replaces any earlier entry for this table number. The update succeeds only
            // because the document was just fetched with its current revision.
            tablesPropertyDocument.getTables().put(tableNumber, tableProperty);
            db.update(tablesPropertyDocument);
        } catch (DocumentNotFoundException e) {
            TablesPropertyDocument tablesPropertyDocument = new TablesPropertyDocument();
            tablesPropertyDocument.getTables().put(tableNumber, tableProperty);
            db.create(tablesPropertyDocument);
        }
    }

    public TableProperty getTableProperty(Integer tableNum) {

        Map<Integer, TableProperty> tablePropertiesMap = this.getTablesProperty();
        TableProperty tableProperty = tablePropertiesMap.get(tableNum);
        // The default object is not stored; changes to it persist only if passed to
        // setTableProperty.
        return tableProperty == null ? new TableProperty() : tableProperty;
    }

    public void convertFromTableNames() {
        try {
            // Used only as an existence check, with the result discarded; if the document exists,
            // nothing is migrated.
            db.get(TablesPropertyDocument.class, "tableProperties");
        } catch (DocumentNotFoundException e) {
            TablesPropertyDocument tablesPropertyDocument = new TablesPropertyDocument();
            // Without an old names document, an empty properties document is still created below,
            // so the migration does not run again.
            if (db.contains(TABLE_NAMES_DOC)) {
                HashMap<Integer, String> oldNames = getTableNames();
                Map<Integer,TableProperty> tablePropertyMap = tablesPropertyDocument.getTables();
                for(Integer table : oldNames.keySet()) {
                    // Blank old names are dropped; each kept name becomes a property with the default
                    // seat count.
                    if (oldNames.get(table).isEmpty() == false) {
                        tablePropertyMap.put(table, new TableProperty(oldNames.get(table), TableProperty.DEFAULT_SEATS));
                    }
                }
            }
            db.create(tablesPropertyDocument);
        }
    }

    /**
     * For example, "12" gives true, while "x1" and "99999999999" give false; the second overflows
     * int and throws NumberFormatException.
     */
    private boolean isInteger(String s) {
        if(s == null) {
            return false;
        }

        try {
            Integer.parseInt(s);

        } catch(NumberFormatException e) {
            return false;

        }

        return true;
    }

    private HashMap<Integer, String> getTableNames() {

        try (InputStream is = db.getAsStream(TABLE_NAMES_DOC)) {
            Map<String, String> rawResult = objectMapper.readValue(is, new TypeReference<Map<String, String>>() {
            });
            Map<Integer, String> result = new HashMap<>();
            for (Map.Entry<String, String> entry : rawResult.entrySet()) {
                // Keys that are not decimal integers, such as CouchDB's own _id and _rev, are
                // dropped, as are null values. For example, {"3":"Bar","_id":"tableNames"} becomes
                // {3:"Bar"}.
                if ((entry.getValue() != null) && isInteger(entry.getKey())) {
                    result.put(new Integer(entry.getKey()), entry.getValue());
                }
            }

            return new HashMap<Integer, String>(result);

        } catch (IOException e) {
            return new HashMap<>();
        }
    }
}
