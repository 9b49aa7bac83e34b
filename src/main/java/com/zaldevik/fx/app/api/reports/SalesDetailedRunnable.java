/*
 * Builds the detailed sales report with the same order filtering and row building as the percent
 * variant, but uses a REPORT_SALES header and a SalesReportBuilder.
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

public class SalesDetailedRunnable extends ReportRunnable
{
    private SalesReportBuilder salesReportBuilder;

    public SalesDetailedRunnable(ReportSource reportSource, ResourceBundle resources) {
        super(reportSource, resources);
    }

    public void init()
    {
        setReportTypeName(resources.getString("tab_reports_sales_det"));
        Collection<Order> orders = Collections2.filter(reportSource.getFilteredOrders(false),
                Predicates.not(CommonPredicates.anyOf(CommonPredicates.orderBillStatus(BillStatus.LIVE),
                                                      CommonPredicates.orderBillStatus(BillStatus.UNDO),
                                                      CommonPredicates.orderBillStatus(BillStatus.RESOLVED_VOID)))
        );
        ReportData reportData = new SalesDetailedHolderResultsBuilder(reportSource.getDataService()).setOrders(orders).build();
        // The header is built first; if getHeader throws TemporaryRethrow, salesReportBuilder
        // keeps its earlier value (null on a first run) and run never reaches the callback.
        salesReportBuilder = new SalesReportBuilder(reportData, getHeader(reportData, getReportTypeName(), BaseReportHolder.ReportTypes.REPORT_SALES),
                                BaseReportHolder.ReportTypes.REPORT_SALES);
    }

    public ReportBuilder getReportBuilder(){
        return salesReportBuilder;
    }
}
