/*
 * Builds the printed slip for an order's most recent ticket with DynamicReports.
 * getJasperReportBuilder assembles a title block (restaurant name, print time, table number and
 * name, waiter when known), a quantity and name column plus an optional seat column, and a summary
 * of order-level remarks, then attaches the rows from createDataSource. createDataSource turns
 * each item of the last ticket into a main row followed by rows for its answers, remarks and
 * kitchen notes. The four field-name constants tie the data source to the columns and to the
 * optional course group.
 */
package com.zaldevik.fx.app.api.printing.builders;

import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.PrintJob;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.courses.Courses;
import com.zaldevik.bl.util.References;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.column.TextColumnBuilder;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;
import net.sf.dynamicreports.report.builder.component.DimensionComponentBuilder;
import net.sf.dynamicreports.report.builder.group.ColumnGroupBuilder;
import net.sf.dynamicreports.report.builder.group.GroupBuilders;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;
import net.sf.dynamicreports.report.datasource.DRDataSource;
import net.sf.jasperreports.engine.JRDataSource;

class OrderJasperPrintBuilder extends BaseJasperPrintBuilder {
    /**
     * Source of the ticket items, order remarks, table, waiter and courses used by both the title
     * and the rows.
     */
    private final Order order;

    public OrderJasperPrintBuilder(final Order order) {
        this.order = order;
    }

    public OrderJasperPrintBuilder(final DatabaseAdapter databaseAdapter, final Order order) {
        super(databaseAdapter);
        this.order = order;
    }

    /**
     * Shared by the DRDataSource constructor, the columns and the course group; a column or group
     * only gets values when its name matches a field declared in the data source.
     */
    private static final String COURSE_FIELD_NAME = "course";
    private static final String SEAT_FIELD_NAME = "seat";
    private static final String QUANTITY_FIELD_NAME = "quantity";
    private static final String NAME_FIELD_NAME = "name";

    private JRDataSource createDataSource() {
        // This field order fixes the value order of every result.add call below: course, quantity,
        // name, seat.
        final DRDataSource result = new DRDataSource(
                COURSE_FIELD_NAME,
                QUANTITY_FIELD_NAME,
                NAME_FIELD_NAME,
                SEAT_FIELD_NAME);
        // Only the last ticket's items are printed; items from earlier tickets of the order never
        // appear.
        final Ticket ticket = Utils.lastItemOf(order.getTickets()).get();
        if (ticket != null) {
            // Sorting works on a copy, so the ticket's own item list keeps its order.
            final List<Item> items = new ArrayList<>(ticket.getItems());
            Collections.sort(items, new Comparator<Item>() {
                // Fetched once when the comparator is created rather than on every comparison.
                Comparator<Item> servingOrderComparator = order.servingOrderComparator();

                @Override
                public int compare(Item o1, Item o2) {
                    final int servingComparison = servingOrderComparator.compare(o1, o2);
                    if (servingComparison == 0) {
                        // Seat 0 is mapped to Integer.MAX_VALUE, so unseated items sort after
                        // seated ones with the same serving position; seats 2, 0, 1 come out as 1,
                        // 2, 0.
                        final int s1 = o1.getSeat() == 0 ? Integer.MAX_VALUE : o1.getSeat();
                        final int s2 = o2.getSeat() == 0 ? Integer.MAX_VALUE : o2.getSeat();
                        return s1 - s2;
                    } else {
                        return servingComparison;
                    }
                }
            });
            for (Item item : items) {
                // Items without a course get a localized placeholder, which is also their group
                // key when course grouping is on.
                final String course = item.getCourse() != null
                        ? item.getCourse().getName()
                        : R.string("printing_order_no_course");
                final String quantity = String.valueOf(item.getQuantity());
                final String name = item.getItem().getText();
                final String seat = getShortNameForSeat(item.getSeat());
                result.add(course, quantity, name, seat);

                // Follow-up rows leave quantity null and repeat course and seat, so they stay in
                // the item's course group and print right under it; a null answer or remark list
                // adds no rows.
                for (Answer answer : Optional.fromNullable(item.getAnswers()).or(Collections.<Answer>emptyList())) {
                    result.add(
                            course,
                            null,
                            String.format("+ %s", answer.getText()),
                            seat);
                }
                for (String remark : Optional.fromNullable(item.getRemark()).or(Collections.<String>emptyList())) {
                    result.add(
                            course,
                            null,
                            String.format("* %s", remark),
                            seat);
                }

                // Kitchen notes come from the menu item rather than the ordered item and are
                // skipped when null or empty.
                final String kitchenNotes = item.getItem().getKitchenNotes();
                if (kitchenNotes != null && !kitchenNotes.isEmpty()) {
                    result.add(
                            course,
                            null,
                            String.format("* %s", kitchenNotes),
                            seat);
                }
            }
        }

        return result;
    }

