package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.beans.UserTimeSheet;

import java.io.File;

/**
 * Utils class for report work.
 */
public final class ReportUtils {

    private ReportUtils() {

    }

    /**
     * Calculates money by employee tSheet.
     * @param timeSheet - timesheet which wrapping
     * @param startDate - start date in millis
     * @param endDate - end date in millis
     * @return - money for work
     */
    public static strictfp long calculateEmployeeCost(UserTimeSheet timeSheet, long startDate, long endDate) {
        // Return 0 when the shift lies fully outside the range.
        if (notCoverTime(startDate, endDate, timeSheet)) {
            return 0;
        }
        long startInterval = Math.max(timeSheet.getClockedIn(), startDate);
        long endInterval = Math.min(timeSheet.getClockedOut(), endDate);

        // Pays the overlapping share of earnings times 100, e.g. a 4-hour shift earning 2000 with
        // 1 hour in range gives 2000*1/4/0.01 = 50000. A zero-length shift divides by zero.
        return (long)((endInterval - startInterval) * timeSheet.getEarned() / ((timeSheet.getClockedOut() - timeSheet.getClockedIn()) * 0.01));
    }

    /**
     * If timesheet entry don't cover time interval.
     * @param startDate - start date in millis
     * @param endDate - end date in millis
     * @param timeSheet - timesheet which wrapping
     * @return - true if clock in time and clock out time not cover time interval
     */
    public static boolean notCoverTime(long startDate, long endDate, UserTimeSheet timeSheet) {
        return timeSheet.getClockedIn() > endDate
                || timeSheet.getClockedOut() < startDate;
    }

    /**
     * Checks the timesheet entry clock in and clock out times against the given date.
     * @param startDate - start date in millis
     * @param timeSheet - timesheet which wrapping
     * @return - true if clock in time is not lower than the date and clock out time is not greater than the date.
     */
    public static boolean manualTSheetTime(long startDate, UserTimeSheet timeSheet) {
        // True only when clock-in and clock-out both equal startDate, or clock-out precedes
        // clock-in.
        return timeSheet.getClockedIn() >= startDate &&
                timeSheet.getClockedOut() <= startDate;
    }

    public static File createReportsDirectoryIfNotExists() {
        String userHomeFolder = System.getProperty("user.home");
        File checkFolder = new File(userHomeFolder + "/Desktop" + "/Reports/");
        if(!(checkFolder.exists())) {
            if (!checkFolder.mkdirs()) {
                throw new RuntimeException("Could not create directory " + checkFolder.toPath().toAbsolutePath().toString());
            }
        }
        return checkFolder;

    }

    public static String constructReportFilename(String prefix, String extension) {
        // The extension must be empty or start with a dot, e.g. ("sales", ".csv") gives
        // "sales1700000000000.csv".
        if (extension.isEmpty() || extension.startsWith(".")) {
            return prefix + System.currentTimeMillis() + extension;
        }
        throw new IllegalArgumentException("Extension is invalid.");
    }
}
