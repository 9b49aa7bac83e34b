/*
 * Template for tabular reports printed from a BaseReportHolder. getJasperReportBuilder is final
 * and fixes the assembly: the subclass creates an empty data source with its fields, each report
 * row passes through convertRowValues before being added, and the title block, columns and
 * optional headers, footers, groups and column-header subtotals come from overridable hooks.
 * Because the data source is filled first in that chain, state a subclass gathers while converting
 * rows is already in place when the later hooks run.
 */
package com.zaldevik.fx.app.api.printing.builders;

import com.zaldevik.bl.beans.PrintJob;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;
import net.sf.dynamicreports.report.builder.group.GroupBuilder;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.builder.subtotal.SubtotalBuilder;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;
import net.sf.dynamicreports.report.datasource.DRDataSource;
import net.sf.jasperreports.engine.JRDataSource;

abstract class ReportJasperPrintBuilder extends BaseJasperPrintBuilder {
    protected final BaseReportHolder report;

    public ReportJasperPrintBuilder(final BaseReportHolder report) {
        this.report = report;
    }

    public ReportJasperPrintBuilder(final DatabaseAdapter databaseAdapter, final BaseReportHolder report) {
        super(databaseAdapter);
        this.report = report;
    }

    protected static final StyleBuilder COLUMN_TITLE_STYLE = newStyle().bold().setHorizontalAlignment(HorizontalAlignment.CENTER);
    protected static final StyleBuilder RIGHT_TITLE_STYLE = newStyle().bold().setHorizontalAlignment(HorizontalAlignment.RIGHT);

    protected static final String DIVIDER = R.string("tab_reports_table_divider");

    /**
     * Declares the field names; the values from convertRowValues must line up with them in order.
     */
    protected abstract DRDataSource createDataSource();

    protected abstract ColumnBuilder[] getColumns();

    /**
     * These four hooks default to empty arrays, so a subclass overrides only the parts it needs.
     */
    protected ComponentBuilder[] getDetailHeaders() {
        return new ComponentBuilder[0];
    }

    protected ComponentBuilder[] getDetailFooters() {
        return new ComponentBuilder[0];
    }

    protected GroupBuilder[] getGroups() {
        return new GroupBuilder[0];
    }

    protected SubtotalBuilder[] getSubtotalAtColumnHeader() {
        return new SubtotalBuilder[0];
    }

    /**
     * The default copies the row values unchanged and in order; a subclass may return null to keep
     * a row out of the data source.
     */
    protected List<Object> convertRowValues(final BaseReportHolder.ReportTypes reportTypes, final BaseReportHolder.BaseReportToPrintRow row) {
        Utils.requireNonNull(reportTypes, row.getRowValues());
        final List<Object> result = new ArrayList<>();
        result.addAll(row.getRowValues());
        return result;
    }

    /**
     * Wrapped in DevExceptionHandler.safeRun because next declares a checked exception that the
     * Runnable-style callback has to handle.
     */
    private void addFakeLineIfDataSourceIsEmpty(final DRDataSource dataSource) {
        DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
            @Override
            public void run() throws Exception {
                // Rewinds to check for at least one row; when there is none, a single row holding
                // an empty string is added.
                dataSource.moveFirst();
                if (!dataSource.next()) {
                    dataSource.add("");
                }
                // Rewinds again so the report starts reading from the first row instead of where
                // the emptiness check left the cursor.
                dataSource.moveFirst();
            }
        });
    }

    /**
     * Rows are added in report order, and the empty-data check runs only after all rows are in.
     */
    private JRDataSource fillDataSource(final DRDataSource dataSource) {
        for (BaseReportHolder.BaseReportToPrintRow row : report.getRows()) {
            final List<String> rowValues = row.getRowValues();
            Utils.requireNonNull(rowValues);
            final List<Object> convertedRowValues = convertRowValues(report.getReportType(), row);
            if (convertedRowValues != null) {
                dataSource.add(convertedRowValues.toArray(new Object[convertedRowValues.size()]));
            }
        }
        addFakeLineIfDataSourceIsEmpty(dataSource);
        return dataSource;
    }

    private ComponentBuilder[] getReportInfo() {
        return new ComponentBuilder[]{
                newBoldTextField(report.getHeader()),
                newBoldTextField(report.getReportName()),
                newBoldTextField(report.getReportCurrency()),
                newBoldTextField(R.string("tab_reports_header_printed") + " " + getDateTimeString()),
                newBoldTextField(report.getDateRange()),
                newBoldTextField(report.getBillFirst()),
                newBoldTextField(report.getBillLast()),
                DynamicReports.cmp.line().setPen(DEFAULT_PEN)
        };
    }

    /**
     * The title lists header, report name, currency, print time, date range and first and last
     * bill, then a rule; the report name combines the report print type with the print time.
     */
    @Override
    protected final JasperReportBuilder getJasperReportBuilder() {
        return getBaseJasperReportBuilder()
                .setDataSource(fillDataSource(createDataSource()))
                .addTitle(getReportInfo())
                .addColumn(getColumns())
                .addDetailHeader(getDetailHeaders())
                .addDetailFooter(getDetailFooters())
                .addGroup(getGroups())
                .addSubtotalAtColumnHeader(getSubtotalAtColumnHeader())
                .setReportName(PrintJob.Type.REPORT.toString() + "_" + getDateTimeString());
    }
}
