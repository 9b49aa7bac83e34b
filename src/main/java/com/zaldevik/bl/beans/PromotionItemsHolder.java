/*
 * Holds the promotion items stored under one revisioned document and reports whether a product
 * menu item is promoted right now. Entries are matched by the name of their product menu item. The
 * getter hands out the live list, so callers and the update methods change the same instance.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PromotionItemsHolder extends RevisionedObject {

    // doc identifier
    public static final String DOCUMENT_ID = "promotionitems";

    /**
     * List of PromotionItem objects
     */
    private List<PromotionItem> promotionItemsList = new ArrayList<>();

    public PromotionItemsHolder() {}

    public boolean isPromoted(ProductMenuItem item) {

        // A null or empty list means nothing is promoted. The scan stops at the first item that
        // reports a promotion for the current time in milliseconds.
        if (promotionItemsList != null && !promotionItemsList.isEmpty()) {
            for (PromotionItem promoItem : promotionItemsList) {
                if (promoItem.isPromoted(item, new Date().getTime())) {
                    return true;
                }
            }
        }

        return false;
    }

    public List<PromotionItem> getPromotionItemsList() {
        return promotionItemsList;
    }

    public void setPromotionItemsList(List<PromotionItem> promotionItemsList) {
        this.promotionItemsList = promotionItemsList;
    }

    /**
     * Replace items with same name from promotionItemsList
     * and append the ones not present yet
     */
    public void updatePromotionItemsList(List<PromotionItem> promotionItemsList) {
        List<PromotionItem> nonexistentItemsList = new ArrayList<>();
        // With no current items, the given list itself is stored rather than copied, so later
        // changes through either reference show in both.
        if (this.promotionItemsList == null || this.promotionItemsList.isEmpty()) {
            this.promotionItemsList = promotionItemsList;
        }
        else {
            for (PromotionItem promotionItem : promotionItemsList) {
                boolean existent = false;
                // Names are compared exactly and case-sensitively. Only the first matching entry
                // is replaced, and it keeps its position.
                for (ListIterator<PromotionItem> iterator = getPromotionItemsList().listIterator(); iterator.hasNext();) {
                    if (iterator.next().getProductMenuItem().getName().equals(promotionItem.getProductMenuItem().getName())) {
                        iterator.set(promotionItem);
                        existent = true;
                        break;
                    }
                }
                if (!existent) {
                    // Unmatched items are appended only after all matching is done, so two
                    // incoming items sharing an absent name are both added.
                    nonexistentItemsList.add(promotionItem);
                }
            }
            getPromotionItemsList().addAll(nonexistentItemsList);
        }
    }

    public void deleteItem(PromotionItem item) {
        if (promotionItemsList != null && !promotionItemsList.isEmpty()) {
            // Removal goes through the iterator so the list can shrink while it is walked, and the
            // loop does not stop, so every entry with that name is removed.
            for (Iterator<PromotionItem> iterator = getPromotionItemsList().iterator(); iterator.hasNext();) {
                PromotionItem listItem = iterator.next();
                if (item.getProductMenuItem().getName().equals(listItem.getProductMenuItem().getName())) {
                    iterator.remove();
                }
            }
        }
    }
}
