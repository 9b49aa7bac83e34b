/*
 * Builds the printed bill for one order as a DynamicReports/Jasper report. getJasperReportBuilder
 * stacks title parts (logo, restaurant info, bill info), one detail row per item line, and summary
 * parts (remarks, running total, VAT subreport, paid and tax info, grand total, footer). Each part
 * comes from its own protected method, and the order fixes the printed layout. The VAT table is a
 * separate subreport with its own data source built from the order's VAT-by-percent map. The logo
 * is loaded through the data service and the file cache and kept in static fields that all
 * instances share.
 */
package com.zaldevik.fx.app.api.printing.builders;

import static net.sf.dynamicreports.report.builder.DynamicReports.cmp;
import static net.sf.dynamicreports.report.builder.DynamicReports.margin;
import static net.sf.dynamicreports.report.builder.DynamicReports.type;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.PrintJob;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.util.References;
import com.zaldevik.fx.app.api.MenuUtils;
import com.zaldevik.fx.app.api.printing.builders.formatters.PercentValueFormatter;
import com.zaldevik.fx.app.api.printing.builders.formatters.PriceValueFormatter;
import com.zaldevik.fx.app.api.services.CouchFileService;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.FileCache;
import com.zaldevik.fx.app.utils.Utils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.embed.swing.SwingFXUtils;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.column.TextColumnBuilder;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;
import net.sf.dynamicreports.report.builder.component.TextFieldBuilder;
import net.sf.dynamicreports.report.builder.group.GroupBuilder;
import net.sf.dynamicreports.report.builder.group.GroupBuilders;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;
import net.sf.dynamicreports.report.datasource.DRDataSource;
import net.sf.jasperreports.engine.JRDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Several protected get… methods return empty arrays here. A subclass can override them to fill
 * that slot without changing the report layout.
 */
class BillJasperPrintBuilder extends BaseJasperPrintBuilder {

    private static final Logger log = LoggerFactory.getLogger(BillJasperPrintBuilder.class);
    
    /**
     * Row field names shared by createDataSource and the column and group definitions; a mismatch
     * would leave a column empty or fail at fill time.
     */
    protected static final String SEAT_FIELD_NAME = "seat";
    protected static final String QUANTITY_FIELD_NAME = "quantity";
    protected static final String NAME_FIELD_NAME = "name";
    protected static final String PRICE_FIELD_NAME = "price";
    
    /**
     * Field name for VAT percent (like 19 or 7). 
     */
    private static final String BTW_PERCENT_FIELD_NAME = "btwPercent";
    private static final String TOTAL_FIELD_NAME = "total";
    /**
     * Field name for EX VAT(БТВ - belasting toegevoegde waarde) amount of money. 
     */
    private static final String EX_BTW_FIELD_NAME = "exBtw";
    /**
     * Field name for VAT(БТВ) amount of money. 
     */
    private static final String BTW_FIELD_NAME = "btw";
    
    /**
     * Vertical gap above and below the VAT table.
     */
    private static final int VAT_GAP = 5;
    
    /**
     * Read by the subclass in this package to build its own sections.
     */
    protected final Order order;

    /**
     * Cached logotype, shared by all instances of this class.
     */
    private static Image cachedImage = null;
    /**
     * Icon name of the image held in cachedImage; a cache hit needs both to be set and this to
     * equal the current icon.
     */
    private static String cachedLogoName = null;

    private final DataService dataService;

    public BillJasperPrintBuilder(Order order, final DataService dataService) {
        this.order = order;
        this.dataService = dataService;
    }

    public BillJasperPrintBuilder(JasperPrintBuilder.DatabaseAdapter databaseAdapter, Order order, final DataService dataService) {
        super(databaseAdapter);
        this.order = order;
        this.dataService = dataService;
    }

    protected ComponentBuilder[] getRestaurantInfo() {
        return new ComponentBuilder[] {};
    }

    /**
     * Always has the date/time and table number; table name and waiter lines are added only when
     * present.
     */
    protected ComponentBuilder[] getBillInfo() {
        final List<ComponentBuilder> componentBuilders = new ArrayList<>();

        componentBuilders.addAll(Arrays.asList(new TextFieldBuilder[] { newTextField(getDateTimeString()),
                newTextField(R.string("printing_order_table_number") + " " + order.getTable()) }));

        // A null table name is treated as empty, so it prints no line rather than the text "null".
        if (!References.orIfNull(order.getTableName(), "").isEmpty()) {
            componentBuilders.add(newTextField(R.string("printing_order_table_name") + " " + order.getTableName()));
        }
        // The adapter may return absent, for example when the waiter cannot be resolved, and then
        // no waiter line is printed.
        Optional<String> waiterNameOptional = databaseAdapter.getWaiterName(order.getWaiter_id());
        if (waiterNameOptional.isPresent()) {
            componentBuilders.add(newTextField(R.string("waiter") + ": " + waiterNameOptional.get()));
        }
        return componentBuilders.toArray(new ComponentBuilder[componentBuilders.size()]);
    }

