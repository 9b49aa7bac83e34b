/*
 * Supplies the orders a report is built from. It loads the orders in a date window from the
 * DataService and narrows them by bill status, by waiter and, in hour filter mode, by billing
 * hour. Callers set users, dates, hours and the show-hours flag first, and getFilteredOrders reads
 * that state on each call. getTimeRange turns the two dates into a closed range of long
 * timestamps, getOrdersByPeriod fetches that range, and newOrdersByPeriodPredicate builds the
 * filter applied to the result.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.data.GetOrdersByPeriodRequest;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.utils.CommonPredicates;
import com.zaldevik.fx.app.utils.Utils;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.annotation.Nullable;

public class CommonReportSource implements ReportSource {

    /**
     * Both dates default to the moment the source is created.
     */
    private Date fromDate = new Date();

    private Date toDate = new Date();

    /**
     * Null means no waiter filter is applied; otherwise an order passes only if its waiter id
     * matches one of these users' numeric ids.
     */
    private List<User> users;

    private DataService dataService;

    /**
     * Only the HOUR_OF_DAY field of hourStart and hourEnd is read, and only when hour filter mode
     * is on.
     */
    private GregorianCalendar hourStart;

    private GregorianCalendar hourEnd;

    private boolean showHoursField;

    public CommonReportSource(DataService dataService) {
        this.dataService = dataService;
        this.showHoursField = false;
    }

    public CommonReportSource setUsers(List<User> users) {
        this.users = users;
        return this;
    }

    @Override
    public Collection<Order> getFilteredOrders(boolean includeUndoBills) {
        // Collections2.filter returns a lazy view, so the predicate runs each time the result is
        // iterated. The backing list is a fresh copy, so each call queries the service again.
        return Collections2.filter(getOrdersByPeriod(getTimeRange()), newOrdersByPeriodPredicate(includeUndoBills));
    }

    private Predicate<Order> newOrdersByPeriodPredicate(boolean includeUndoBills) {
        List<Predicate<Order>> predicates = new ArrayList<>();

        // LIVE bills are always excluded; UNDO bills are excluded unless the caller asks for them.
        predicates.add(Predicates.not(CommonPredicates.orderBillStatus(BillStatus.LIVE)));

        if(!includeUndoBills)
            predicates.add(Predicates.not(CommonPredicates.orderBillStatus(BillStatus.UNDO)));

        if(users != null)
            predicates.add(CommonPredicates.orderWaiterIds(
                    Collections2.transform(users, new Function<User, Long>() {
                        @Nullable
                        @Override
                        public Long apply(@Nullable User input) {
                            return input.getNumericId();
                        }
                    })));

        if(isHourFilterMode())
            predicates.add(CommonPredicates.orderBilledBetweenHours(getHourRange()));

        return CommonPredicates.allOf(predicates);
    }

    private Range<Integer> getHourRange() {
        // Range.closed includes both ends, so hours 9 and 17 give [9..17]; Guava throws
        // IllegalArgumentException if the start hour is later than the end hour.
        return Range.closed(
                hourStart.get(Calendar.HOUR_OF_DAY),
                hourEnd.get(Calendar.HOUR_OF_DAY));
    }

    private Range<Long> getTimeRange() {
        int pdFlagsForStartTime = Utils.PD_HOUR | Utils.PD_MINUTE | Utils.PD_SECOND | Utils.PD_MILLISECOND;
        int pdFlagsForEndTime = Utils.PD_HOUR | Utils.PD_MINUTE | Utils.PD_SECOND | Utils.PD_MILLISECOND;

        // With the hours field shown, only the second and millisecond flags go to the Utils
        // helpers, instead of all four flags used otherwise.
        if(isShowHoursField())
            pdFlagsForStartTime = Utils.PD_SECOND | Utils.PD_MILLISECOND;
        if(isShowHoursField())
            pdFlagsForEndTime = Utils.PD_SECOND | Utils.PD_MILLISECOND;

        long startTime = Utils.prepareStartPeriodDate(getFromDate(), pdFlagsForStartTime);
        long endTime = Utils.prepareEndPeriodDate(getToDate(), pdFlagsForEndTime);

        return Range.closed(startTime, endTime);
    }

    private List<Order> getOrdersByPeriod(Range<Long> timeRange) {
        try {
            // ServiceException is checked, so it is wrapped in the unchecked TemporaryRethrow, and
            // getFilteredOrders can propagate it without declaring it.
            return Lists.newArrayList(dataService.getOrdersByPeriod(new GetOrdersByPeriodRequest(
                    timeRange.lowerEndpoint(), timeRange.upperEndpoint())));
        }
        catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    @Override
    public DataService getDataService() {
        return dataService;
    }

    @Override
    public List<User> getUsers() {
        return users;
    }

    @Override
    public Date getFromDate() {
        return fromDate;
    }

    @Override
    public Date getToDate() {
        return toDate;
    }

    @Override
    public boolean isHourFilterMode() {
        // Fixed to false here, so newOrdersByPeriodPredicate adds no hour predicate and
        // getHourRange is not reached.
        return false;
    }

    @Override
    public GregorianCalendar getHourStart() {
        return hourStart;
    }

    @Override
    public GregorianCalendar getHourEnd() {
        return hourEnd;
    }

    public boolean isShowHoursField() {
        return showHoursField;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public void setHourStart(GregorianCalendar hourStart) {
        this.hourStart = hourStart;
    }

    public void setHourEnd(GregorianCalendar hourEnd) {
        this.hourEnd = hourEnd;
    }

    public void setShowHoursField(boolean showHoursField) {
        this.showHoursField = showHoursField;
    }
}
