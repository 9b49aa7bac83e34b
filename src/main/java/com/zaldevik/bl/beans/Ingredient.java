/*
 * Holds an ingredient reference: an id, read and written as the JSON property _id, and a quantity.
 * Either may be null, and unknown JSON properties are ignored.
 */
package com.zaldevik.bl.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Ingredient {
    private String _id;
    private Double quantity;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }
}
