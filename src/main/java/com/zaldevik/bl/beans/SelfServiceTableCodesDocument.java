/*
 * Stores a string code for each integer key in a revisioned document with a fixed id, set by the
 * constructor.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;

import java.util.HashMap;
import java.util.Map;

public class SelfServiceTableCodesDocument extends RevisionedObject {

    // doc identifier
    public static final String DOCUMENT_ID = "self_service_table_codes";

    /**
     * The map starts empty and the setter replaces it wholesale.
     */
    private Map<Integer, String> tableCodes = new HashMap<>();

    public SelfServiceTableCodesDocument() {
        setId(DOCUMENT_ID);
    }

    public Map<Integer, String> getTableCodes() {
        return tableCodes;
    }

    public void setTableCodes(Map<Integer, String> tableCodes) {
        this.tableCodes = tableCodes;
    }
}
