/*
 * The application's settings contract: date region and format, currency, tax, theme, logged-in
 * user, database location and maintenance timestamps, backups, web credentials, keyboard options
 * and language. FormatterUtils compares getDateRegion with CommonSettings.EU_DATE, uses
 * getStringDateFormat as the start of a SimpleDateFormat pattern, and passes getCurrencyCode to
 * Currency.getInstance. The setters change state in memory, and save persists it, while
 * loadCommonSettings fills values from a DataService.
 */
package com.zaldevik.bl;

import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.service.DataService;

import java.io.File;

public interface SettingsFacade {

    /**
     * LIGHT_THEME and DARK_THEME are int codes, the same type that getTheme returns.
     */
    int LIGHT_THEME = 0;
    int DARK_THEME = 1;
    /**
     * This value is fixed at the smallest possible long.
     */
    long ALL_TICKET_WAITER_ID = Long.MIN_VALUE;

    //DATE
    int getDateRegion();

    /**
     * This string must be a valid SimpleDateFormat pattern, because FormatterUtils adds time
     * fields to it and compiles the result.
     */
    String getStringDateFormat();

    String getCssPath();

    String getRemoteDatabaseIp();

    int getRemoteDatabasePort();

    // MENU
    String getCurrencyCode();

    double getDefaultTaxPercentage();

    User getCurrentlyLoggedUser();

    boolean isTaxIncludedInMenu();

    String getPcUUID();

    String getCouchDbInstallPath();

    long getLastMeasuredDbSize();

    void setLastDatabaseCompactTime(long lastDatabaseCompactTime);

    void setLastMeasuredDbSize(long lastMeasuredDbSize);

    void setLastViewsCompactTime(long lastViewsCompactTime);

    void setLastViewCleanupTime(long lastViewCleanupTime);

    File getBackupsPath();

    void setLastAutoBackupTs(long lastAutoBackupTs);

    long getLastAutoBackupTs();

    void save();

    void loadCommonSettings(DataService dataService);

    String getWebUserLogin();

    String getWebUserPassword();

    void setMaster(boolean master);

    boolean isMaster();

    void setWebUserLogin(String webUserLogin);

    void setWebUserPassword(String webUserPassword);

    int getTheme();

    boolean isShowVirtualKeyboard();

    double getVirtualKeyboardScale();

    void setVirtualKeyboardScale(double virtualKeyboardScale);

    boolean isShowExtraInfoLabels();

    LanguageInfo getLanguageInfo();

}
