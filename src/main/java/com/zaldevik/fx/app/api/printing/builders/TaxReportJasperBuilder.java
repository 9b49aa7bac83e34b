/*
 * Lays out a two-column tax report. The first column is titled with the configured tax string and
 * the second is a right-aligned, fixed-width sum column. Both are fed from a two-field data
 * source.
 */
package com.zaldevik.fx.app.api.printing.builders;

import static net.sf.dynamicreports.report.builder.DynamicReports.type;

import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.settings.SettingsStorage;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;
import net.sf.dynamicreports.report.datasource.DRDataSource;

public class TaxReportJasperBuilder extends ReportJasperPrintBuilder {

    private static final String TAX_FIELD_NAME = "tax";
    private static final String SUMM_FIELD_NAME = "summ";

    /**
     * The title is read from SettingsStorage once, when the builder is constructed.
     */
    protected final ColumnBuilder taxColumn = newColumn(SettingsStorage.getInstance().getTaxString(),
            TAX_FIELD_NAME, type.stringType()).setTitleStyle(COLUMN_TITLE_STYLE);

    protected final ColumnBuilder summColumn = newColumn("Summ", SUMM_FIELD_NAME, type.stringType())
            .setTitleStyle(RIGHT_TITLE_STYLE).setFixedWidth(60).setHorizontalAlignment(HorizontalAlignment.RIGHT);

    /**
     * Create new instance of TaxReportJasperBuilder
     *
     * @param report BaseReportHolder object to be printed
     */
    public TaxReportJasperBuilder(BaseReportHolder report) {
        super(report);
    }

    /**
     * Ignores the given report and returns the base builder unchanged.
     */
    protected JasperReportBuilder getJasperReportBuilder(BaseReportHolder data) {
        return getBaseJasperReportBuilder();
    }

    @Override
    protected DRDataSource createDataSource() {
        // These field names must match the names given to taxColumn and summColumn.
        return new DRDataSource(TAX_FIELD_NAME, SUMM_FIELD_NAME);
    }

    @Override
    protected ColumnBuilder[] getColumns() {
        return new ColumnBuilder[]{taxColumn, summColumn};
    }
}
