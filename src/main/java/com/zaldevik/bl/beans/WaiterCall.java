package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A call for the waiter, or for the bill, from a table; stored under a "call_waiter_" id and
 * switched off once handled.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WaiterCall extends RevisionedObject {
    /**
     * There is no constructor, so a fresh call has table 0, is a call for the waiter and is
     * inactive.
     */
    private int tableNumber;
    /**
     * True for a bill request, false for a plain waiter call.
     */
    private boolean requestBill;
    /**
     * Stays false until set.
     */
    private boolean active;

    public int getTableNumber() {
        return tableNumber;
    }

    public void setTableNumber(int tableNumber) {
        this.tableNumber = tableNumber;
    }

    public boolean isRequestBill() {
        return requestBill;
    }

    public void setRequestBill(boolean requestBill) {
        this.requestBill = requestBill;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
