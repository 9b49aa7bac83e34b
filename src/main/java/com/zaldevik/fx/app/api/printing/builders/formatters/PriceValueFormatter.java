/*
 * Formats Double column values as prices for DynamicReports by passing HALF_UP rounding to
 * FormatterUtils.formatPrice, with a single instance returned by getInstance.
 */
package com.zaldevik.fx.app.api.printing.builders.formatters;

import com.zaldevik.bl.FormatterUtils;

import java.math.RoundingMode;

import net.sf.dynamicreports.report.base.expression.AbstractValueFormatter;
import net.sf.dynamicreports.report.definition.ReportParameters;

/**
 * Format price value, rounding half up.
 */
public class PriceValueFormatter extends AbstractValueFormatter<String, Double> {
    private static final PriceValueFormatter instance = new PriceValueFormatter();

    public static PriceValueFormatter getInstance() {
        return instance;
    }

    private PriceValueFormatter() { }

    @Override
    public String format(Double cost, ReportParameters reportParameters) {
        // Unboxing with doubleValue throws NullPointerException when the cell value is null.
        return FormatterUtils.formatPrice(cost.doubleValue(), RoundingMode.HALF_UP);
    }
}
