package com.zaldevik.bl.beans.printing;

/**
 * All the documents supported
 */
public enum PrintDocumentType {
    /**
     * Constant names are the JSON values for this type, so renaming a constant changes what
     * serializes and what old data can be read.
     */
    BILL,
    TAXED_BILL,
    ORDER,
    REPORT,
    WAITER_CALL,
    MULTI_REPORT,
    TEST
}
