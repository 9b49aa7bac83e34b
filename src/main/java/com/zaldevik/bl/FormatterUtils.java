/*
 * Turns millisecond timestamps, durations, cent amounts, percents and numeric input strings into
 * display text, and does some small null defaulting. Date patterns are picked by the settings'
 * date region: the EU pattern when it equals CommonSettings.EU_DATE, the US pattern otherwise.
 * Some patterns are built from the settings' own date-format string instead. Money paths divide
 * cents by 100 and format through formatPrice, and the currency variants put the settings'
 * currency symbol in front. Every date method builds a new SimpleDateFormat per call, so no
 * formatter instance is shared between calls or threads.
 */
package com.zaldevik.bl;

import com.zaldevik.bl.beans.CommonSettings;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;

public class FormatterUtils {

    /**
     * Each EU/US pair holds the same fields in a different order: EU puts the day before the
     * month, US puts the month before the day.
     */
    private static final String EU_DATE_FORMAT_STRING = "EEE dd MMM. yyyy";
    private static final String US_DATE_FORMAT_STRING = "EEE MMM. dd yyyy";

    private static final String EU_HOURS_REPORT_DATE_FORMAT_STRING = "dd.MM.yy HH:mm";
    private static final String US_HOURS_REPORT_DATE_FORMAT_STRING = "MM.dd.yy HH:mm";

    private static final String EU_DAY_FORMAT_STRING = "dd.MM.yy";
    private static final String US_DAY_FORMAT_STRING = "MM.dd.yy";

    /**
     * This is the same pattern that buildDateHoursString uses as a literal.
     */
    public static final String DATE_HOUR_FORMAT_STRING = "HH:mm";

    private static final String EU_FULL_DATE_FORMAT_STRING = "dd. MMM. yyyy. HH:mm:ss";
    private static final String US_FULL_DATE_FORMAT_STRING = "MMM. dd. yyyy. HH:mm:ss";

    /*DATES*/
    public static String buildReportFullDateString(long dateTime, SettingsFacade settings) {
        // A zero timestamp means no date and gives an empty string, not the epoch.
        if (dateTime == 0) {
            return "";
        }
        // Month and day names come from the JVM default locale, and the hours from the default
        // time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getFullDateStringFormat(settings));
        dateFormat.format(new Date(dateTime));
        return dateFormat.format(new Date(dateTime));
    }

    private static String getFullDateStringFormat(SettingsFacade settings) {
        String dateFormat;
        // Any region value other than CommonSettings.EU_DATE falls to the US pattern.
        if (settings.getDateRegion() == CommonSettings.EU_DATE) {
            dateFormat = FormatterUtils.EU_FULL_DATE_FORMAT_STRING;
        } else {
            dateFormat = FormatterUtils.US_FULL_DATE_FORMAT_STRING;
        }
        return dateFormat;

    }

    /**
     * Same as buildReportFullDateString but with the weekday name first. The patterns are inline
     * literals, not the constants above.
     */
    public static String buildFullDateWithDayNameString(long dateTime, SettingsFacade settings) {
        if (dateTime == 0) {
            return "";
        }
        SimpleDateFormat dateFormat;
        if (settings.getDateRegion() == CommonSettings.EU_DATE) {
            dateFormat = new SimpleDateFormat("EEE dd. MMM. yyyy. HH:mm:ss");
        } else {
            dateFormat = new SimpleDateFormat("EEE MMM. dd. yyyy. HH:mm:ss");
        }
        dateFormat.format(new Date(dateTime));
        return dateFormat.format(new Date(dateTime));
    }

    /**
     * Gives the clock time of the timestamp in the default time zone, not a duration; 0 gives
     * midnight UTC shifted to that zone.
     */
    public static String buildFullTimeString(long dateTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        dateFormat.format(new Date(dateTime));
        return dateFormat.format(new Date(dateTime));
    }

    public static String formatTotal(long total, boolean withCurrency, SettingsFacade settings) {
        // Zero cents prints "Free"; otherwise, for example, 1999 gives "19.99", or the currency
        // symbol, a no-break space and "19.99".
        return total == 0 ? "Free" :
                withCurrency ? formatLongPriceCurr(total, settings) : formatLongPrice(total);
    }