    protected ComponentBuilder[] getRemarks() {
        List<ComponentBuilder> result = new ArrayList<>();

        // A bold title, one text per remark and a closing rule are printed only when there is at
        // least one remark.
        if (!order.getRemarks().isEmpty()) {
            result.add(newTextField(R.string("printing_order_remarks_title")).setStyle(STYLE_BOLD));

            for (String remark : order.getRemarks()) {
                addListMark(remark);
                result.add(cmp.text(remark));
            }
            result.add(cmp.line().setPen(DEFAULT_PEN));
        }
        return result.toArray(new ComponentBuilder[result.size()]);
    }

    /**
     * Totals the order using the current settings and formats it with the second formatTotal flag
     * set to true.
     */
    protected ComponentBuilder[] getBillResult() {
        return new ComponentBuilder[] { newTextField(R.string("printing_order_bill_moment") + " "
                + FormatterUtils.formatTotal(order.getTotal(SettingsStorage.getInstance()), true, SettingsStorage.getInstance())) };
    }

    /**
     * This function creates (builds) VAT table.
     */
    protected ComponentBuilder[] getVAT() {
        List<ComponentBuilder> result = new ArrayList<>();

        // Local style applied to every VAT column title: centered with a bottom border.
        StyleBuilder COLUMN_TITLE_STYLE = newStyle().setBottomBorder(DEFAULT_PEN).setHorizontalAlignment(HorizontalAlignment.CENTER);
        String taxString = SettingsStorage.getInstance().getTaxString();
        TextColumnBuilder<Double> percentColumn = newColumn(taxString +"%", BTW_PERCENT_FIELD_NAME, type.doubleType())
                .setTitleStyle(COLUMN_TITLE_STYLE)
                .setHorizontalAlignment(HorizontalAlignment.CENTER)
                .setValueFormatter(PercentValueFormatter.getInstance());
        TextColumnBuilder<Double> totalColumn = newColumn(R.string("printing_order_total"), TOTAL_FIELD_NAME, type.doubleType())
                .setTitleStyle(COLUMN_TITLE_STYLE)
                .setHorizontalAlignment(HorizontalAlignment.CENTER)
                .setValueFormatter(PriceValueFormatter.getInstance());
        TextColumnBuilder<Double> exBtwColumn = newColumn(R.string("printing_order_extax_prefix") + taxString, EX_BTW_FIELD_NAME, type.doubleType())
                .setTitleStyle(COLUMN_TITLE_STYLE)
                .setHorizontalAlignment(HorizontalAlignment.CENTER)
                .setValueFormatter(PriceValueFormatter.getInstance());
        TextColumnBuilder<Double>        btwColumn = newColumn(taxString, BTW_FIELD_NAME, type.doubleType())
                .setTitleStyle(COLUMN_TITLE_STYLE)
                .setHorizontalAlignment(HorizontalAlignment.CENTER)
                .setValueFormatter(PriceValueFormatter.getInstance());

        // The subreport has zero margin so it lines up with the parent's width, with VAT_GAP
        // spacing above and below the rows.
        JasperReportBuilder subreport = getBaseJasperReportBuilder()
                .setPageMargin(margin(0))
                .addTitle(
                        cmp.verticalGap(VAT_GAP))
                .addColumn(
                        percentColumn,
                        totalColumn,
                        exBtwColumn,
                        btwColumn)
                .addSummary(
                        cmp.verticalGap(VAT_GAP));

        result.add(cmp.subreport(subreport).setDataSource(createVATSubreportDataSource()));

        return result.toArray(new ComponentBuilder[result.size()]);
    }

