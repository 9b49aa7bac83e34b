/*
 * A record of one work shift of one user, with clock-in and clock-out times in epoch milliseconds,
 * an hourly cost and audit notes on who changed it and why. Each time passes through trimToMinutes
 * in the constructor and in both time setters, so stored times are always whole minutes. Earnings
 * are derived from the stored times and a rate on demand. Static helpers filter a list by user or
 * by a date window, total the shift durations inside a window, and supply comparators for sorting
 * by user id, by name or by clock-in.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.zaldevik.bl.functions.BlPredicate;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserTimeSheet extends RevisionedObject {

    public final static String ID_PREFIX = "ts";

    public double getUserCost() {
        return userCost;
    }

    public void setUserCost(double userCost) {
        this.userCost = userCost;
    }

    private static long trimToMinutes(long millis) {
        // Converts to whole minutes, dropping seconds and milliseconds, then back. Example: 90,500
        // ms becomes 1 minute and is stored as 60,000 ms.
        return TimeUnit.MILLISECONDS.convert(TimeUnit.MINUTES.convert(millis, TimeUnit.MILLISECONDS), TimeUnit.MINUTES);
    }

    private long userId; //User database id
    private String userName;
    private long clockedIn; //UNIX Time
    private long clockedOut; //UNIX Time
    /**
     * Kept separately from the times; nothing here derives it from clockedOut.
     */
    private boolean isClockedIn;
    private double userCost;
    private String modifiedReason;
    private String modifiedUser;

    public UserTimeSheet() {
    }

    public UserTimeSheet(long clockedIn, long clockedOut, boolean isClockedIn, long userId, double price, String userName) {
        this();
        // The id is the prefix, the user id, an underscore and the current time in milliseconds,
        // so for user 7 it reads "ts7_" followed by that time; two sheets built for one user
        // within the same millisecond get the same id.
        setId(ID_PREFIX + userId + "_" + new Date().getTime());
        this.clockedIn = trimToMinutes(clockedIn);
        this.clockedOut = trimToMinutes(clockedOut);
        this.isClockedIn = isClockedIn;
        this.userCost = price;
        this.userName = userName;
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getClockedIn() {
        return clockedIn;
    }

    public void setClockedIn(long clockedIn) {
        this.clockedIn = trimToMinutes(clockedIn);
    }

    public long getClockedOut() {
        return clockedOut;
    }

    public void setClockedOut(long clockedOut) {
        this.clockedOut = trimToMinutes(clockedOut);
    }

    public boolean getIsClockedIn() {
        return isClockedIn;
    }

    public void setIsClockedIn(boolean clockedIn) {
        this.isClockedIn = clockedIn;
    }

    @JsonIgnore
    public double getEarned() {
        // Uses the stored userCost as the hourly rate; excluded from JSON, so it is recomputed
        // after loading.
        return calculateEarned(this.userCost);
    }

    public String getModifiedReason() {
        return modifiedReason;
    }

    public void setModifiedReason(String modifiedReason) {
        this.modifiedReason = modifiedReason;
    }

    public String getModifiedUser() {
        return modifiedUser;
    }

    public void setModifiedUser(String modifiedUser) {
        this.modifiedUser = modifiedUser;
    }

    @JsonIgnore
    public double calculateEarned(double price) {

        //Duration between clocked in time and clocked out time in minutes:
        double timeWorkedInMinutes = ((this.clockedOut - this.clockedIn) / (1000.0 * 60.0));

        //Hourly rate to minute rate:
        double earnedPerMinute = price / 60.0;

        // Multiplying by 100 and dividing by 100 leaves the value unchanged, with no rounding.
        // Example: 09:00 to 11:30 is 150 minutes; at a rate of 12, that gives 0.2 per minute,
        // times 150, which is 30. If clockedOut is before clockedIn, the result is negative.
        return earnedPerMinute * timeWorkedInMinutes * 100.0 / 100.0;
    }


    @JsonIgnore
    public static Comparator getIdLoginLogoutComparator() {
        // Sorts ascending by user id, then by clock-in, then by clock-out. Objects.equals compares
        // the boxed longs by value.
        return new Comparator<UserTimeSheet>() {
            @Override
            public int compare(UserTimeSheet left, UserTimeSheet right) {
                if (!Objects.equals(left.getUserId(), right.getUserId())) {
                    return Long.compare(left.getUserId(), right.getUserId());
                } else if (!Objects.equals(left.getClockedIn(), right.getClockedIn())) {
                    return Long.compare(left.getClockedIn(), right.getClockedIn());
                } else {
                    return Long.compare(left.getClockedOut(), right.getClockedOut());
                }
            }
        };
    }

    @JsonIgnore
    public static Comparator<UserTimeSheet> getUserNameLoginLogoutComparator() {
        return new Comparator<UserTimeSheet>() {
            @Override
            public int compare(UserTimeSheet left, UserTimeSheet right) {
                // When the user ids differ, ordering falls to the names compared without case, and
                // two users with the same name are then ordered by user id. A null name throws.
                if (!Objects.equals(left.getUserId(), right.getUserId())) {
                    int byName = left.getUserName().compareToIgnoreCase(right.getUserName());
                    return byName != 0 ? byName : Long.compare(left.getUserId(), right.getUserId());
                } else if (!Objects.equals(left.getClockedIn(), right.getClockedIn())) {
                    // Within one user, ties fall back to clock-in and then clock-out, ascending,
                    // as in the id comparator.
                    return Long.valueOf(left.getClockedIn()).compareTo(right.getClockedIn());
                } else {
                    return Long.valueOf(left.getClockedOut()).compareTo(right.getClockedOut());
                }
            }
        };
    }

    @JsonIgnore
    private static List<UserTimeSheet> filterTimeSheets(List<UserTimeSheet> timeSheets, BlPredicate<UserTimeSheet> filterFunction) {
        // Returns a new list in input order and leaves the input unchanged; an empty input gives
        // an empty list.
        List<UserTimeSheet> results = new ArrayList<>();
        for (UserTimeSheet timeSheet : timeSheets) {
            if (filterFunction.test(timeSheet)) {
                results.add(timeSheet);
            }
        }
        return results;
    }

    @JsonIgnore
    public static List<UserTimeSheet> filterTimeSheetsByUser(final User user, List<UserTimeSheet> timeSheets) {
        return filterTimeSheets(timeSheets, new BlPredicate<UserTimeSheet>() {
            @Override
            public boolean test(UserTimeSheet userTimeSheet) {
                // Matches the sheet's stored user id against the user's numeric id; the user's
                // name plays no part.
                return userTimeSheet.getUserId() == user.getNumericId();
            }
        });
    }

    @JsonIgnore
    public static List<UserTimeSheet> filterTimeSheetsByDate(List<UserTimeSheet> timeSheets, final long dateStart, final long dateEnd) {
        return filterTimeSheets(timeSheets, new BlPredicate<UserTimeSheet>() {
            @Override
            public boolean test(UserTimeSheet userTimeSheet) {
                // Both bounds are inclusive. A sheet is kept when it starts no later than dateEnd
                // and either starts or ends at or after dateStart, so shifts overlapping the start
                // stay in. Example, window 10:00 to 12:00: 09:00–10:30 is kept, 08:00–09:00 and
                // 12:30–13:00 are dropped.
                return (userTimeSheet.getClockedIn() >= dateStart || userTimeSheet.getClockedOut() >= dateStart)
                        && userTimeSheet.getClockedIn() <= dateEnd;
            }
        });
    }

    @JsonIgnore
    public static long computeTotalTimeSheetTimeByDate(List<UserTimeSheet> timeSheets, final long dateStart, final long dateEnd) {
        long total = 0;
        for (UserTimeSheet userTimeSheet : timeSheets) {
            if ((userTimeSheet.getClockedIn() >= dateStart || userTimeSheet.getClockedOut() >= dateStart)
                    && userTimeSheet.getClockedIn() <= dateEnd) {
                // Adds each matching sheet's whole duration in milliseconds, not only the part
                // inside the window: with the window starting at 10:00, a 09:00–10:30 shift adds
                // 90 minutes, not 30.
                total += userTimeSheet.getClockedOut() - userTimeSheet.getClockedIn();
            }
        }
        return total;
    }

    @JsonIgnore
    public static Comparator<UserTimeSheet> getClockedInComparator() {
        return new Comparator<UserTimeSheet>() {
            @Override
            public int compare(UserTimeSheet o1, UserTimeSheet o2) {
                // Orders by clock-in alone, ascending, reading the field directly.
                return Long.compare(o1.clockedIn, o2.clockedIn);
            }
        };
    }
}
