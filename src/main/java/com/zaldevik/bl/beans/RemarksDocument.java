package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The single document holding the default remarks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemarksDocument extends RevisionedObject {
    public static final String DOCUMENT_ID = "def_remarks";

    /**
     * Starts empty, so a new document, or JSON without a remarks field, yields an empty list
     * rather than null.
     */
    private List<Remark> remarks = new ArrayList<>();

    /**
     * Every instance gets the same fixed id, so all of them map to one stored document.
     */
    public RemarksDocument() {
        setId(DOCUMENT_ID);
    }

    public List<Remark> getRemarks() {
        return remarks;
    }

    public void setRemarks(List<Remark> remarks) {
        this.remarks = remarks;
    }
}
