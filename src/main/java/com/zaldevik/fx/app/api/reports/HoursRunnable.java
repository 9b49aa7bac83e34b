/*
 * Builds the hours report. init loads every time sheet and keeps those clocked in within the
 * chosen date range. In hour filter mode it also keeps only those clocked in within a time-of-day
 * window. It then walks the kept sheets in sorted order to produce a flat list of rows: per user,
 * a name heading, day group rows, one row per finished shift, a TABLE_TOTAL row and a
 * TABLE_DIVIDER, with one grand total after the last sheet. One Order carries the earliest and
 * latest clock-in and the sheet count into getHeader. The resulting HoursReportBuilder is what
 * getReportBuilder returns, so init must run first.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

public class HoursRunnable extends ReportRunnable{
    
    /**
     * Report rows in display order, replaced by a new list on each init.
     */
    List<HolderResult> holders;
    /**
     * Holds the single header Order built at the end of init.
     */
    ArrayList<Order> ordersToPass;
    HoursReportBuilder hoursReportBuilder;
    
    /**
     * Starts as the list returned by getAllTimeSheets and is cleared and refilled in place by both
     * filters, so that list must accept clear and addAll.
     */
    private List<UserTimeSheet> sheets;

    public HoursRunnable(ReportSource reportSource, ResourceBundle resources) {
        super(reportSource, resources);
    }

    /**
     * True when both dates fall on the same calendar day in the default time zone, comparing day
     * of year and year; a null on either side counts as different.
     */
    private boolean equalDays(Date d1, Date d2){
        if (d1 == null || d2 == null)
            return false;
        
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);

        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);

        return (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR) &&
                c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR));
    }
    
    @Override
    public void init() {


        setReportTypeName(resources.getString("tab_reports_hours"));
        try {
            sheets = reportSource.getDataService().getAllTimeSheets();
        } catch (ServiceException e) {
            // A service failure leaves as the unchecked TemporaryRethrow before any row is built,
            // so the report builder is not rebuilt.
            throw new TemporaryRethrow(e);
        }

        long totalTime = 0;
        double totalEarned = 0;


        // Start at the extremes so the first kept sheet replaces both; with no sheets they stay
        // Long.MAX_VALUE and 0 and go into the header order as they are.
        long firstLogin = Long.MAX_VALUE;
        long lastLogin = 0;

        List<User> users = reportSource.getUsers();

        ArrayList<UserTimeSheet> shts = new ArrayList<UserTimeSheet>();
        
        for(UserTimeSheet tsht : sheets){
            // Keeps shifts clocked in from the start of the from-day through the last millisecond
            // of the to-day (the next day's start less 1 ms), and drops shifts whose
            // clock-in equals clock-out, which have zero length.
            if (tsht.getClockedIn() >= reportSource.getFromDate().getTime() &&
                    tsht.getClockedIn() <= nextDayStart(reportSource.getToDate().getTime()) - 1 &&
                    !Objects.equals(tsht.getClockedIn(), tsht.getClockedOut())){
                shts.add(tsht);
            }
        }
        sheets.clear();
        sheets.addAll(shts);
        // The grouping loop treats each run of neighbouring sheets with the same user id as one
        // user section, so the sort must keep each user's sheets together.
        Collections.sort(sheets, UserTimeSheet.getUserNameLoginLogoutComparator());
        
        if (reportSource.isHourFilterMode()){
            shts.clear();
            
            GregorianCalendar clockinDate = new GregorianCalendar();
            
            // Each clock-in keeps its time of day but is moved onto hourStart's date, and moved
            // one day later if that falls before hourStart. Example: with 09:00 to 17:00, a 12:00
            // clock-in stays on that date and is kept, while an 08:30 one becomes next-day 08:30,
            // past the end, and is dropped.
            int year = reportSource.getHourStart().get(GregorianCalendar.YEAR);
            int month = reportSource.getHourStart().get(GregorianCalendar.MONTH);
            int day = reportSource.getHourStart().get(GregorianCalendar.DAY_OF_MONTH);
            
            long hourStartMs = reportSource.getHourStart().getTimeInMillis();
            long hourEndMs = reportSource.getHourEnd().getTimeInMillis();
            if (hourEndMs < hourStartMs){
                // A window past midnight, such as 22:00 to 02:00, ends on the next day.
                hourEndMs = nextDayStart(hourEndMs);
            }
            
            for(UserTimeSheet tsht : sheets){
                clockinDate.setTimeInMillis(tsht.getClockedIn());
                clockinDate.set(GregorianCalendar.YEAR, year);
                clockinDate.set(GregorianCalendar.MONTH, month);
                clockinDate.set(GregorianCalendar.DAY_OF_MONTH, day);
                if (clockinDate.getTimeInMillis() < hourStartMs){
                    clockinDate.add(GregorianCalendar.DAY_OF_MONTH, 1);
                }
               
                if (clockinDate.getTimeInMillis() >= hourStartMs &&
                        clockinDate.getTimeInMillis() <= hourEndMs &&
                        !Objects.equals(tsht.getClockedIn(), tsht.getClockedOut())){
                    shts.add(tsht);
                }
            }
            // Only sheets inside the window remain, still in sorted order.
            sheets.clear();
            sheets.addAll(shts);
        }

        HolderResult holderStart;
        HolderResult holderGroup = null;
        HolderResult holder;
        HolderResult holderEnd;

        holders = new ArrayList<>();

        // Grand total row; its loginTime field sums shift lengths in milliseconds over all
        // included users, and earned sums their pay.
        HolderResult holderTotal = new HolderResult(TABLE_TOTAL_TOTAL, null, 0, false);
        // Set for a run of sheets whose user id has no matching User, so that run gives no
        // heading, rows or totals.
        boolean dontInclude = false;

        long userId;
        for(int i=0; i < sheets.size(); i++){
            // -1 stands for no previous sheet.
            userId = -1;
            if ((i-1)>=0){
                userId = sheets.get(i-1).getUserId();
            }

            if (sheets.get(i).getUserId() != userId) {

                // Per-user totals and the current day group reset at each new user section.
                totalTime = 0;
                totalEarned = 0;
                holderGroup = null;

                User user = User.findUserById(users, sheets.get(i).getUserId());

                if (user != null) {
                    holderStart = new HolderResult(user.getName(), null, 0, false);
                    holderStart.userName = user.getName();
                    holders.add(holderStart);

                    dontInclude = false;
                } else {
                    dontInclude = true;
                }

            }

            if (!dontInclude) {
                holder = new HolderResult(String.valueOf(" "), null, 0, false);
                holder.nesting = 1;
                holder.loginTime = sheets.get(i).getClockedIn();
                holder.logoutTime = sheets.get(i).getClockedOut();
                holder.userId = sheets.get(i).getUserId();
                holder.earned = sheets.get(i).getEarned();
                holder.userModified = sheets.get(i).getModifiedReason();
                holder.userBy = sheets.get(i).getModifiedUser();


                // Only shifts already clocked out become rows and count toward totals; an open
                // shift is skipped here but still counts in the header's sheet count and first and
                // last clock-in.
                if (!sheets.get(i).getIsClockedIn()) {
                    // A new day group row starts when either the clock-in day or the clock-out day
                    // differs from the current group's. For a shift with a modified reason, the
                    // group's logout is set to its login, so later shifts' clock-out days are
                    // compared against that login day.
                    if (holderGroup == null || !equalDays(new Date(holderGroup.loginTime), new Date(holder.loginTime)) || 
                            !equalDays(new Date(holderGroup.logoutTime), new Date(holder.logoutTime))){
                        holderGroup = new HolderResult(String.valueOf(" "), null, 0, false);
                        holderGroup.loginTime = holder.loginTime;

                        if (holder.userModified == null){
                            holderGroup.logoutTime = holder.logoutTime;
                        } else {
                            holderGroup.logoutTime = holderGroup.loginTime;
                        }

                        holderGroup.setGroup(true);
                        holders.add(holderGroup);
                    }

                    holders.add(holder);

                    totalTime += sheets.get(i).getClockedOut() - sheets.get(i).getClockedIn();
                    totalEarned += sheets.get(i).getEarned();

                    holderTotal.loginTime += sheets.get(i).getClockedOut() - sheets.get(i).getClockedIn();
                    holderTotal.earned += sheets.get(i).getEarned();
                }
            }

            userId = -1;
            // The section closes when the next sheet has another user id or this is the last
            // sheet; the total row stores the user's summed shift length in both loginTime and
            // logoutTime.
            if ((i+1) != sheets.size()){
                userId = sheets.get(i+1).getUserId();
            }
            if (!dontInclude && sheets.get(i).getUserId() != userId){
                holderEnd = new HolderResult(TABLE_TOTAL, null, 0, false);
                holderEnd.loginTime = totalTime;
                holderEnd.logoutTime = totalTime;
                holderEnd.earned = totalEarned;

                holders.add(holderEnd);

                holder = new HolderResult(TABLE_DIVIDER, null, 0, false);
                holders.add(holder);
            }

            firstLogin = Math.min(firstLogin, sheets.get(i).getClockedIn());
            lastLogin = Math.max(lastLogin, sheets.get(i).getClockedIn());

            // The grand total is added after the last sheet even when that sheet's user was
            // skipped, so holders stays empty only when no sheets remain.
            if (i == sheets.size() -1){
                holders.add(holderTotal);
            }
        }

        // With no sheets left, a single divider is the only row.
        if (holders.isEmpty()){
            holder = new HolderResult(TABLE_DIVIDER, null, 0, false);
            holders.add(holder);
        }

        // The order carries header values only: creation time is the earliest clock-in, last
        // update the latest clock-in, and bill number the count of kept sheets, including open
        // shifts and unknown users.
        Order order = new Order();
        order.setCreation_time(firstLogin);
        order.setLast_update_time(lastLogin);
        order.setBill_number(sheets.size());

        ordersToPass = new ArrayList<>();
        ordersToPass.add(order);
       
        hoursReportBuilder = new HoursReportBuilder(holders, getHeader(ordersToPass, getReportTypeName(),
                BaseReportHolder.ReportTypes.REPORT_HOURS), BaseReportHolder.ReportTypes.REPORT_HOURS);
    }


    @Override
    public ReportBuilder getReportBuilder() {
        // Null until init has run.
        return hoursReportBuilder;
    }
}
