/*
 * Result of one report run: the earliest and latest order times, the number of orders, and the
 * rows. ReportRunnable turns the times and count into header lines, and builders such as
 * PercSalesReportBuilder read the rows.
 */
package com.zaldevik.fx.app.api.reports;

import java.util.List;

public class ReportData
{
    private long minOrderTime;
    private long maxOrderTime;
    private long ordersCount;
    private List<HolderResult> holderResults;

    public long getMinOrderTime() {
        return minOrderTime;
    }

    public void setMinOrderTime(long minOrderTime) {
        this.minOrderTime = minOrderTime;
    }

    public long getMaxOrderTime() {
        return maxOrderTime;
    }

    public void setMaxOrderTime(long maxOrderTime) {
        this.maxOrderTime = maxOrderTime;
    }

    public long getOrdersCount() {
        return ordersCount;
    }

    public void setOrdersCount(long ordersCount) {
        this.ordersCount = ordersCount;
    }

    /**
     * Returns the stored list itself, so callers share it with this object.
     */
    public List<HolderResult> getHolderResults() {
        return holderResults;
    }

    public void setHolderResults(List<HolderResult> holderResults) {
        this.holderResults = holderResults;
    }
}
