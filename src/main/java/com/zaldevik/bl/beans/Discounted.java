/*
 * Keeps a discount both as a Double under ext_discount and as a deprecated Integer under discount,
 * reading the Double first.
 */
package com.zaldevik.bl.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Discounted {
    @JsonProperty("ext_discount")
    private Double extDiscount;
    @Deprecated
    private Integer discount;

    @JsonProperty("ext_discount")
    public Double getDiscount() {
        // Without ext_discount the integer is used, or 0 when both are null.
        if (extDiscount == null) {
            return (double) (discount == null ? 0 : discount);
        }
        return extDiscount;
    }

    @JsonProperty("ext_discount")
    public void setDiscount(Double extDiscount) {
        this.extDiscount = extDiscount == null ? 0 : extDiscount;
        // Math.round keeps the integer in step: 12.5 stores 13 and 12.4 stores 12.
        this.discount = (int) Math.round(this.extDiscount);
    }

    @Deprecated
    @JsonProperty("discount")
    public int getIntDiscount() {
        return discount == null ? 0 : discount;
    }

    @Deprecated
    @JsonProperty("discount")
    public void setIntDiscount(Integer discount) {
        // Sets only the integer, which getDiscount ignores once ext_discount is set.
        this.discount = discount;
    }
}
