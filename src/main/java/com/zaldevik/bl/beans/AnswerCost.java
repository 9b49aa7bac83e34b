package com.zaldevik.bl.beans;

import com.zaldevik.bl.FormatterUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra cost of an answer in hundredths (250 means 2.50); shown as its own row under the answer in
 * the product tree.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnswerCost extends MenuItem {

    /**
     * Whole hundredths, so a cost cannot carry fractions of a cent.
     */
    private int cost;

    public AnswerCost() {
    }

    public AnswerCost(int cost) {
        this.cost = cost;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    /**
     * The cost formatted as a price, e.g. 250 gives "2.50".
     */
    @Override
    @JsonIgnore
    public String getText() {
        // Dividing by 100.0 keeps the cents; an integer division would turn 250 into 2 instead of
        // 2.50.
        return FormatterUtils.formatPrice(cost / 100.0);
    }
}
