/*
 * Builds plain-text live-info report sections from orders, open orders, users and their time
 * sheets fetched through DataService. updateDataFromDatabase must run first: it fills the shared
 * order and user lists, records the period end and rebuilds the id-to-user map used by the
 * per-waiter sections. Each public section method then formats its text from those cached lists,
 * taking labels from R.string and numbers from FormatterUtils. The turnover section stores the
 * paid total in a field that the personnel section reads for its cost percentage, so the turnover
 * report should be built before the personnel one.
 */
package com.zaldevik.fx.app.api.liveinfo;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.bl.beans.data.GetOrdersByPeriodRequest;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.CommonSuppliers;
import com.zaldevik.fx.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportBuilder {

    /**
     * 3,600,000 ms; subtracted from the period end to get the start of the last-hour window.
     */
    private static final int HOUR_IN_MILLIS = 1000 * 60 * 60;
    /**
     * 60,000 ms; turns minute counts into milliseconds for FormatterUtils.buildHoursShortString.
     */
    private static final int MINUTES_IN_MILLIS = 1000 * 60;
    private final DataService dataService;
    /**
     * Orders of the requested period from getOrdersByPeriod; null until updateDataFromDatabase
     * runs, so every section method needs that call first.
     */
    private List<Order> orders;
    /**
     * Currently live orders, summed without any status filter for the open-turnover line.
     */
    private List<Order> ordersOpen;
    /**
     * Live users; starts empty, so the personnel loop runs zero times before any update.
     */
    private List<User> users = new ArrayList<>();
    /**
     * End of the last loaded period and anchor of the last-hour turnover window.
     */
    private long end;
    private int turnoverTotal;
    /**
     * Numeric id to user, rebuilt on each update; when two users share an id, the later one in the
     * list wins.
     */
    private Map<Long, User> usersMap;

    public ReportBuilder(DataService dataService) {
        this.dataService = dataService;
    }


    /**
     * Replaces all cached data for the period from dateBegin to dateEnd. end is set before the
     * fetches. If any fetch throws ServiceException, it is rethrown as the unchecked
     * TemporaryRethrow; end and any lists already fetched then hold new values while usersMap
     * keeps the old ones.
     */
    public void updateDataFromDatabase(long dateBegin, long dateEnd) {
        end = dateEnd;

        try {
            // Each fetch result passes through supplyResultIfNull with a new ArrayList as the
            // fallback value.
            orders = Utils.supplyResultIfNull(dataService.getOrdersByPeriod(
                    new GetOrdersByPeriodRequest(dateBegin, dateEnd)),
                    CommonSuppliers.arrayList());

            ordersOpen = Utils.supplyResultIfNull(dataService.getLiveOrders(), CommonSuppliers.arrayList());

            users = Utils.supplyResultIfNull(dataService.getLiveUsers(), CommonSuppliers.arrayList());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        // A fresh map each time, so users missing from the new live list no longer resolve.
        usersMap = new ConcurrentHashMap<>();
        for (User user : users) {
            usersMap.put(user.getNumericId(), user);
        }
    }

    public boolean haveOrdersInPeriod() {
        // False only when both the period orders and the live orders are empty.
        return !(orders.isEmpty() && ordersOpen.isEmpty());
    }

    /**
     * Builds the turnover section from three values: the paid total of the period, the paid total
     * of its last hour, and the sum of open orders. Indexes 0 and 1 of getTurnoverBilled's list
     * hold the period and hour sums, and calling this also refreshes turnoverTotal.
     */
    public String getTurnoverBilledReport() {
        List<Integer> turnovers = getTurnoverBilled();
        return R.string("liveinfo_report_type_two_turnover_header") + "\n" +
                R.string("liveinfo_report_type_two_divider") + "\n" +
                R.string("liveinfo_report_type_two_turnover_today") + " " +
                FormatterUtils.formatPrice(turnovers.get(0)) +
                "\n" +
                R.string("liveinfo_report_type_two_turnover_hour") + " " +
                FormatterUtils.formatPrice(turnovers.get(1)) +
                "\n" +
                R.string("liveinfo_report_type_two_turnover_open") + " " +
                FormatterUtils.formatPrice(getTurnoverLive()) + "\n" +
                R.string("liveinfo_report_type_two_divider") + "\n";
    }

    /**
     * Sums totals of RESOLVED_PAID orders into turnoverTotal. Orders last updated at or after end
     * minus one hour also go into the hour sum. Example: end 10,000,000 gives hourStart 6,400,000,
     * so a paid order updated at 7,000,000 counts in both sums and one updated at 6,000,000 only
     * in the total.
     */
    private List<Integer> getTurnoverBilled() {

        int totalSumHour = 0;
        long hourStart = end - HOUR_IN_MILLIS;
        turnoverTotal = 0;

        for (Order order : orders) {
            if (order.getBill_status() == BillStatus.RESOLVED_PAID){
                // turnoverTotal is a field that is reset on each call; the personnel cost
                // percentage reads it too.
                turnoverTotal += order.getTotal(SettingsStorage.getInstance()) ;
                if (order.getLast_update_time() >= hourStart) {
                    totalSumHour += order.getTotal(SettingsStorage.getInstance()) ;
                }
            }
        }
        List<Integer> result = new ArrayList<Integer>();
        result.add(turnoverTotal);
        result.add(totalSumHour);
        return result;
    }

    /**
     * Sum of totals over every live order, whatever its bill status.
     */
    private int getTurnoverLive() {
        int totalSum = 0;
        for (Order order : ordersOpen) {
            totalSum += order.getTotal(SettingsStorage.getInstance()) ;
        }
        return totalSum;
    }

    /**
     * Lists each clocked-in user and totals today's minutes and cost over all live users, clocked
     * in or not. Each user's time sheets are fetched from DataService on every call.
     */
    public String getPersonnelMessageString() {
        StringBuilder builder = new StringBuilder();
        builder.append(R.string("liveinfo_report_type_two_personnel_header"))
                .append("\n")
                .append(R.string("liveinfo_report_type_two_divider"))
                .append("\n")
                .append(R.string("liveinfo_report_type_two_personnel_body"))
                .append("\n");

        long totalMinutesToday = 0;
        double totalCostToday = 0;
        for (User user : users) {
            List<UserTimeSheet> userTimeSheets;
            try {
                userTimeSheets = dataService.getUserTimeSheets(user.getNumericId());
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
            // Today's minutes are computed by Utils from all of this user's sheets.
            long totalUserToday = Utils.getTotalByTodayInMinutes(userTimeSheets);
            // The last sheet in the list decides the clocked-in state; an empty list means not
            // clocked in.
            boolean isClockedIn = !userTimeSheets.isEmpty() && userTimeSheets.get(userTimeSheets.size() - 1)
                    .getIsClockedIn();
            if (isClockedIn) {
                builder.append(getEmployeeClockedInString(user, totalUserToday, userTimeSheets.get(userTimeSheets.size() - 1)))
                        .append("\n");
            }
            totalMinutesToday += totalUserToday;
            // Minutes are divided by 60 before multiplying by getUserCost, so the cost is treated
            // as a per-hour rate: 90 minutes at 12.0 adds 18.0.
            totalCostToday += totalUserToday * user.getUserCost() / 60.0;
        }

        // The cost percentage divides by turnoverTotal from the last getTurnoverBilled run and
        // gives 0.0 when that is zero; cost 18.0 against turnover 360 gives 5.0.
        return builder.append("\n")
                .append(R.string("liveinfo_report_type_two_personnel_total_hours"))
                .append(FormatterUtils.buildHoursShortString(totalMinutesToday * MINUTES_IN_MILLIS))
                .append("\n")
                .append(R.string("liveinfo_report_type_two_personnel_total_cost"))
                .append(FormatterUtils.formatPrice(totalCostToday))
                .append("\n")
                .append(R.string("liveinfo_report_type_two_personnel_total_perc"))
                .append(FormatterUtils.formatDblPercent(turnoverTotal == 0 ? 0.0 : totalCostToday * 100 / turnoverTotal))
                .append("\n")
                .append(R.string("liveinfo_report_type_two_divider"))
                .append("\n")
                .toString();
    }

    /**
     * One line per clocked-in user: name, cost with its unit label, today's hours from minutes
     * converted to milliseconds, and the clock-in time of the latest sheet.
     */
    private String getEmployeeClockedInString(User user, long totalMinutesToday, UserTimeSheet timeSheet) {
        StringBuilder builder = new StringBuilder();
        builder.append(user.getName())
                .append(" (")
                .append(FormatterUtils.formatPrice(user.getUserCost()))
                .append(R.string("liveinfo_report_type_two_personnel_meas"))
                .append(") ")
                .append(FormatterUtils.buildHoursShortString(totalMinutesToday * MINUTES_IN_MILLIS))
                .append(" (")
                .append(R.string("liveinfo_report_type_two_personnel_adds"))
                .append(" ")
                .append(FormatterUtils.buildDateHoursString(timeSheet.getClockedIn()))
                .append(")");
        return builder.toString();
    }

    /**
     * Builds one block per non-paying bill status, listing each waiter's sum with amounts divided
     * by 100.0 for display. Each block header holds a %.2f placeholder that String.format fills
     * only after the loop, once the block total is known. Blocks follow HashMap iteration order.
     */
    public String getNonPayViaUsersString() {
        StringBuilder builder = new StringBuilder();
        builder.append(R.string("liveinfo_report_type_two_nonpay_header"));
        builder.append("\n");
        builder.append(R.string("liveinfo_report_type_two_divider"));
        builder.append("\n");
        HashMap<BillStatus, HashMap<User, Long>> result = getNonPayViaUsers();

        for (Map.Entry<BillStatus, HashMap<User, Long>> entry : result.entrySet()) {
            StringBuilder builderPart = new StringBuilder();
            builderPart.append(R.string("liveinfo_report_type_two_nonpay_total"));
            builderPart.append(" ");
            builderPart.append(ResManager.getInstance().getBillStatusName(entry.getKey()));
            builderPart.append(" ");
            builderPart.append(R.string("liveinfo_report_type_two_nonpay_today"));
            builderPart.append(" %.2f");
            builderPart.append(" ");
            int total = 0;
            for (Map.Entry<User, Long> entryU : entry.getValue().entrySet()) {
                builderPart.append("\n");
                builderPart.append(entryU.getKey().getName());
                builderPart.append(": ");
                // Example: users with 250 and 150 give a total of 400, shown in the header as
                // 4.00.
                total += entryU.getValue();
                builderPart.append(FormatterUtils.formatPrice(entryU.getValue() / 100.0));
                builderPart.append(" ");
            }
            builder.append(String.format(builderPart.toString(), total / 100.0));
            builder.append("\n");
        }
        builder.append(R.string("liveinfo_report_type_two_divider"));
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Groups period orders with status RESOLVED_FOR_DEMO, RESOLVED_OWN_USE, RESOLVED_TRASH or
     * RESOLVED_VOID by status and then by waiter, summing order totals. Other statuses are left
     * out, and a status with no matching order gets no entry.
     */
    private HashMap<BillStatus, HashMap<User, Long>> getNonPayViaUsers() {

        HashMap<BillStatus, HashMap<User, Long>> nonPayByUserAndStatus = new HashMap<BillStatus, HashMap<User, Long>>();
        for (Order order : orders) {
            if (order.getBill_status() == BillStatus.RESOLVED_FOR_DEMO ||
                    order.getBill_status() == BillStatus.RESOLVED_OWN_USE ||
                    order.getBill_status() == BillStatus.RESOLVED_TRASH ||
                    order.getBill_status() == BillStatus.RESOLVED_VOID) {
                HashMap<User, Long> nonPayByUser = nonPayByUserAndStatus.get(order.getBill_status());
                if (nonPayByUser == null) {
                    nonPayByUser = new HashMap<User, Long>();
                    nonPayByUserAndStatus.put(order.getBill_status(), nonPayByUser);
                }
                // A waiter not among the live users gets a new placeholder User; whether such
                // placeholders merge into one entry depends on User's equals and hashCode.
                User u = getUserByIdFromList(order.getWaiter_id());
                if (u == null) {
                    u = new User();
                    u.setName("NOT SPECIFIED");
                }
                // Sum all orders of the same user and status
                Long previous = nonPayByUser.get(u);
                long orderTotal = order.getTotal(SettingsStorage.getInstance());
                nonPayByUser.put(u, previous == null ? orderTotal : previous + orderTotal);
            }
        }
        return nonPayByUserAndStatus;
    }

    /**
     * Builds a single block of partially discounted amounts per waiter. The header's %.2f
     * placeholder is filled with the overall total divided by 100.0 by the final String.format.
     */
    public String getDiscountedString() {
        StringBuilder builder = new StringBuilder();
        builder.append(R.string("liveinfo_report_type_two_disc_header"));
        builder.append("\n");
        builder.append(R.string("liveinfo_report_type_two_divider"));
        builder.append("\n");
        builder.append(R.string("liveinfo_report_type_two_disc_total"));
        builder.append(" ");
        builder.append(" %.2f");
        builder.append("\n");
        HashMap<User, Double> result = getDiscByUsers();

        int total = 0;
        for (Map.Entry<User, Double> entry : result.entrySet()) {
            builder.append(entry.getKey().getName());
            builder.append(": ");
            total += entry.getValue();
            builder.append(FormatterUtils.formatPrice(entry.getValue() / 100.0));
            builder.append(" ");
            builder.append("\n");
        }
        builder.append(R.string("liveinfo_report_type_two_divider"));
        builder.append("\n");
        return String.format(builder.toString(), total / 100.0);
    }

    /**
     * Same layout as getDiscountedString, but for fully discounted amounts from getFreeByUsers;
     * each per-user value is appended as its quotient by 100.0.
     */
    public String getFreeString() {
        StringBuilder builder = new StringBuilder();
        builder.append(R.string("liveinfo_report_type_two_free_header"));
        builder.append("\n");
        builder.append(R.string("liveinfo_report_type_two_divider"));
        builder.append("\n");
        builder.append(R.string("liveinfo_report_type_two_free_total"));
        builder.append(" ");
        builder.append(" %.2f");
        builder.append("\n");
        HashMap<User, Double> result = getFreeByUsers();

        int total = 0;
        for (Map.Entry<User, Double> entry : result.entrySet()) {
            builder.append(entry.getKey().getName());
            builder.append(": ");
            total += entry.getValue();
            builder.append(entry.getValue() / 100.0);
            builder.append(" ");
            builder.append("\n");
        }
        builder.append(R.string("liveinfo_report_type_two_divider"));
        builder.append("\n");
        return String.format(builder.toString(), total / 100.0);
    }

    /**
     * For every period order that is not LIVE, adds to its waiter's running sum the gap between
     * net total and total at each level whose discount is exactly 100.0: items, tickets and the
     * order itself. A null item discount is skipped. The sum is read, increased and put back, so
     * several orders of the same waiter accumulate.
     */
    private HashMap<User, Double> getFreeByUsers() {

        HashMap<User, Double> freebyUsers = new HashMap<User, Double>();


        for (Order order : orders) {
            if (order.getBill_status() != BillStatus.LIVE) {
                User u = getUserByIdFromList(order.getWaiter_id());
                if (u == null) {
                    u = new User();
                    u.setName("NOT SPECIFIED");
                }

                Double free = freebyUsers.get(u);
                if (free == null)
                    free = new Double(0);

                for (Ticket ticket : order.getTickets()) {


                    for (Item item : ticket.getItems()) {
                        if (item.getDiscount() != null && item.getDiscount() == 100.0)
                            free += item.getTotalNet() - item.getTotal();
                    }

                    if (ticket.getDiscount() == 100.0)
                        free += (ticket.getTotalNet() - ticket.getTotal(SettingsStorage.getInstance())) ;
                }
                if (order.getDiscount() == 100.0)
                    free += (order.getTotalNet() - order.getTotal(SettingsStorage.getInstance()));

                freebyUsers.put(u, free);
            }
        }
        return freebyUsers;
    }

    /**
     * Mirror of getFreeByUsers for discounts strictly between 0.0 and 100.0, so a 100.0 discount
     * counts only as free and a 0.0 discount counts in neither. Example: an item with discount
     * 10.0, net total 1000 and total 900 adds 100.
     */
    private HashMap<User, Double> getDiscByUsers() {

        HashMap<User, Double> discByUsers = new HashMap<User, Double>();

        for (Order order : orders) {
            if (order.getBill_status() != BillStatus.LIVE) {
                User u = getUserByIdFromList(order.getWaiter_id());
                if (u == null) {
                    u = new User();
                    u.setName("NOT SPECIFIED");
                }

                Double disc = discByUsers.get(u);
                if (disc == null)
                    disc = new Double(0);

                for (Ticket ticket : order.getTickets()) {

                    for (Item item : ticket.getItems()) {
                        if (item.getDiscount() != null && item.getDiscount() > 0.0 && item.getDiscount() < 100.0)
                            disc += item.getTotalNet() - item.getTotal();
                    }

                    if (ticket.getDiscount() > 0.0 && ticket.getDiscount() < 100.0)
                        disc += (ticket.getTotalNet() - ticket.getTotal(SettingsStorage.getInstance())) ;
                }
                if (order.getDiscount() > 0.0 && order.getDiscount() < 100.0)
                    disc += (order.getTotalNet() - order.getTotal(SettingsStorage.getInstance()));

                discByUsers.put(u, disc);
            }
        }
        return discByUsers;
    }

    /**
     * Looks up the cached user by numeric id; returns null when the id is not among the live users
     * loaded by the last update.
     */
    private User getUserByIdFromList(long id) {
        return usersMap.get(id);
    }
}
