package com.zaldevik.bl.beans;

/**
 * The Ticket status.
 * OPEN: ticket contains items placed in previous order, waiting to get sent.
 * SENDED: ticket is sent, but visible for the waiter.
 */
public enum TicketStatus {

    /**
     * In-editing state.
     */
    OPEN,

    /**
     * The Sended state to be sent to cooking.
     */
    SENDED
}
