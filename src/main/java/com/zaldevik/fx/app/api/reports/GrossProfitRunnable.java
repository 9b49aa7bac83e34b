/*
 * Builds a day-by-day gross profit table for the report's date range. init loads all time sheets
 * and live users and keeps the sheets that touch the range. It then walks one calendar day at a
 * time, summing gross and net income from paid orders and each user's employee cost within that
 * day, and appends rows to holderResultList. A grand total row follows the last day, and the whole
 * list goes to a GrossProfitReportBuilder, which getReportBuilder returns and which stays null
 * until init has run.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.ReportUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class GrossProfitRunnable extends ReportRunnable {
    /**
     * Filled by init in display order, with the grand total row last; it is the list handed to the
     * builder.
     */
    List<HolderResult> holderResultList;
    GrossProfitReportBuilder grossProfitReportBuilder;

    private List<UserTimeSheet> sheets;

    public GrossProfitRunnable(ReportSource reportSource, ResourceBundle resources) {
        super(reportSource, resources);
    }

    @Override
    public void init() {
        try {
            setReportTypeName(resources.getString("tab_reports_gross_profit"));

            sheets = reportSource.getDataService().getAllTimeSheets();
            // This sort order decides which user comes first in each day's cost map, and so which
            // user shares the date row.
            Collections.sort(sheets, UserTimeSheet.getIdLoginLogoutComparator());
            List<User> users = reportSource.getDataService().getLiveUsers();

            final List<UserTimeSheet> timeSheets = new ArrayList<>();

            // A sheet is kept if its clock-in or its clock-out falls between the start of the
            // from-date and the last millisecond of the to-date (the next day's start less 1 ms). A
            // sheet spanning the whole range with both ends outside is not kept.
            for (final UserTimeSheet userTimeSheet : sheets) {
                //finding all time sheets intersects with given time interval
                if ((userTimeSheet.getClockedIn() >= reportSource.getFromDate().getTime() &&
                        userTimeSheet.getClockedIn() <= nextDayStart(reportSource.getToDate().getTime()) - 1)
                        || (userTimeSheet.getClockedOut() >= reportSource.getFromDate().getTime()
                        && userTimeSheet.getClockedOut() <= nextDayStart(reportSource.getToDate().getTime()) - 1))
                    timeSheets.add(userTimeSheet);
            }

            // Orders arrive already filtered by the report source; below, only RESOLVED_PAID
            // orders are counted.
            Collection<Order> orders = reportSource.getFilteredOrders(true);

            // Each day runs from its start to the next day's start less 1 ms, and the loop stops
            // once a day's end passes the end of the to-date; a from-date and to-date two days
            // apart give three iterations, one per calendar day.
            long currentDateStart = reportSource.getFromDate().getTime();
            long currentDateEnd = nextDayStart(currentDateStart) - 1;
            long finishDate = nextDayStart(reportSource.getToDate().getTime()) - 1;
            holderResultList = new ArrayList<HolderResult>();

            // Grand total row, accumulated across all days and appended after the loop.
            HolderResult holderTotal = new HolderResult(TABLE_TOTAL_TOTAL, null, 0, false);

            while (currentDateEnd <= finishDate) {
                int grossIncome = 0;
                int netIncome = 0;
                //looking for orders by date
                for (final Order order : orders) {
                    // An order counts for the day its last update time falls in, with both bounds
                    // inclusive.
                    if (order.getBill_status().equals(BillStatus.RESOLVED_PAID) &&
                            order.getLast_update_time() >= currentDateStart &&
                            order.getLast_update_time() <= currentDateEnd) {
                        grossIncome += order.getTotalSendedTicketsInt(SettingsStorage.getInstance());
                        // Net is the sent tickets total less the VAT amount multiplied by 100 and
                        // rounded, e.g. 1000 with VAT 1.5 gives 1000 - 150 = 850.
                        netIncome += order.getTotalSendedTicketsInt(SettingsStorage.getInstance()) -
                                Math.round(order.getTotalyPayedVAT(SettingsStorage.getInstance()) * 100);
                    }
                }

                // LinkedHashMap keeps users in the order their first sheet is met, so the entry
                // read first below is the same on every run over the same sheets.
                Map<User, Long> userHours = new LinkedHashMap<>();

                //looking for overlap timesheet
                for (final UserTimeSheet userTimeSheet : timeSheets) {
                    // Zero-length sheets are skipped, and only the cost inside the current day is
                    // counted. Sheets with zero cost that day, or whose user is not among the live
                    // users, are dropped, and several sheets of one user on the same day are
                    // summed.
                    if ((userTimeSheet.getClockedOut() - userTimeSheet.getClockedIn()) != 0) {
                        long employeeCost = ReportUtils.calculateEmployeeCost(userTimeSheet, currentDateStart, currentDateEnd);
                        final User user = User.findUserById(users, userTimeSheet.getUserId());

                        if ((employeeCost != 0) && (user != null)) {
                            Long oldValue = userHours.get(user);
                            if (oldValue != null)
                                userHours.put(user, oldValue + employeeCost);
                            else
                                userHours.put(user, employeeCost);
                        }
                    }
                }
                long sumForAllUsers = 0;
                // A day with at least one cost gets a date row carrying the first user, a row for
                // each further user, a user-total row and a divider.
                if (userHours.size() != 0) {
                    for (final Long hours : userHours.values()) {
                        sumForAllUsers += hours;
                    }

                    DateFormat df = SettingsStorage.getInstance().getDateFormat();
                    HolderResult holderResult = new HolderResult(df.format(new Date(currentDateStart)), null, 0, false);
                    holderResult.sum = grossIncome;
                    holderResult.sumNet = netIncome;
                    holderResult.userName = userHours.keySet().iterator().next().getName();
                    holderResult.employeeCost = userHours.values().iterator().next();
                    // The date row's percent is the first user's cost over the day's net income,
                    // or 1 when net is zero; its profit subtracts the cost of all users, not just
                    // the first.
                    holderResult.percent = (holderResult.sumNet != 0) ? (float) holderResult.employeeCost / (float) holderResult.sumNet : 1;
                    holderResult.profit = holderResult.sumNet - sumForAllUsers;
                    holderResultList.add(holderResult);

                    // The first entry is already on the date row, so it is skipped; the remaining
                    // users get rows with a blank name.
                    if (userHours.size() > 1) {
                        boolean firstElement = true;
                        for (final Map.Entry<User, Long> userHour : userHours.entrySet()) {
                            if (firstElement) {
                                firstElement = false;
                                continue;
                            }
                            holderResult = new HolderResult(String.valueOf(" "), null, 0, false);
                            holderResult.userName = userHour.getKey().getName();
                            holderResult.employeeCost = userHour.getValue();
                            holderResult.percent = (netIncome != 0) ? (float) holderResult.employeeCost / (float) netIncome : 1;
                            holderResultList.add(holderResult);
                        }
                    }

                    // User-total row: the total label sits in the user column and the day's
                    // combined cost in the cost column.
                    holderResult = new HolderResult(String.valueOf(" "), null, 0, false);
                    holderResult.userName = TABLE_TOTAL_TOTAL;
                    holderResult.employeeCost = sumForAllUsers;
                    holderResultList.add(holderResult);

                    HolderResult holderDivider = new HolderResult(TABLE_DIVIDER, null, 0, false);
                    holderResultList.add(holderDivider);
                } else {
                    // Without costs the day is a single row labelled from the no-costs resource,
                    // with profit equal to net income.
                    DateFormat df = SettingsStorage.getInstance().getDateFormat();
                    HolderResult holderResult = new HolderResult(df.format(new Date(currentDateStart)), null, 0, false);
                    holderResult.sum = grossIncome;
                    holderResult.sumNet = netIncome;
                    holderResult.userName = (ResManager.getInstance()).getResources().getString("tab_reports_table_no_costs");
                    holderResult.employeeCost = 0;
                    holderResult.percent = 0;
                    holderResult.profit = holderResult.sumNet;

                    holderResultList.add(holderResult);
                }
                // Totals take in every day, including days without costs, where sumForAllUsers is
                // still zero.
                holderTotal.employeeCost += sumForAllUsers;
                holderTotal.sum += grossIncome;
                holderTotal.sumNet += netIncome;
                holderTotal.profit += netIncome - sumForAllUsers;

                currentDateStart = nextDayStart(currentDateStart);
                currentDateEnd = nextDayStart(currentDateStart) - 1;
            }
            holderResultList.add(holderTotal);
            // An empty order list is passed to getHeader rather than the orders counted above.
            grossProfitReportBuilder = new GrossProfitReportBuilder(holderResultList,
                    getHeader(Collections.<Order>emptyList(), getReportTypeName(), BaseReportHolder.ReportTypes.REPORT_GROSSPROFIT),
                    BaseReportHolder.ReportTypes.REPORT_GROSSPROFIT);
        } catch (ServiceException e) {
            // A ServiceException from the data service aborts the report and is rethrown wrapped
            // in TemporaryRethrow.
            throw new TemporaryRethrow(e);
        }
    }

    @Override
    public ReportBuilder getReportBuilder() {
        return grossProfitReportBuilder;
    }
}
