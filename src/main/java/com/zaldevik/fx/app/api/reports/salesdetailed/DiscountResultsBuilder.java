package com.zaldevik.fx.app.api.reports.salesdetailed;

import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.fx.app.api.reports.HolderResult;
import com.zaldevik.fx.app.api.reports.ReportData;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.utils.tree.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Discounts given, per category and product: a total row, then the category and product rows
 * sorted by name. A line's discount is its undiscounted value minus what was charged after the
 * item, like, ticket and order discounts, in cents; only discounted lines count, and their item
 * quantities. The bill count and first and last times cover the bills with a discount.
 */
public class DiscountResultsBuilder {
    private Collection<Order> orders;

    public void setOrders(Collection<Order> orders) {
        this.orders = orders;
    }

    public ReportData build() {
        Utils.requireNonNull(orders);

        ReportData reportData = new ReportData();
        reportData.setMinOrderTime(Long.MAX_VALUE);
        // With no discounted bill these stay MAX_VALUE and MIN_VALUE.
        reportData.setMaxOrderTime(Long.MIN_VALUE);

        TreeNode<TreeNodeData> root = SalesDetailedHolderResultsBuilder.newRoot();
        for (Order order : orders) {
            boolean discounted = false;
            for (Ticket ticket : order.getTickets()) {
                for (Item item : ticket.getItems()) {
                    // lineTotal recalculates the item, so getTotalNet is current afterwards.
                    long charged = SalesDetailedHolderResultsBuilder.lineTotal(order, ticket, item);
                    // Net 1000 charged 720 gives 280. Zero or negative differences, lines charged
                    // at or above their net, are skipped.
                    long discount = item.getTotalNet() - charged;
                    if (discount > 0) {
                        // Adds the item quantity as well as the discount.
                        SalesDetailedHolderResultsBuilder.addLine(root, item, discount);
                        discounted = true;
                    }
                }
            }
            // A bill counts once, however many of its lines are discounted.
            if (discounted) {
                reportData.setOrdersCount(reportData.getOrdersCount() + 1);
                reportData.setMinOrderTime(Math.min(order.getLast_update_time(), reportData.getMinOrderTime()));
                reportData.setMaxOrderTime(Math.max(order.getLast_update_time(), reportData.getMaxOrderTime()));
            }
        }

        List<HolderResult> rows = new ArrayList<>();
        HolderResult totalHolder = new HolderResult(R.string("tab_reports_table_total_total"), null, 0, false);
        // The root holds the sum of every discount added, so it is the grand total.
        totalHolder.sum = root.data.getSum();
        rows.add(totalHolder);
        // With no menu positions every entry ties, so rows sort by name alone, ignoring case, and
        // product rows are all kept.
        SalesDetailedHolderResultsBuilder.addRows(root, Collections.<String>emptyList(),
                new HashMap<List<String>, Integer>(), false, rows);

        reportData.setHolderResults(rows);
        return reportData;
    }
}
