/*
 * Builds a fixed sample print. The title is a centered header over a line, the body has a quantity
 * and a name column, and the summary is a line over a centered footer. Three hard-coded rows fill
 * it.
 */
package com.zaldevik.fx.app.api.printing.builders;

import static net.sf.dynamicreports.report.builder.DynamicReports.cmp;
import static net.sf.dynamicreports.report.builder.DynamicReports.type;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;
import net.sf.dynamicreports.report.datasource.DRDataSource;
import net.sf.jasperreports.engine.JRDataSource;

/**
 * Test class to provide testing of printing
 */
public class TestJasperPrintBuilder extends BaseJasperPrintBuilder {
    private static final String QUANTITY_FIELD_NAME = "quantity";
    private static final String NAME_FIELD_NAME = "name";

    @Override
    protected JasperReportBuilder getJasperReportBuilder() {
        // The columns get null titles, and setShowColumnTitle(false) keeps any title row from
        // being printed.
        return getBaseJasperReportBuilder().addTitle(newTextField("Print Header").setHorizontalAlignment(HorizontalAlignment.CENTER),
                        cmp.line().setPen(DEFAULT_PEN)).
                addColumn(newColumn(null, QUANTITY_FIELD_NAME, type.integerType()).setFixedWidth(30),
                        newColumnPad(null, NAME_FIELD_NAME, type.stringType())).
                addSummary(cmp.line().setPen(DEFAULT_PEN)).
                addSummary(newTextField("Print Footer").setHorizontalAlignment(HorizontalAlignment.CENTER)).
                setShowColumnTitle(false).
                setDataSource(createDataSource());
    }

    /**
     * Field order must match the add calls: quantity first, then name.
     */
    private JRDataSource createDataSource() {
        DRDataSource result = new DRDataSource(QUANTITY_FIELD_NAME, NAME_FIELD_NAME);
        // Gives rows with quantity 1 and names test1, test2 and test3, since "test" + 1 is string
        // concatenation.
        result.add(1, "test" + 1);
        result.add(1, "test" + 2);
        result.add(1, "test" + 3);
        return result;
    }
}
