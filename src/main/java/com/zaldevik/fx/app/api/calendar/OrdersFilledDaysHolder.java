/*
 * Keeps an in-memory record of which calendar days have orders, for a date picker to query.
 * initiateMonth works out the bounds of the month holding a given timestamp and, when that month
 * is new or the refresh period has passed, loadMonthToHash asks the DataService for per-day order
 * counts over that range. Each day returned is stored under a year-month-day integer key, which
 * isOrdersInDay then looks up. A single shared instance is created lazily from Main's data
 * service.
 */
package com.zaldevik.fx.app.api.calendar;

import com.zaldevik.bl.beans.data.GetOrdersCountPerDayRequest;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.MutableDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrdersFilledDaysHolder {

    private static final Logger log = LoggerFactory.getLogger(OrdersFilledDaysHolder.class);

    private static OrdersFilledDaysHolder instance;

    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms; once currentDate is more than this past
     * holderInitiatedDate, any requested month is reloaded even if already loaded.
     */
    private static final long DATEPICKER_UPDATE_PERIOD = 4 * 60 * 60 * 1000;  // - 4 hours;

    /**
     * Only TRUE is ever stored and nothing is removed, so a missing key means no orders were
     * reported for that day.
     */
    private final HashMap<Integer, Boolean> daysMap = new HashMap<Integer, Boolean>();

    /**
     * Holds the millis of the first-day midnight of each month already loaded.
     */
    private static final HashSet<Long> initiatedMonths = new HashSet<Long>();

    private long holderInitiatedDate = DateTimeUtils.currentTimeMillis();

    private final DataService dataService;

    /**
     * Synchronized so concurrent first callers share one instance.
     */
    public static synchronized OrdersFilledDaysHolder getInstance() {
        if (instance == null) {
            instance = new OrdersFilledDaysHolder(Main.getDataService());
        }
        return instance;
    }

    private OrdersFilledDaysHolder(DataService dataService) {
        this.dataService = dataService;
    }

    public synchronized void initiateMonth(long dateMonth, long currentDate) {
        // correct month of DateFrom to be first month day
        final MutableDateTime dateFrom = new MutableDateTime(dateMonth);
        dateFrom.setDayOfMonth(1);
        // reset hour, minutes etc in DateFrom to 0
        dateFrom.setHourOfDay(0); // Reset hour to zero
        dateFrom.setMinuteOfDay(0); // Reset minutes to zero
        dateFrom.setSecondOfMinute(0); // Reset seconds to zero
        dateFrom.setMillisOfDay(0); // Reset milliseconds to zero
        // A zero timestamp is ignored; otherwise the month loads when its first-day key is absent
        // or the refresh period has elapsed.
        if (dateMonth != 0 &&
                (!initiatedMonths.contains(dateFrom.getMillis()) || (currentDate - holderInitiatedDate) > DATEPICKER_UPDATE_PERIOD)) {
            // correct month of DateTo and SET DateTo to the END of month
            final MutableDateTime dateTo = new MutableDateTime(dateMonth);
            dateTo.setDayOfMonth(dateTo.dayOfMonth().getMaximumValue());
            dateTo.setHourOfDay(dateTo.hourOfDay().getMaximumValue()); // Set hour to 23
            dateTo.setMinuteOfDay(dateTo.minuteOfDay().getMaximumValue()); // Set minutes to 59
            dateTo.setSecondOfDay(dateTo.secondOfDay().getMaximumValue()); // Set seconds to 59
            loadMonthToHash(dateFrom, dateTo);
            initiatedMonths.add(dateFrom.getMillis());
            // The clock resets only when the period expired, so loading a new month does not
            // postpone the next refresh.
            if ((currentDate - holderInitiatedDate) > DATEPICKER_UPDATE_PERIOD) {
                holderInitiatedDate = currentDate;
            }
        }
    }

    private static long totalTiming = 0;
    private void loadMonthToHash(MutableDateTime fromDate, MutableDateTime toDate) {
        long t0 = System.currentTimeMillis();
        Map<Long, Integer> distributionOfOrdersPerDays = null;
        try {
            distributionOfOrdersPerDays = dataService.getOrdersCountPerDay(new GetOrdersCountPerDayRequest(fromDate.getMillis(), toDate.getMillis()));
        } catch (ServiceException e) {
            // The month is marked loaded only after this returns, so a failed load is retried on
            // the next call.
            throw new TemporaryRethrow(e);
        }
        if (distributionOfOrdersPerDays != null) {
            // Only the day keys are used; the counts are ignored.
            for (Long dayTimestamp: distributionOfOrdersPerDays.keySet()) {
                DateTime joda = new DateTime(dayTimestamp);
                int storeIndex = buildStoreIndex(joda.getYear(), joda.getMonthOfYear(), joda.getDayOfMonth());
                daysMap.put(storeIndex, Boolean.TRUE);
            }
        }
        long dt = System.currentTimeMillis() - t0;
        log.debug("loadMonthToHash timing " + dt + "ms");
        totalTiming += dt;
        log.debug("TOTAL TIMING = " + totalTiming +"ms");
    }

    private int buildStoreIndex(int year, int month, int day) {
        // Month 3, day 7 of year Y gives Y * 10000 + 307; month and day each stay under 100, so
        // keys never collide.
        return  year * 10000 + month * 100 + day;
    }

    public boolean isOrdersInDay(long day) {
        DateTime joda = new DateTime(day);
        int index = buildStoreIndex(joda.getYear(), joda.getMonthOfYear(), joda.getDayOfMonth());
        // Days from months never loaded also report false.
        return daysMap.containsKey(index) ? daysMap.get(index) : false;
    }

}
