/*
 * Immutable page size and page index that Jackson builds from "pageSize" and "pageIndex" through
 * the annotated constructor. Both are plain ints stored as given, with no range checks.
 */
package com.zaldevik.bl.beans.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PageRequest {
    private final int pageSize;
    private final int pageIndex;

    @JsonCreator
    public PageRequest(@JsonProperty("pageSize") int pageSize,
                       @JsonProperty("pageIndex") int pageIndex) {
        this.pageSize = pageSize;
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