    /*PRICE*/
    public static String formatPrice(Long price) {
        // Input is in cents, so 1234 becomes 12.34 and then "12.34". Auto-unboxing throws
        // NullPointerException on a null Long.
        return formatPrice(price / 100.0);
    }

    public static String formatPrice(long price) {
        return formatPrice(price / 100.0);
    }

    public static String formatPrice(double price) {
        // Defaults to FLOOR, which truncates toward negative infinity: 2.999 gives "2.99" and
        // -2.991 gives "-3.00".
        return formatPrice(price, RoundingMode.FLOOR);
    }

    public static String formatPrice(double price, RoundingMode roundingMode) {
        // The pattern has no minimum integer digit, so 0.5 prints as ".50". The separator follows
        // the default locale's symbols.
        DecimalFormat df = new DecimalFormat("#.##");

        // Always show the fraction, e.g. "5.00" instead of "5"
        df.setDecimalSeparatorAlwaysShown(true);

        // Together with the pattern, this pads to exactly two decimals: 5 gives "5.00" and 5.1
        // gives "5.10".
        df.setMinimumFractionDigits(2);
        df.setRoundingMode(roundingMode);
        return df.format(price);
    }

    public static String formatLongPriceCurr(long price, SettingsFacade settings) {
        return formatPriceCurrency(price / 100.0, settings);
    }

    public static String formatPriceCurrency(double price, SettingsFacade settings) {
        return formatPriceCurrency(price, RoundingMode.FLOOR, settings);
    }

    public static String formatPriceCurrency(double price, RoundingMode roundingMode, SettingsFacade settings) {
        String currencySymbol = getCurrencySymbol(settings);
        // The no-break space keeps the symbol and amount on one line.
        return String.format("%s\u00a0%s", currencySymbol, formatPrice(price, roundingMode));
    }

    /**
     * The price text is used as given, with no parsing or rounding.
     */
    public static String formatPriceCurrency(String price, SettingsFacade settings) {
        String currencySymbol = getCurrencySymbol(settings);
        return String.format("%s\u00a0%s", currencySymbol, price);
    }

    public static String formatLongPrice(long price) {
        return formatPrice(price / 100.0);
    }

    public static String formatReportPrice(double price) {
        // Right-aligned in a field of at least seven characters, so 3.5 gives "   3.50". The
        // decimal mark follows the default locale.
        return String.format("%7.2f", price);
    }


    /*PERCENT*/

    public static String formatIntPercent(double percent) {
        // Rounds half up to a whole number, so 12.5 gives "13%".
        return String.format("%.0f%%", percent);
    }

    public static String formatSimpelPercent(double percent) {
        // Uses Double.toString, so 12.5 gives "12.5%" and 12 gives "12.0%".
        return String.format("%s%%", percent);
    }

    public static String formatDblPercent(double percent) {
        // Expects a fraction, so 0.125 gives "12.50%".
        return String.format("%.2f%%", percent * 100);
    }


    public static String buildDateString(long dateTime, SettingsFacade settings) {
        // Unlike the full-date builders, 0 is formatted as the epoch rather than returned as
        // empty.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getDateFormatString(settings));

        return dateFormat.format(new Date(dateTime));
    }

    private static String getDateFormatString(SettingsFacade settings) {
        String dateFormat;
        if (settings.getDateRegion() == CommonSettings.EU_DATE) {
            dateFormat = FormatterUtils.EU_DATE_FORMAT_STRING;
        } else {
            dateFormat = FormatterUtils.US_DATE_FORMAT_STRING;
        }
        return dateFormat;

    }

