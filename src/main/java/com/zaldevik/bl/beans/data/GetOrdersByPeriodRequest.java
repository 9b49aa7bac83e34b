/*
 * Immutable pair of period bounds held as longs and built by Jackson from "startPeriod" and
 * "endPeriod". GetOrdersByPeriodIteratorRequest extends it and reuses this constructor and both
 * getters, so changing a field name here changes the JSON that the subclass reads too.
 */
package com.zaldevik.bl.beans.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Параметры запроса на выгрузку документов за период.
 */
public class GetOrdersByPeriodRequest {
    private final long startPeriod;
    private final long endPeriod;

    @JsonCreator
    public GetOrdersByPeriodRequest(@JsonProperty("startPeriod") long startPeriod,
                                    @JsonProperty("endPeriod") long endPeriod) {
        this.startPeriod = startPeriod;
        this.endPeriod = endPeriod;
    }

    public long getStartPeriod() {
        return startPeriod;
    }

    public long getEndPeriod() {
        return endPeriod;
    }
}
