package com.zaldevik.bl.beans.data;

import com.zaldevik.bl.beans.PaymentMethod;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Replaces the payment method currently named name with content, which may carry a new name.
 */
public class PaymentMethodUpdateRequest {
    /**
     * The key of the entry to replace. It is separate from content.getName(), so a rename keeps
     * the old name here.
     */
    private final String name;
    private final PaymentMethod content;

    /**
     * Either field absent from the JSON arrives as null.
     */
    @JsonCreator
    public PaymentMethodUpdateRequest(@JsonProperty("name") String name,
                                      @JsonProperty("content") PaymentMethod content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public PaymentMethod getContent() {
        return content;
    }
}
