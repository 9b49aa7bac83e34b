package com.zaldevik.fx.app.api.reports.paymentmethods;

import com.zaldevik.bl.beans.Order;
import com.zaldevik.fx.app.api.reports.HolderResult;
import com.zaldevik.fx.app.api.reports.ReportData;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row per payment method with the number of bills paid (wholly or partly) with it and the
 * amount in cents, then a grand-total row. Every given method gets a row, in the given order, even
 * without payments; methods found only in the orders, e.g. deleted ones, follow. Bills without a
 * payment method are counted in the bill count but in no row.
 */
public class PaymentMethodsHolderResultsBuilder {
    private Collection<Order> orders;
    private Collection<String> paymentMethods;

    public PaymentMethodsHolderResultsBuilder setOrders(Collection<Order> orders) {
        this.orders = orders;
        return this;
    }

    public PaymentMethodsHolderResultsBuilder setPaymentMethods(Collection<String> paymentMethods) {
        this.paymentMethods = paymentMethods;
        return this;
    }

    public ReportData build() {
        Utils.requireNonNull(orders, paymentMethods);

        ReportData reportData = new ReportData();
        // Start at the extremes so the first order sets both; with no orders they stay MAX_VALUE
        // and MIN_VALUE.
        reportData.setMinOrderTime(Long.MAX_VALUE);
        reportData.setMaxOrderTime(Long.MIN_VALUE);

        Map<String, HolderResult> methodHolders = new LinkedHashMap<>();
        for (String paymentMethod : paymentMethods) {
            methodHolders.put(paymentMethod, new HolderResult(paymentMethod, null, 0, true));
        }
        HolderResult totalHolder = new HolderResult(R.string("tab_reports_table_total_total"), null, 0, false);

        for (Order order : orders) {
            // Every order is counted, including those without any payment method.
            reportData.setOrdersCount(reportData.getOrdersCount() + 1);
            reportData.setMinOrderTime(Math.min(order.getLast_update_time(), reportData.getMinOrderTime()));
            reportData.setMaxOrderTime(Math.max(order.getLast_update_time(), reportData.getMaxOrderTime()));

            Map<String, Long> payments = order.getPaymentMethod();
            if (Utils.isNullOrEmpty(payments)) {
                continue;
            }
            for (Map.Entry<String, Long> payment : payments.entrySet()) {
                long amount = payment.getValue();
                // A single method that asks for change stores the cash handed over, so the bill
                // counts at most its total; split amounts are stored exactly.
                if (payments.size() == 1) {
                    // Example: 2000 handed over for a 1250 bill counts 1250, while 1000 on that
                    // bill stays 1000.
                    amount = Math.min(amount, order.getTotalSendedTicketsInt(SettingsStorage.getInstance()));
                }
                HolderResult holder = methodHolders.get(payment.getKey());
                if (holder == null) {
                    holder = new HolderResult(payment.getKey(), null, 0, true);
                    methodHolders.put(payment.getKey(), holder);
                }
                // A bill split over two methods counts in both rows, so row counts can add up to
                // more than the bill count.
                holder.itemsNumber++;
                holder.sum += amount;
                // The total row gets only the sum; its item count stays 0.
                totalHolder.sum += amount;
            }
        }

        // Given methods keep their given order, and a duplicate keeps its first place; methods
        // found in orders follow in first-seen order.
        ArrayList<HolderResult> rows = new ArrayList<>(methodHolders.values());
        rows.add(totalHolder);
        reportData.setHolderResults(rows);
        return reportData;
    }
}
