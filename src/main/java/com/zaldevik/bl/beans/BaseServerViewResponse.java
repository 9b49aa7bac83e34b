/*
 * Abstract base for a server view response that holds its total_rows and offset counts.
 */
package com.zaldevik.bl.beans;

public abstract class BaseServerViewResponse<T> {
    private int total_rows;
    private int offset;

    /**
     * The underscored accessor name gives the JSON property total_rows.
     */
    public int getTotal_rows() {
        return total_rows;
    }

    public int getOffset() {
        return offset;
    }

    public void setTotal_rows(int total_rows) {
        this.total_rows = total_rows;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
