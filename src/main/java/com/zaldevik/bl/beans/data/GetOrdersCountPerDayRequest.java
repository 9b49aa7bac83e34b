package com.zaldevik.bl.beans.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Both fields are primitive longs, so one absent from the JSON reads as 0, not null.
 */
public class GetOrdersCountPerDayRequest {
    private final long startDate;
    private final long endDate;

    @JsonCreator
    public GetOrdersCountPerDayRequest(@JsonProperty("startDate") long startDate,
                                       @JsonProperty("endDate") long endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }
}
