/*
 * Builds the detailed percent-of-sales report. init takes the source's filtered orders and drops
 * those with status LIVE, UNDO or RESOLVED_VOID. It turns the rest into ReportData with
 * SalesDetailedHolderResultsBuilder, then wraps that with a REPORT_PERCSALES header in a
 * PercSalesReportBuilder. getReportBuilder returns null until init has completed.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.api.reports.salesdetailed.SalesDetailedHolderResultsBuilder;
import com.zaldevik.fx.app.utils.CommonPredicates;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.ResourceBundle;

public class SalesDetailedPercentRunnable extends ReportRunnable
{
    Collection<Order> orders;
    ReportData reportData;
    PercSalesReportBuilder percSalesReportBuilder;

    public SalesDetailedPercentRunnable(ReportSource reportSource, ResourceBundle resources) {
        super(reportSource, resources);
    }

    public void init()
    {
        setReportTypeName(resources.getString("tab_reports_sales_det_perc"));
        // Guava's Collections2.filter gives a live filtered view over the source collection, so
        // the status predicate is applied each time the view is iterated.
        orders = Collections2.filter(reportSource.getFilteredOrders(false),
                Predicates.not(CommonPredicates.anyOf(CommonPredicates.orderBillStatus(BillStatus.LIVE),
                                                      CommonPredicates.orderBillStatus(BillStatus.UNDO),
                                                      CommonPredicates.orderBillStatus(BillStatus.RESOLVED_VOID)))
        );
        reportData = new SalesDetailedHolderResultsBuilder(reportSource.getDataService()).setOrders(orders).build();
        percSalesReportBuilder = new PercSalesReportBuilder(reportData, getHeader(reportData, getReportTypeName(), BaseReportHolder.ReportTypes.REPORT_PERCSALES),
                                                            BaseReportHolder.ReportTypes.REPORT_PERCSALES);
    }

    public ReportBuilder getReportBuilder(){
        return percSalesReportBuilder;
    }
}
