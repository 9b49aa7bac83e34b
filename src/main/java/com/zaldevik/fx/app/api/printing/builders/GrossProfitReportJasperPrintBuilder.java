/*
 * Lays out the gross profit report as a table of six text columns. createDataSource declares the
 * row field names and getColumns binds one column to each name, so both lists must use the same
 * keys. Every column is typed as a string, so figures must reach the data source already
 * formatted.
 */
package com.zaldevik.fx.app.api.printing.builders;

import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.resources.R;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.column.TextColumnBuilder;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;
import net.sf.dynamicreports.report.datasource.DRDataSource;

/**
 * Supplies only the data source and the columns; everything else about the report comes from
 * ReportJasperPrintBuilder.
 */
class GrossProfitReportJasperPrintBuilder extends ReportJasperPrintBuilder {

    /**
     * These keys join row values to columns; a column bound to a key missing from createDataSource
     * has no field to read.
     */
    private static final String DATE_FIELD_NAME = "date";
    private static final String GROSS_INCOME_FIELD_NAME = "gross-income";
    private static final String NET_INCOME_FIELD_NAME = "net-income";
    private static final String EMPLOYEE_COST_FIELD_NAME = "employee-cost";
    private static final String GROSS_PROFIT_FIELD_NAME = "gross-profit";
    private static final String EMPLOYEE_COST_RATIO_FIELD_NAME = "employee-cost-ratio-profit";

    public GrossProfitReportJasperPrintBuilder(BaseReportHolder report) {
        super(report);
    }

    /**
     * Adapter variant of the constructor, passing both arguments straight to the parent.
     */
    public GrossProfitReportJasperPrintBuilder(DatabaseAdapter databaseAdapter, BaseReportHolder report) {
        super(databaseAdapter, report);
    }

    @Override
    protected DRDataSource createDataSource() {
        // DRDataSource matches each added row's values to these names by position, so rows must
        // supply date, gross income, net income, employee cost, gross profit and cost ratio in
        // this order.
        return new DRDataSource(DATE_FIELD_NAME, GROSS_INCOME_FIELD_NAME, NET_INCOME_FIELD_NAME, EMPLOYEE_COST_FIELD_NAME
                , GROSS_PROFIT_FIELD_NAME, EMPLOYEE_COST_RATIO_FIELD_NAME);
    }

    @Override
    protected ColumnBuilder[] getColumns() {
        // The date column keeps the default alignment and the other five are centred; the cast to
        // TextColumnBuilder is what lets setHorizontalAlignment be called after setTitleStyle.
        return new ColumnBuilder[]{
                newColumn(R.string("tab_reports_table_date"), DATE_FIELD_NAME, DynamicReports.type.stringType()).setTitleStyle(COLUMN_TITLE_STYLE),

                ((TextColumnBuilder) newColumn(R.string("tab_reports_table_gross_income"), GROSS_INCOME_FIELD_NAME, DynamicReports.type.stringType()).setTitleStyle(COLUMN_TITLE_STYLE))
                        .setHorizontalAlignment(HorizontalAlignment.CENTER),

                ((TextColumnBuilder) newColumn(R.string("tab_reports_table_net_income"), NET_INCOME_FIELD_NAME, DynamicReports.type.stringType()).setTitleStyle(COLUMN_TITLE_STYLE))
                        .setHorizontalAlignment(HorizontalAlignment.CENTER),

                ((TextColumnBuilder) newColumn(R.string("tab_reports_table_employee_cost"), EMPLOYEE_COST_FIELD_NAME, DynamicReports.type.stringType()).setTitleStyle(COLUMN_TITLE_STYLE))
                        .setHorizontalAlignment(HorizontalAlignment.CENTER),

                ((TextColumnBuilder) newColumn(R.string("tab_reports_table_gross_profit"), GROSS_PROFIT_FIELD_NAME, DynamicReports.type.stringType()).setTitleStyle(COLUMN_TITLE_STYLE))
                        .setHorizontalAlignment(HorizontalAlignment.CENTER),

                ((TextColumnBuilder) newColumn(R.string("tab_reports_table_cost_ratio"), EMPLOYEE_COST_RATIO_FIELD_NAME, DynamicReports.type.stringType()).setTitleStyle(COLUMN_TITLE_STYLE))
                        .setHorizontalAlignment(HorizontalAlignment.CENTER),

        };
    }
}
