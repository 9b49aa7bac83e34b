/*
 * Declares a read-only view of a product: name, price, identifier, text, VAT, parent list and
 * nesting level.
 */
package com.zaldevik.bl.beans;

import java.util.List;
import java.util.UUID;

public interface Product {
    public String getName();
    public int   getPrice();
    public UUID  getUuid();
    public String getText();
    public Double getVat();
    public  List<String>getParents();
    public int getNesting_level();
}