    /**
     * This function creates data source for VAT table.
     */
    private JRDataSource createVATSubreportDataSource() {
        // Field names must match the four VAT columns built in getVAT, in the same order as the
        // values passed to add below.
        DRDataSource result = new DRDataSource(BTW_PERCENT_FIELD_NAME, TOTAL_FIELD_NAME, EX_BTW_FIELD_NAME, BTW_FIELD_NAME);

        // One VAT row per distinct percent; each map value is used as the amount excluding tax at
        // that percent.
        for (Map.Entry<Double, Double> entry : order.getVatByPercents(SettingsStorage.getInstance()).entrySet()) {
            Double percent = entry.getKey();
            Double hpExTax = entry.getValue();
            // Example: percent 21, hpExTax 10.0 gives hpTax 2.1, then tax 2.10, exTax 10.00 and
            // total 12.10.
            double hpTax = hpExTax * (percent / 100);
            // Tax rounds half-up to cents, while exTax and total below round half-down. new
            // BigDecimal(double) keeps the exact binary value, so a half-cent tie printed in
            // decimal may not be an exact tie here.
            double tax = new BigDecimal(hpTax).setScale(2, RoundingMode.HALF_UP).doubleValue();
            double exTax = new BigDecimal(hpExTax).setScale(2, RoundingMode.HALF_DOWN).doubleValue();
            // The total is the sum of the two rounded parts, so the printed columns always add up.
            double total = new BigDecimal(exTax + tax).setScale(2, RoundingMode.HALF_DOWN).doubleValue();

            result.add(percent, total, exTax, tax);
        }

        return result;
    }

    protected ComponentBuilder[] getPaidInfo() {
        return new ComponentBuilder[] {

        };
    }

    protected ComponentBuilder[] getTaxInfo() {
        return new ComponentBuilder[] {

        };
    }
    
    /**
     * Prints one centered text line per string the adapter returns, in its iteration order.
     */
    protected ComponentBuilder[] getFooter() {
        Collection<String> footerPrintInfo = databaseAdapter.getFooterPrintInfo();
        Collection<ComponentBuilder> componentBuilders = Lists.newArrayListWithCapacity(footerPrintInfo.size());
        for (String str : footerPrintInfo) {
            componentBuilders.add(cmp.text(str).setHorizontalAlignment(HorizontalAlignment.CENTER));
        }
        return componentBuilders.toArray(new ComponentBuilder[componentBuilders.size()]);
    }

    /**
     * A ServiceException from loading restaurant details is rethrown unchecked. If the icon cannot
     * be fetched, the method returns null and no logo is printed.
     */
    private Image downloadIcon() {
        RestaurantDetails restaurantDetails = null;
        try {
            restaurantDetails = dataService.getRestaurantDetails();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        // A cache hit needs an image to be present and the same icon name as the last load, so a
        // changed logo forces a reload.
        if (cachedImage != null && Objects.equals(cachedLogoName, restaurantDetails.getIcon())) {
            log.debug("Using cached image for logo print!");
            return cachedImage;
        }

        // The name is recorded before loading, so later calls compare against this icon even if
        // the load below fails.
        cachedLogoName = restaurantDetails.getIcon();

        javafx.scene.image.Image fxImage = null;

        // With no icon configured, a logo bundled as a classpath resource is used instead.
        if (restaurantDetails.getIcon() != null) {
            File iconFile;
            try {
                // Resolves the icon through the file cache, using a CouchFileService over the same
                // data service.
                iconFile = Utils.getCouchFileFromFileCache(restaurantDetails.getIcon(), new CouchFileService(dataService),
                        FileCache.getInstance());
            }
            catch(Exception e) {
                log.error(e.getMessage(), e);
                return null;
            }
            
            // A decode failure is only logged. fxImage stays null, so nothing new is cached and
            // null is returned.
            try {
                fxImage = new javafx.scene.image.Image(iconFile.toURI().toString());
            }
            catch(Exception e) {
                log.warn(e.getMessage(), e);
            }
        } else {
            fxImage = new javafx.scene.image.Image(
                    getClass().getResourceAsStream("/com/zaldevik/fx/app/resources/icons/logo_vertidian.png"));
        }
        if (fxImage != null) {
            // Converts to an AWT image, passing a 128x128 ARGB buffer for the pixel data, and
            // stores the result for later instances.
            cachedImage = SwingFXUtils.fromFXImage(fxImage, new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB));
            return cachedImage;
        }
        return null;
    }

    protected ComponentBuilder[] getLogo() {
    	// The icon is loaded, and possibly cached, even when logo printing is off; the setting
    	// only decides whether it is added.
    	Image image = downloadIcon();
        if (image != null && SettingsStorage.getInstance().isPrintLogoOnBill()) {
            return new ComponentBuilder[] { newImageField(image).setHorizontalAlignment(HorizontalAlignment.CENTER) };
        }
        return new ComponentBuilder[] {};
    }