    // HELPER METHODS
    public static String buildHoursString(long dateTime) {
        // The long division drops partial minutes before the double conversion. For example,
        // 5,430,000 ms gives 90 minutes, so 1 hour and 30 minutes, and the result is "01 h. 30
        // m.".
        double totalMin = dateTime / 60000;
        int totalHours = (int) (totalMin / 60);
        int minutes = (int) (totalMin - totalHours * 60);

        StringBuilder builder = new StringBuilder();
        // Pads to two digits only below ten, so 125 hours prints as "125".
        builder.append(totalHours < 10 ? "0" : "").append(totalHours).append(" h. ")
                .append(minutes < 10 ? "0" : "").append(minutes).append(" m.");
        return builder.toString();
    }

    public static String buildHoursWithSecString(long dateTime) {
        // For example, 3,725,000 ms gives 5 seconds (3725 % 60), 2 minutes (62 % 60) and 1 hour,
        // so the result is "01:02:05".
        int sec = (int) (dateTime / 1000) % 60;
        int min = (int) (dateTime / 60000 % 60);
        int hours = (int) (dateTime / 3600000);

        StringBuilder builder = new StringBuilder();
        builder.append(hours < 10 ? "0" : "").append(hours).append(":")
                .append(min < 10 ? "0" : "").append(min).append(":")
                .append(sec < 10 ? "0" : "").append(sec);
        return builder.toString();
    }


    public static String buildHoursReportString(long dateTime, SettingsFacade settings) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(getHoursReportDateFormatString(settings));

