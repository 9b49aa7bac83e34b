/*
 * Links a deserialized menu item's child items and questions back to it as their parent, skipping
 * whichever list is null.
 */
package com.zaldevik.bl.serialization.json;

import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.Question;
import com.fasterxml.jackson.databind.util.StdConverter;

public class ProductMenuItemConverter extends StdConverter<ProductMenuItem, ProductMenuItem> {
    @Override
    public ProductMenuItem convert(ProductMenuItem productMenuItem) {
        if(productMenuItem.getProducts() != null){
            for(ProductMenuItem child : productMenuItem.getProducts()){
                child.setParent(productMenuItem);
            }
        }

        // Questions and child items are handled independently, so a null product list doesn't stop
        // questions from being linked.
        if(productMenuItem.getQuestions() != null){
            for(Question q : productMenuItem.getQuestions()){
                q.setParent(productMenuItem);
            }
        }

        return productMenuItem;
    }
}