    /**
     * Each item gives a main row, then extra rows with null quantity and price for priced answers,
     * a discount note and custom-item remarks. All rows carry the item's seat so seat grouping
     * keeps them together.
     */
    private JRDataSource createDataSource() {
        DRDataSource result = new DRDataSource(SEAT_FIELD_NAME, QUANTITY_FIELD_NAME, NAME_FIELD_NAME, PRICE_FIELD_NAME);

        // Items are merged from all tickets, using the seating setting. A null item list becomes
        // empty, so the bill prints no rows.
        final List<Item> items = Optional.fromNullable(Order.createAllTicket(order.getTickets(),
                SettingsStorage.getInstance().isTableSeatingEnable(), MenuUtils.getInstance()).getItems()).or(Collections.<Item> emptyList());
        for (Item item : items) {
            String seat = getNameForSeat(item.getSeat());
            String quantity = String.valueOf(item.getQuantity());
            String name = item.getItem().getText();
            String price = item.getTotalDblString();

            result.add(seat, quantity, name, price);

            for (Answer answer : Optional.fromNullable(item.getAnswers()).or(Collections.<Answer> emptyList())) {
                // Show only answers that add to the cost
                if (answer.getCost() > 0) {
                    result.add(seat, null, String.format("(%s)", answer.getText()), null);
                }
            }

            if (item.getSumDiscount() != 0) {
                // The amount is (totalNet - total) / 100. Example: net 1200 and total 1000 print
                // as formatPrice(2.0) next to the discount percent.
                String discount = String.format("%s %s/%s", R.string("printing_order_discount"),
                        FormatterUtils.formatIntPercent(item.getSumDiscount()),
                                FormatterUtils.formatPrice((item.getTotalNet() - item.getTotal()) / 100d));
                result.add(seat, null, discount, null);
            }

            // Remarks are printed only for items whose name contains the localized custom-item
            // tag.
            final boolean isCustomProduct = item.getItem().getName().contains(R.string("prd_products_custom_item_tag"));
            if (isCustomProduct) {
                for (String remark : Optional.fromNullable(item.getRemark()).or(Collections.<String> emptyList())) {
                    result.add(seat, null, remark, null);
                }
            }
        }
        
        return result;
    }

    @Override
    protected JasperReportBuilder getJasperReportBuilder() {
        // The seat field is in the data source but has no column; it is shown only through the
        // group header added below when seating is on.
        JasperReportBuilder jasperReportBuilder = getBaseJasperReportBuilder()
                .addTitle(getLogo())
                .addTitle(getRestaurantInfo())
                .addTitle(getBillInfo())
                .addTitle(cmp.line().setPen(DEFAULT_PEN))
                .addColumn(
                        newColumn(null, QUANTITY_FIELD_NAME, type.stringType())
                                .setFixedWidth(20).setHorizontalAlignment(HorizontalAlignment.LEFT),
                        newColumnPad(null, NAME_FIELD_NAME, type.stringType()),
                        newColumn(null, PRICE_FIELD_NAME, type.stringType())
                                .setFixedWidth(55).setHorizontalAlignment(HorizontalAlignment.RIGHT))                
                .addSummary(cmp.line().setPen(DEFAULT_PEN))
                .addSummary(getRemarks())
                .addSummary(getBillResult())
                .addSummary(getVAT())
                .addSummary(getPaidInfo())
                .addSummary(getTaxInfo())
                .addSummary(cmp.text(String.format("\n%s %s", R.string("bill_total"),
                        order.getTable() != 0 ? order.getSentTicketsTotal(SettingsStorage.getInstance()) : order.getTotalWithTaxDblString(SettingsStorage.getInstance())))
                        .setStyle(newStyle().setBold(true).setHorizontalAlignment(HorizontalAlignment.RIGHT)
                        	.setFontSize((int)(getFontSize() * 1.15))))
                .addSummary(getFooter()).setReportName(PrintJob.Type.BILL.toString() + "_" + getDateTimeString())
                .setShowColumnTitle(false)
                .setDataSource(createDataSource());

        if (SettingsStorage.getInstance().isTableSeatingEnable()) {
            GroupBuilders groupBuilders = new GroupBuilders();
            // Groups rows by seat text and prints it in bold as a group header. This works only if
            // rows with the same seat are next to each other in the data source.
            GroupBuilder<?> groupBuilder = groupBuilders.group(SEAT_FIELD_NAME, newColumn(null, SEAT_FIELD_NAME, type.stringType()).setStyle(
                    newStyle().setBold(true)).setHorizontalAlignment(HorizontalAlignment.LEFT));
            
            jasperReportBuilder.addGroup(groupBuilder).addGroupHeader(groupBuilder);
        }

        return jasperReportBuilder;
    }
}
