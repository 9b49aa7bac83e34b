/*
 * Prepares the discount report. init collects the orders, builds discount results from them and
 * wraps those in a SalesReportBuilder, which getReportBuilder hands out. init must run first;
 * until then getReportBuilder returns null.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.api.reports.salesdetailed.DiscountResultsBuilder;
import com.zaldevik.fx.app.utils.CommonPredicates;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.ResourceBundle;

public class DiscountRunnable extends ReportRunnable {

    Collection<Order> orders;
    SalesReportBuilder salesReportBuilder;
    ReportData reportData;

    public DiscountRunnable(ReportSource reportSource, ResourceBundle resources) {
        super(reportSource, resources);
    }

    @Override
    public void init() {
        // Set before getHeader below, because getHeader is passed getReportTypeName.
        setReportTypeName(resources.getString("tab_reports_discount"));
        // Undo bills are requested, but the extra filter keeps only RESOLVED_PAID orders; the
        // result is a lazy Guava view over the source's collection.
        orders = Collections2.filter(reportSource.getFilteredOrders(true),
                CommonPredicates.orderBillStatus(BillStatus.RESOLVED_PAID));
        DiscountResultsBuilder discountResultsBuilder = new DiscountResultsBuilder();
        discountResultsBuilder.setOrders(orders);
        reportData = discountResultsBuilder.build();
        salesReportBuilder = new SalesReportBuilder(reportData, getHeader(reportData, getReportTypeName(), BaseReportHolder.ReportTypes.REPORT_SALES), BaseReportHolder.ReportTypes.REPORT_SALES);
    }

    @Override
    public ReportBuilder getReportBuilder() {
        return salesReportBuilder;
    }
}
