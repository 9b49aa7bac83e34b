/*
 * Prepares the percentage sales report. init names the report, filters the source orders, and
 * builds category-only ReportData from them. It then wraps that data in a PercSalesReportBuilder.
 * getReportBuilder returns that builder, which stays null until init has run.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.api.reports.salesdetailed.SalesDetailedHolderResultsBuilder;
import com.zaldevik.fx.app.utils.CommonPredicates;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.ResourceBundle;

/**
 * Builds percentage sales report data to appropriate formats for file reports, for print reports and for UI reports
 */
public class SalesSummaryRunnable extends ReportRunnable
{

    ReportData reportData;
    PercSalesReportBuilder percSalesReportBuilder;

    public SalesSummaryRunnable(ReportSource reportSource, ResourceBundle resources)
    {
        super(reportSource, resources);
    }

    @Override
    public void init()
    {
        setReportTypeName(resources.getString("tab_reports_sales_sum"));

        // Orders whose bill status is LIVE, UNDO or RESOLVED_VOID are dropped; Collections2.filter
        // gives a live filtered view rather than a copy. setCategoriesOnly(true) asks the builder
        // for category rows only.
        reportData = new SalesDetailedHolderResultsBuilder(reportSource.getDataService())
                .setOrders(Collections2.filter(reportSource.getFilteredOrders(false),
                        Predicates.not(CommonPredicates.anyOf(
                                CommonPredicates.orderBillStatus(BillStatus.LIVE),
                                CommonPredicates.orderBillStatus(BillStatus.UNDO),
                                CommonPredicates.orderBillStatus(BillStatus.RESOLVED_VOID)
                        ))
                ))
                .setCategoriesOnly(true)
                .build();

        // The header is built from the same reportData and type name, under the REPORT_PERCSALES
        // type that is also passed to the builder.
        percSalesReportBuilder = new PercSalesReportBuilder(reportData, getHeader(reportData, getReportTypeName(), BaseReportHolder.ReportTypes.REPORT_PERCSALES), BaseReportHolder.ReportTypes.REPORT_PERCSALES);
    }

    @Override
    public ReportBuilder getReportBuilder()
    {
        return percSalesReportBuilder;
    }
}
