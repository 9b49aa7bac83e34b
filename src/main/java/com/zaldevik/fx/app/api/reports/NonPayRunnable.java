/*
 * Builds the non-pay report from the filtered orders whose bill status is none of paid, void, undo
 * or live. Their item lines are summed per remaining bill status into trees of category rows, each
 * status with its own ReportData of order count and earliest and latest update time. These are
 * merged into one ReportData whose rows are a grand total first, then, per status, a heading with
 * its total followed by its category rows. updateOrAddHolder and getParentIndex place each
 * category row after its parent. The resulting SalesReportBuilder is returned by getReportBuilder.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.utils.CommonPredicates;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class NonPayRunnable extends ReportRunnable{

    ReportData reportData = new ReportData();


    Collection<Order> orders;

    SalesReportBuilder salesReportBuilder;

    /**
     * Divisor for the percent fields in updateOrAddHolder; init resets it to 0.
     */
    private long totalSum = 0;

    public NonPayRunnable(ReportSource reportSource, ResourceBundle resources) {
        super(reportSource, resources);
    }

    @Override
    public void init() {
        totalSum = 0;

        setReportTypeName(resources.getString("tab_reports_nonpay"));

        // Collections2.filter returns a live view of the source, so the predicate runs again each
        // time orders is iterated.
        orders = Collections2.filter(reportSource.getFilteredOrders(true),
                Predicates.not(CommonPredicates.anyOf(
                        CommonPredicates.orderBillStatus(BillStatus.RESOLVED_PAID), CommonPredicates.orderBillStatus(BillStatus.RESOLVED_VOID),
                        CommonPredicates.orderBillStatus(BillStatus.UNDO),CommonPredicates.orderBillStatus(BillStatus.LIVE))));

        // Drops the same four statuses as the order filter, so the map's keys line up with the
        // statuses that filter lets through.
        Collection<BillStatus> statuses = Collections2.filter(Arrays.asList(BillStatus.values()), Predicates.not(
                CommonPredicates.anyOf(CommonPredicates.id(BillStatus.RESOLVED_PAID), CommonPredicates.id(BillStatus.LIVE),
                        CommonPredicates.id(BillStatus.UNDO), CommonPredicates.id(BillStatus.RESOLVED_VOID))));

        // The field reportData only ever holds these empty starting values; getHeader receives
        // the summed data instead.
        reportData.setMaxOrderTime(Long.MIN_VALUE);
        reportData.setMinOrderTime(Long.MAX_VALUE);

        reportData.setOrdersCount(0);

        List<HolderResult> allHldresults = new ArrayList<HolderResult>();
        reportData.setHolderResults(allHldresults);

        // One ReportData per status, with min at Long.MAX_VALUE and max at Long.MIN_VALUE so the
        // first order replaces both; a status with no orders keeps these, and they then leave the
        // merged range unchanged.
        Map<BillStatus, ReportData> accumilator = new HashMap<BillStatus, ReportData>();
        for (BillStatus status : statuses) {
            ReportData reportData = new ReportData();
            reportData.setMinOrderTime(Long.MAX_VALUE);
            reportData.setMaxOrderTime(Long.MIN_VALUE);

            reportData.setOrdersCount(0);
            reportData.setHolderResults(new ArrayList<HolderResult>());

            accumilator.put(status, reportData);
        }
        for (Order order : orders) {
            double orderDiscount = Optional.fromNullable(order.getDiscount()).or(0D);
            ReportData reportData = accumilator.get(order.getBill_status());
            List<HolderResult> hldresults = reportData.getHolderResults();
            // The time range per status tracks each order's last update time, not its creation
            // time.
            reportData.setMaxOrderTime(Math.max(order.getLast_update_time(), reportData.getMaxOrderTime()));
            reportData.setMinOrderTime(Math.min(order.getLast_update_time(), reportData.getMinOrderTime()));
            reportData.setOrdersCount(reportData.getOrdersCount() + 1);
            for (Ticket ticket : order.getTickets()) {
                double ticketDiscount = Optional.fromNullable(ticket.getDiscount()).or(0D);

                for (Item item : ticket.getItems()) {
                    // Discounts are percentages applied in turn, with null counting as 0. Example:
                    // item total 1000, order discount 10 and ticket discount 5 give round(90 * 95
                    // * 1000 / 10000) = 855.
                    long lineTotal = Math.round((100.0 - orderDiscount) * (100.0 - ticketDiscount) * item.getTotal() / 10000.0);

                    // With a null name only the category path is summed: each ancestor in the
                    // item's parents gets the line total and quantity, and the nesting argument is
                    // not used.
                    updateOrAddHolder(null,
                            item.getItem().getParents(),
                            item.getQuantity(),
                            lineTotal,
                            item.getItem().getNesting_level(),
                            hldresults, false);
                }
            }
        }
        List<Long> statusTotals = new ArrayList<Long>();
        ReportData summedReportData = new ReportData();
        summedReportData.setMinOrderTime(Long.MAX_VALUE);
        summedReportData.setMaxOrderTime(Long.MIN_VALUE);

        summedReportData.setOrdersCount(0);
        summedReportData.setHolderResults(new ArrayList<HolderResult>());

        // HashMap gives no defined key order, so the order of status sections can vary between
        // runs.
        for (BillStatus status : accumilator.keySet()) {
            ReportData reportDataForBillStatus = accumilator.get(status);
            List<HolderResult> billStatusLines = reportDataForBillStatus.getHolderResults();
            long billStatusTotal = 0;
            for (HolderResult holderResult : billStatusLines) {
                // Only top-level rows are summed, since each nested row's amount was also added to
                // every ancestor.
                if (holderResult.nesting == 0) {
                    billStatusTotal += holderResult.sum;
                }
            }

            HolderResult statusHolder = new HolderResult(ResManager.getInstance().getBillStatusName(status).toUpperCase(), null, 0, false);
            statusHolder.sum = billStatusTotal;

            statusTotals.add(billStatusTotal);

            // The heading goes to the front of the status's own list before it is appended, so it
            // precedes that status's category rows.
            billStatusLines.add(0, statusHolder);

            if (reportDataForBillStatus.getMinOrderTime() < summedReportData.getMinOrderTime()) {
                summedReportData.setMinOrderTime(reportDataForBillStatus.getMinOrderTime());
            }
            if (reportDataForBillStatus.getMaxOrderTime() > summedReportData.getMaxOrderTime()) {
                summedReportData.setMaxOrderTime(reportDataForBillStatus.getMaxOrderTime());
            }
            summedReportData.setOrdersCount(summedReportData.getOrdersCount() + reportDataForBillStatus.getOrdersCount());

            summedReportData.getHolderResults().addAll(billStatusLines);

        }

        // The grand total over all statuses is inserted at index 0 after the loop, so it heads the
        // whole list.
        HolderResult totalHolder = new HolderResult(R.string("tab_reports_table_nonpay"), null, 0, false);

        totalHolder.sum = 0;
        for (long statusTotal : statusTotals) {
            totalHolder.sum += statusTotal;
        }
        summedReportData.getHolderResults().add(0, totalHolder);


        salesReportBuilder = new SalesReportBuilder(summedReportData,
                getHeader(summedReportData, getReportTypeName(),
                        BaseReportHolder.ReportTypes.REPORT_NONPAY), BaseReportHolder.ReportTypes.REPORT_NONPAY);


    }

    @Override
    public ReportBuilder getReportBuilder() {
        return salesReportBuilder;
    }

    /**
     * Wall-clock milliseconds spent in each loop of updateOrAddHolder, summed over calls; init
     * does not reset them.
     */
    private long counterParentsLoopStart;
    private long counterParentsLoopEnd;
    private long counterParentsLoop;

    private long counterNameLoopStart;
    private long counterNameLoopEnd;
    private long counterNameLoop;

    /**
     * Walks the path in parents and, for each name, matches or adds one row per level, adding
     * price and quantity to it.
     */
    private void updateOrAddHolder(String name, List<String> parents, int quantity, long price, int nesting, List<HolderResult> hldresults, boolean needPercent) {
        boolean contains;

        counterParentsLoopStart = System.currentTimeMillis();

        for (String parent : parents) {
            contains = false;

            // indexOf finds the first occurrence, so a name repeated in the path gets the prefix
            // before its first position.
            List<String> parShorted = parents.subList(0, parents.indexOf(parent));

            HolderResult holder = null;

            for (HolderResult holderTest : hldresults) {
                // containsAll checks membership only, not order or length, and every matching row
                // gets the amounts, not just the first.
                if ((holderTest.name.equals(parent)) && holderTest.parents.containsAll(parShorted)) {
                    contains = true;
                    holder = holderTest;

                    holder.sum += price;
                    holder.itemsNumber += quantity;

                    if (needPercent && totalSum > 0 && holder.sum > 0) {
                        holder.percent = (float)holder.sum / totalSum;
                    }
                }
            }

            if (!contains) {
                // A new row's nesting is its position in the path. Example: for [Food, Drinks],
                // Food is nested 0 and appended, and Drinks is nested 1 and inserted right after
                // Food, so a newer child lands above older siblings.
                holder = new HolderResult(parent, parShorted, parents.indexOf(parent), false);
                if (holder.nesting > 0) {
                    // When no parent row is found getParentIndex returns the list size, and the
                    // row is appended.
                    int parentIndex = getParentIndex(hldresults, parShorted) + 1;
                    if (parentIndex < hldresults.size()) {
                        hldresults.add(getParentIndex(hldresults, parShorted) + 1, holder);
                    } else {
                        hldresults.add(holder);
                    }
                } else {
                    hldresults.add(holder);
                }

                holder.sum += price;
                holder.itemsNumber += quantity;

                if (needPercent && totalSum > 0 && holder.sum > 0) {
                    holder.percent = (float)holder.sum / totalSum;
                }
            }

        }

        counterParentsLoopEnd = System.currentTimeMillis();
        counterParentsLoop += (counterParentsLoopEnd - counterParentsLoopStart);


        counterNameLoopStart = System.currentTimeMillis();
        // With a name, a leaf row is matched or added against the full path in the same way and
        // placed right after the row for the last path element.
        if (name != null) {
            contains = false;

            for (HolderResult holdersResult : hldresults) {
                if ((holdersResult.name.equals(name)) && holdersResult.parents.containsAll(parents)) {
                    contains = true;

                    holdersResult.sum += price;
                    holdersResult.itemsNumber += quantity;

                    if (needPercent && totalSum > 0 && holdersResult.sum > 0) {
                        holdersResult.percent = (float)holdersResult.sum / totalSum;
                    }
                }
            }

            if (!contains) {
                HolderResult holder = new HolderResult(name, parents, nesting, true);
                if (holder.nesting > 0) {
                    int parentIndex = getParentIndex(hldresults, parents);
                    if (parentIndex < hldresults.size()) {
                        hldresults.add(parentIndex+1, holder);
                    } else {
                        hldresults.add(holder);
                    }
                } else {
                    hldresults.add(holder);
                }

                holder.sum += price;
                holder.itemsNumber += quantity;

                if (needPercent && totalSum > 0 && holder.sum > 0) {
                    holder.percent = (float)holder.sum / totalSum;
                }
            }
        }

        counterNameLoopEnd = System.currentTimeMillis();
        counterNameLoop += (counterNameLoopEnd - counterNameLoopStart);
    }

    /**
     * Returns the index of the first row named like the last element of parents whose own parents
     * contain all earlier elements. It returns the list size when parents is empty or nothing
     * matches, which callers treat as append.
     */
    private int getParentIndex(List<HolderResult> hldresults, List<String> parents) {
        if (parents.size() > 0) {
            for(int holderIndex = 0; holderIndex < hldresults.size(); holderIndex++) {
                HolderResult holdersResult = hldresults.get(holderIndex);
                int lastIndex = parents.size() - 1;

                if (holdersResult.name.equals(parents.get(lastIndex)) && (holdersResult.parents.containsAll(parents.subList(0, lastIndex)))) {
                    return holderIndex;
                }
            }
        }
        return hldresults.size();
    }
}
