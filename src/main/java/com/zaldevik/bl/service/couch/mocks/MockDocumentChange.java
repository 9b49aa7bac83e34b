/*
 * Holds one fixed document change for tests and returns the values passed to its constructor.
 */
package com.zaldevik.bl.service.couch.mocks;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.ektorp.changes.DocumentChange;

public class MockDocumentChange implements DocumentChange {

    private final int sequence;
    private final String id;
    private final List<String> revisions;
    private final boolean deleted;
    private final String doc;

    public MockDocumentChange(int sequence, String id, List<String> revisions, boolean deleted, String doc) {
        this.sequence = sequence;
        this.id = id;
        this.revisions = revisions;
        this.deleted = deleted;
        this.doc = doc;
    }

    @Override
    public int getSequence() {
        return sequence;
    }

    @Override
    public String getStringSequence() {
        // The sequence in decimal form, so 42 gives "42".
        return String.valueOf(sequence);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getRevision() {
        // The latest revision is taken to be the last list entry, and an empty list makes this
        // throw IndexOutOfBoundsException.
        return revisions.get(revisions.size() - 1);
    }

    @Override
    public List<String> getRevisions() {
        return revisions;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String getDoc() {
        return doc;
    }

    @Override
    public JsonNode getDocAsNode() {
        // Only the document's string form is held, so asking for it as a JSON node always throws.
        throw new UnsupportedOperationException();
    }

}
