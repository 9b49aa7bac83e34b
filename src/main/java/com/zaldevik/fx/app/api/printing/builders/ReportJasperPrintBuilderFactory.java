/*
 * Chooses the report builder class from the holder's report type. Each branch uses the
 * single-argument constructor, so no database adapter is passed.
 */
package com.zaldevik.fx.app.api.printing.builders;

import com.zaldevik.fx.app.api.printing.BaseReportHolder;

class ReportJasperPrintBuilderFactory {
    private static JasperPrintBuilder createTax(final BaseReportHolder data) {
        return new TaxReportJasperBuilder(data);
    }

    private static JasperPrintBuilder createSales(final BaseReportHolder data) {
        return new SalesReportJasperPrintBuilder(data);
    }

    private static JasperPrintBuilder createPercentSales(final BaseReportHolder data) {
        return new PercentSalesReportJasperPrintBuilder(data);
    }

    private static JasperPrintBuilder createHours(final BaseReportHolder data) {
        return new HoursReportJasperPrintBuilder(data);
    }

    private static JasperPrintBuilder createGrossProfit(final BaseReportHolder data) {
        return new GrossProfitReportJasperPrintBuilder(data);
    }

    public static JasperPrintBuilder create(final BaseReportHolder data) {
        switch (data.getReportType()) {
            case REPORT_SALES:
                return createSales(data);
            // Non-paying reports share the plain sales layout.
            case REPORT_NONPAY:
                return createSales(data);
            case REPORT_PERCSALES:
                return createPercentSales(data);
            case REPORT_HOURS:
                return createHours(data);
            case REPORT_GROSSPROFIT:
                return createGrossProfit(data);
            case REPORT_TAX:
                return createTax(data);
            // Any type not listed here throws IllegalStateException naming the type, rather than
            // falling back to a default builder.
            default:
                throw new IllegalStateException(String.format("could not recognize report type %s", data.getReportType().name()));
        }
    }
}