        return dateFormat.format(new Date(dateTime));
    }

    private static String getHoursReportDateFormatString(SettingsFacade settings) {
        String dateFormat;
        if (settings.getDateRegion() == CommonSettings.EU_DATE) {
            dateFormat = FormatterUtils.EU_HOURS_REPORT_DATE_FORMAT_STRING;
        } else {
            dateFormat = FormatterUtils.US_HOURS_REPORT_DATE_FORMAT_STRING;
        }
        return dateFormat;
    }

    private static String getDayReportDateFormatString(SettingsFacade settings) {
        String dateFormat;
        if (settings.getDateRegion() == CommonSettings.EU_DATE) {
            dateFormat = FormatterUtils.EU_DAY_FORMAT_STRING;
        } else {
            dateFormat = FormatterUtils.US_DAY_FORMAT_STRING;
        }
        return dateFormat;
    }


    public static String buildHoursShortString(long dateTime) {
        double totalMin = dateTime / 60000;
        int totalHours = (int) (totalMin / 60);
        int minutes = (int) (totalMin - totalHours * 60);

        StringBuilder builder = new StringBuilder();
        // The hours are not padded, so 90 minutes gives "1:30".
        builder.append(totalHours).append(":").append(minutes < 10 ? "0" : "").append(minutes);
        return builder.toString();
    }

    public static String buildHoursShortFullString(long dateTime, ResourcesFacade resources) {
        double totalMin = dateTime / 60000;
        int totalHours = (int) (totalMin / 60);
        int minutes = (int) (totalMin - totalHours * 60);

        StringBuilder builder = new StringBuilder();
        // Zero hours leaves out the hour part. Hour counts of one or less use the singular key and
        // larger counts use the plural key.
        if (totalHours != 0) {
            builder.append(totalHours);
            if (totalHours <= 1)
                builder.append(" ")
                        .append(resources.getResources().getString("time_units_hour_string_single"))
                        .append(" ");
            else
                builder.append(" ")
                        .append(resources.getResources().getString("time_units_hour_string_plural"))
                        .append(" ");
        }

        // The minute unit always uses the singular key and is appended with no space, so 125
        // minutes gives 2, the plural hour word, then "5" and the minute word.
        builder.append(minutes)
                .append(resources.getResources().getString("time_units_min_string_single"));
        return builder.toString();
    }

    public static String buildHoursShortestFullString(long dateTime, ResourcesFacade resources) {
        double totalMin = dateTime / 60000;
        int totalHours = (int) (totalMin / 60);
        int minutes = (int) (totalMin - totalHours * 60);

        StringBuilder builder = new StringBuilder();
        // For example, 125 minutes gives 2 and the hour letter, a space, then 5 and the minute
        // letter. Under one hour, only the minutes appear.
        if (totalHours != 0) {
            builder.append(totalHours)
                    .append(resources.getResources().getString("time_units_hour_letter"))
                    .append(" ");
        }

        builder.append(minutes)
                .append(resources.getResources().getString("time_units_min_letter"));
        return builder.toString();
    }

    public static String buildTotalHoursFullString(long dateTime, ResourcesFacade resources) {
        // The first line is decimal hours to two places. For example, 5,400,000 ms gives "1.50",
        // then a line break and "(1" with the hour letter, ":30" with the minute letter and ")".
        String percentTime = String.format("%.2f", ((double) dateTime / (3600000.0)));

        double totalMin = dateTime / 60000;
        int totalHours = (int) (totalMin / 60);
        int minutes = (int) (totalMin - totalHours * 60);

        StringBuilder builder = new StringBuilder();
        builder.append(percentTime)
                .append("\n(");
        if (totalHours != 0)
            builder.append(totalHours).append(
                    resources.getResources().getString("time_units_hour_letter_caps")
            )
                    .append(":");
        builder.append(minutes).append(
                resources.getResources().getString("time_units_min_letter_caps")
        )
                .append(")");
        return builder.toString();
    }

    public static String buildDateDayString(long dateTime, SettingsFacade settings) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(getDayReportDateFormatString(settings));
        dateFormat.format(new Date(dateTime));
        return dateFormat.format(new Date(dateTime));
    }

    public static String buildDateHoursString(long dateTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        dateFormat.format(new Date(dateTime));
        return dateFormat.format(new Date(dateTime));
    }

    public static String buildDateDefFullString(long dateTime, SettingsFacade settings) {
        // The pattern comes from the settings' date format with " - HH:mm:ss" added. An invalid
        // stored format makes the SimpleDateFormat constructor throw IllegalArgumentException.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getTicketsTabTableOrdersFormat(settings));
        dateFormat.format(new Date(dateTime));
        return dateFormat.format(new Date(dateTime));
    }

    private static String getTicketsTabTableOrdersFormat(SettingsFacade settings) {
        return settings.getStringDateFormat() + " - HH:mm:ss";
    }

    private static String getMarketingSettingsPromoFormat(SettingsFacade settings) {
        return settings.getStringDateFormat() + " - HH:mm";
    }

    /**
     * Takes a Date object, not a long. Its pattern is the settings' date format followed by " -
     * HH:mm".
     */
    public static String buildMarketingDateString(Date date, SettingsFacade settings) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(getMarketingSettingsPromoFormat(settings));
        return dateFormat.format(date);
    }

    public static boolean verifyLongInput(String inputValue) {
        if (inputValue != null) {
            if (inputValue.equals("")) {
                // An empty string counts as zero, so "" is valid. Null, "12a" and values outside
                // the long range give false.
                inputValue = String.valueOf("0");
            }
            try {
                Long.parseLong(inputValue);
                return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static long getVerifiedLongInput(String inputValue) {
        // Null returns -1. Unlike verifyLongInput, an empty string is not treated as zero here: it
        // throws, like any other unparsable text.
        long num = -1;
        if (inputValue != null) {
            try {
                num = Long.parseLong(inputValue);
            } catch (NumberFormatException ex) {
                throw new NumberFormatException();
            }
        }
        return num;
    }

    public static String getCurrencySymbol(SettingsFacade settings) {
        String currencySymbol;
        // The code must be a valid ISO 4217 code, or Currency.getInstance throws.
        Currency currency = Currency.getInstance(settings.getCurrencyCode());
        currencySymbol = currency.getSymbol();
        // getSymbol uses the default locale and can return the ISO code itself; these branches
        // swap those codes for a sign.
        if (currencySymbol.equals("USD")) {
            currencySymbol = "$";
        } else if (currencySymbol.equals("EUR")) {
            currencySymbol = "€";
        } else if (currencySymbol.equals("GBP")) {
            // Fullwidth pound sign
            currencySymbol = "￡";
        }

        return currencySymbol;
    }

    public static String emptyStringIfNull(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }

    public static String defaultColorIfNull(String value) {
        if (value == null) {
            // A null colour falls back to a fixed hex colour string.
            return "#4b78a6";
        }
        return value;
    }

}
