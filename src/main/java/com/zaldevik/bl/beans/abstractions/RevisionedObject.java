package com.zaldevik.bl.beans.abstractions;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * CouchDB document identity, mapped to "_id" and "_rev" as Ektorp's CouchDbDocument does; both are
 * left out of the JSON while null. Subclasses may override getId, the mapping is inherited.
 */
public class RevisionedObject {

    private String id;
    private String revision;

    public RevisionedObject() {
    }

    /**
     * While null, the _id field is left out, and CouchDB then assigns an id itself.
     */
    @JsonProperty("_id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getId() {
        return id;
    }

    @JsonProperty("_id")
    public void setId(String id) {
        this.id = id;
    }

    /**
     * A document not yet stored has no revision, so it sends no _rev at all.
     */
    @JsonProperty("_rev")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getRevision() {
        return revision;
    }

    @JsonProperty("_rev")
    public void setRevision(String revision) {
        this.revision = revision;
    }
}
