package com.zaldevik.bl.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Grid cell of a product button in a menu, column first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductMenuPosition {
    private int column;
    private int row;

    /**
     * Jackson has no creator to call here, so it needs this constructor and then the setters.
     */
    public ProductMenuPosition() {
    }

    /**
     * Column comes first, so (2, 5) means column 2, row 5.
     */
    public ProductMenuPosition(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }
}
