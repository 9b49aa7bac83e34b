/*
 * Builders set page orientation, size, margin and font through chained setters that return the
 * builder, then build yields a JasperPrint that may be absent. DatabaseAdapter supplies the table
 * names, waiter names, restaurant name and header and footer lines the builders print.
 */
package com.zaldevik.fx.app.api.printing.builders;

import com.google.common.base.Optional;

import java.util.List;

import net.sf.dynamicreports.report.constant.PageOrientation;
import net.sf.jasperreports.engine.JasperPrint;

public interface JasperPrintBuilder {

    interface DatabaseAdapter {
        String getTableName(int tableNumber);
        Optional<String> getWaiterName(long waiterId);
        String getRestaurantName();
        List<String> getHeaderPrintInfo();
        List<String> getFooterPrintInfo();
    }

    JasperPrintBuilder setOrientation(PageOrientation orientation);
    JasperPrintBuilder setSize(int width, int height);
    JasperPrintBuilder setMargin(int margin);
    JasperPrintBuilder setFontSize(int fontSize);
    JasperPrintBuilder setFontName(String fontName);
    Optional<JasperPrint> build();
}
