/*
 * Immutable parameters for a paged export over a period, built by Jackson from "startPeriod",
 * "endPeriod", "skip" and "size". The constructor stores all four exactly as given and checks no
 * range or order, so code that reads them gets whatever values the JSON held.
 */
package com.zaldevik.bl.beans.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Параметры запроса постраничной выгрузки документов счетов.
 */
public class GetOrdersByPeriodPagedRequest {
    private final long startPeriod;
    private final long endPeriod;
    private final int skip;
    private final int size;

    @JsonCreator
    public GetOrdersByPeriodPagedRequest(@JsonProperty("startPeriod") long startPeriod,
                                         @JsonProperty("endPeriod") long endPeriod,
                                         @JsonProperty("skip") int skip,
                                         @JsonProperty("size") int size) {
        this.startPeriod = startPeriod;
        this.endPeriod = endPeriod;
        this.skip = skip;
        this.size = size;
    }

    public long getStartPeriod() {
        return startPeriod;
    }

    public long getEndPeriod() {
        return endPeriod;
    }

    public int getSkip() {
        return skip;
    }

    public int getSize() {
        return size;
    }
}
