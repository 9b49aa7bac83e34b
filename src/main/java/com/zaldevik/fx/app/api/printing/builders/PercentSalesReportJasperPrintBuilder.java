/*
 * Sales report variant that adds a right-aligned percent column after name, number and sum. Its
 * data source declares seven fields, and convertRowValues fills them from each report row,
 * appending the current group, the folder flag and the padding level. Subtotal rows never reach
 * the data source: their first four values become header subtotals for the four columns instead.
 */
package com.zaldevik.fx.app.api.printing.builders;

import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.column.TextColumnBuilder;
import net.sf.dynamicreports.report.builder.subtotal.SubtotalBuilder;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;
import net.sf.dynamicreports.report.datasource.DRDataSource;

class PercentSalesReportJasperPrintBuilder extends SalesReportJasperPrintBuilder {
    private static final String PERCENT_FIELD_NAME = "percent";

    public PercentSalesReportJasperPrintBuilder(final BaseReportHolder report) {
        super(report);
    }

    public PercentSalesReportJasperPrintBuilder(final DatabaseAdapter databaseAdapter, final BaseReportHolder report) {
        super(databaseAdapter, report);
    }

    /**
     * Field order must match the values built in convertRowValues: the four report values first,
     * then group, folder flag and padding level.
     */
    @Override
    protected DRDataSource createDataSource() {
        return new DRDataSource(
                "name",
                "number",
                "sum",
                PERCENT_FIELD_NAME,
                "group-by",
                "is_folder",
                "level");
    }

    /**
     * Built once per builder instance, so the same column object is listed in getColumns and used
     * as the target of the percent subtotal.
     */
    private final ColumnBuilder percentColumn = ((TextColumnBuilder) ((TextColumnBuilder) ((TextColumnBuilder)
            newColumn(R.string("tab_reports_table_perc"), PERCENT_FIELD_NAME, DynamicReports.type.stringType())
                    .setStyle(STYLE_ITEM))
            .setFixedWidth(42))
            .setTitleStyle(COLUMN_TITLE_STYLE))
            .setHorizontalAlignment(HorizontalAlignment.RIGHT);

    @Override
    protected ColumnBuilder[] getColumns() {
        return new ColumnBuilder[]{
                nameColumn,
                numberColumn,
                sumColumn,
                percentColumn
        };
    }

    /**
     * Returns null for subtotal rows so fillDataSource skips them; other rows map onto the seven
     * declared fields.
     */
    @Override
    protected List<Object> convertRowValues(final BaseReportHolder.ReportTypes reportType, final BaseReportHolder.BaseReportToPrintRow row) {
        final List<String> rowValues = row.getRowValues();
        final List<Object> result = new ArrayList<>();
        Utils.requireNonNull(reportType, rowValues);
        // Reads indices 0 to 3, so a subtotal row needs at least four values, one per column.
        if (isSubtotalRow(reportType, rowValues)) {
            final SubtotalBuilder nameSubtotal = DynamicReports.sbt.text(rowValues.get(0), nameColumn);
            nameSubtotal.setStyle(STYLE_BOLD);
            subtotalAtColumnHeader.add(nameSubtotal);

            final SubtotalBuilder numberSubtotal = DynamicReports.sbt.text(rowValues.get(1), numberColumn);
            numberSubtotal.setStyle(COLUMN_TITLE_STYLE);
            subtotalAtColumnHeader.add(numberSubtotal);

            final SubtotalBuilder sumSubtotal = DynamicReports.sbt.text(rowValues.get(2), sumColumn);
            sumSubtotal.setStyle(RIGHT_TITLE_STYLE);
            subtotalAtColumnHeader.add(sumSubtotal);

            final SubtotalBuilder percentSubtotal = DynamicReports.sbt.text(rowValues.get(3), percentColumn);
            percentSubtotal.setStyle(COLUMN_TITLE_STYLE);
            subtotalAtColumnHeader.add(percentSubtotal);

            return null;
        }


        // Appends to the row's own value list, so the current group becomes part of that row's
        // values.
        rowValues.add(currentGroup);
        result.addAll(rowValues);
        result.add(row.isFolder());
        result.add(Integer.valueOf(row.getFirstColumnPadding()));

        return result;
    }
}
