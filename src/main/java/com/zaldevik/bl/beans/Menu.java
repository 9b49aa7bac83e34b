/*
 * Holds the list of product menu items as a revisioned object, and names it with the DOCUMENT_ID
 * constant.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;

import java.util.ArrayList;
import java.util.List;

@com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
public class Menu extends RevisionedObject {

    public static final String DOCUMENT_ID = "menu";

    /**
     * Starts empty, so getProducts returns null only after setProducts(null).
     */
    private List<ProductMenuItem> products = new ArrayList<ProductMenuItem>();

    public List<ProductMenuItem> getProducts() {
        return products;
    }

    public void setProducts(final List<ProductMenuItem> products) {
        this.products = products;
    }
}
