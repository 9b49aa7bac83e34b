/*
 * Immutable request body that Jackson builds through the annotated constructor from the JSON
 * fields "billNumber" and "deleteReason". It names the bill to delete and the Order.DeleteReason
 * value that goes with it, and the getters return both as stored.
 */
package com.zaldevik.bl.beans.data;

import com.zaldevik.bl.beans.Order;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Запрос удаления документа счета.
 */
public class DeleteBillDocumentWithReasonRequest {
    private final long billNumber;
    private final Order.DeleteReason deleteReason;

    @JsonCreator
    public DeleteBillDocumentWithReasonRequest(@JsonProperty("billNumber") long billNumber,
                                               @JsonProperty("deleteReason") Order.DeleteReason deleteReason) {
        this.billNumber = billNumber;
        this.deleteReason = deleteReason;
    }

    public long getBillNumber() {
        return billNumber;
    }

    public Order.DeleteReason getDeleteReason() {
        return deleteReason;
    }
}
