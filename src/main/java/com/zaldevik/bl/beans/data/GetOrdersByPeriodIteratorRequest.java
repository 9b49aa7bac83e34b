/*
 * Period request with the same "startPeriod" and "endPeriod" JSON fields as its parent, kept as a
 * separate type. Its constructor only passes both bounds on to GetOrdersByPeriodRequest.
 */
package com.zaldevik.bl.beans.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GetOrdersByPeriodIteratorRequest extends GetOrdersByPeriodRequest {
    @JsonCreator
    public GetOrdersByPeriodIteratorRequest(@JsonProperty("startPeriod") long startPeriod,
                                            @JsonProperty("endPeriod") long endPeriod) {
        super(startPeriod, endPeriod);
    }
}