    /**
     * Returns an empty array when the order has no remarks; otherwise a bold heading, one
     * list-marked line per remark and a closing rule.
     */
    private ComponentBuilder[] getRemarks() {
        final List<ComponentBuilder> result = new ArrayList<>();

        if (!order.getRemarks().isEmpty()) {
            result.add(newTextField(R.string("printing_order_remarks_title"))
                    .setStyle(STYLE_BOLD));

            for (String remark : order.getRemarks()) {
                result.add(DynamicReports.cmp.text(addListMark(remark)));
            }

            result.add(DynamicReports.cmp.line().setPen(DEFAULT_PEN));
        }

        return result.toArray(new ComponentBuilder[result.size()]);
    }

    @Override
    protected JasperReportBuilder getJasperReportBuilder() {
        final List<ComponentBuilder> titleComponents = new ArrayList<>();
        titleComponents.addAll(Arrays.asList(new DimensionComponentBuilder[]{
                newTextField(databaseAdapter.getRestaurantName()).setStyle(STYLE_BOLD),
                DynamicReports.cmp.line().setPen(DEFAULT_PEN),
                newTextField(getDateTimeString()),
                DynamicReports.cmp.line().setPen(DEFAULT_PEN),
                newTextField(R.string("printing_order_table_number") + " " + order.getTable()),
                newTextField(R.string("printing_order_table_name") + " " + databaseAdapter.getTableName(order.getTable()))}));
        // The waiter line is added only when a name is found for the order's waiter id.
        final Optional<String> waiterNameOpt = databaseAdapter.getWaiterName(order.getWaiter_id());
        if (waiterNameOpt.isPresent()) {
            titleComponents.add(newTextField(String.format("%s: %s", R.string("waiter"), waiterNameOpt.get())));
        }

        titleComponents.add(DynamicReports.cmp.line().setPen(DEFAULT_PEN));
        titleComponents.add(DynamicReports.cmp.verticalGap(10));

        // Quantity is fixed at width 20 and left aligned, while the name column takes the
        // remaining width; column titles are switched off below, so the null titles never print.
        final JasperReportBuilder jasperReportBuilder = getBaseJasperReportBuilder()
                .addTitle(titleComponents.toArray(new ComponentBuilder[titleComponents.size()]))
                .addColumn(
                        ((TextColumnBuilder) newColumn(null, QUANTITY_FIELD_NAME, DynamicReports.type.stringType())
                                .setHorizontalAlignment(HorizontalAlignment.LEFT))
                                .setFixedWidth(20)
                )
                .addColumn(newColumn(null, NAME_FIELD_NAME, DynamicReports.type.stringType()));
        // The seat column is added only when table seating is enabled, so seat values stay in the
        // data source but are not shown otherwise.
        if (SettingsStorage.getInstance().isTableSeatingEnable()) {
            jasperReportBuilder.addColumn(((TextColumnBuilder) newColumn(null, SEAT_FIELD_NAME, DynamicReports.type.stringType())
                    .setHorizontalAlignment(HorizontalAlignment.RIGHT))
                    .setFixedWidth(20));
        }

        // The summary prints a rule and then the order remarks after the last row; the report name
        // combines the order print type with the print time.
        jasperReportBuilder
                .addSummary(DynamicReports.cmp.line().setPen(DEFAULT_PEN))
                .addSummary(getRemarks())
                .setReportName(PrintJob.Type.ORDER.toString() + "_" + getDateTimeString())
                .setShowColumnTitle(false)
                .setDataSource(createDataSource());

        // A null course list counts as empty, and grouping by course is added only when the order
        // has at least one course.
        final Courses courses = References.orIfNull(order.getCourses(), new Courses(Collections.emptyList()));
        if (courses.getCourses().size() > 0) {
            final GroupBuilders groupBuilders = new GroupBuilders();

            final ColumnGroupBuilder courseGroup = groupBuilders
                    .group(
                            COURSE_FIELD_NAME,
                            (TextColumnBuilder) ((TextColumnBuilder) newColumn(null, COURSE_FIELD_NAME, DynamicReports.type.stringType())
                                    .setHorizontalAlignment(HorizontalAlignment.LEFT))
                                    .setStyle(STYLE_BOLD)
                    );
            // Each course group ends with a 10-unit gap, and its bold header shows the course name
            // taken from the course field of the rows.
            courseGroup
                    .footer(DynamicReports.cmp.verticalGap(10))
                    .setPadding(0);
            jasperReportBuilder
                    .groupBy(courseGroup)
                    .addGroupHeader(courseGroup);
        }

        return jasperReportBuilder;
    }
}
