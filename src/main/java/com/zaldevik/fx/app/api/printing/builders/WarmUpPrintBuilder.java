/*
 * Builds the base report with a title made from an empty component array, so nothing is added
 * beyond the base layout.
 */
package com.zaldevik.fx.app.api.printing.builders;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;

/**
 * Builds a report with an empty title
 */
public class WarmUpPrintBuilder extends BaseJasperPrintBuilder {

    @Override
    protected JasperReportBuilder getJasperReportBuilder() {
        return getBaseJasperReportBuilder().addTitle(emptyLine());
    }

    /**
     * A zero-length array, so addTitle receives no components.
     */
    private ComponentBuilder[] emptyLine() {
        return new ComponentBuilder[]{
        };
    }
}
