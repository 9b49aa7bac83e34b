package com.zaldevik.bl.beans;

/**
 * Bill status
 * RESOLVED_OWN_USE - bill is given to store employees for free
 * RESOLVED_VOID - bill is voided, is not counted in totals sums
 * RESOLVED_FOR_DEMO - bill is used for presentation to a potential customer, is not counted in totals sums
 */
public enum BillStatus {
    /**
     * Only the RESOLVED_ states mark a closed bill.
     */
    LIVE, //table in the main screen is not yet closed
    UNDO, //open bill is in undo action window
    RESOLVED_PAID, //bill is paid and closed
    RESOLVED_OWN_USE,
    RESOLVED_VOID,
    RESOLVED_TRASH,
    RESOLVED_FOR_DEMO
}
