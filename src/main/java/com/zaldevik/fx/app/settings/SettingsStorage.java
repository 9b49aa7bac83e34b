/*
 * Keeps the desktop app's settings in two layers. Per-machine values are plain fields persisted
 * through java.util.prefs Preferences. Shared values live in a CommonSettings bean that is read
 * and written through a DataService. getInstance builds one shared instance on first use and loads
 * the per-machine values at once; save writes them back through a PreferencesAdapter, and dump
 * writes the same keys to a stream. CommonSettings accessors go through getCommonSettings, which
 * throws until loadCommonSettings has run, and each of their setters saves immediately, while
 * field setters change memory only until save is called.
 */
package com.zaldevik.fx.app.settings;

import com.zaldevik.bl.ColorManager;
import com.zaldevik.bl.LanguageInfo;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.beans.CommonSettings;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.SettingsPackage;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.io.BaseEncoding;

import java.io.File;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class SettingsStorage implements SettingsFacade {

    private static final String VIRTUAL_KEYBOARD_SCALE = "virtualKeyboardScale";
    /**
     * Colour codes for the table font; DEFAULT_COLOR is what load uses when no table font colour
     * is stored.
     */
    public static final int DEFAULT_COLOR = 0;
    public static final int BLACK_COLOR = 1;
    public static final int WHITE_COLOR = 2;
    /**
     * 40 tables per page times 5 pages gives 200 tables, the same figure as MAX_TABLE_NUMBER.
     */
    public static final int TABLE_VIEW_TABLES_PER_PAGE = 40;
    public static final int TABLE_VIEW_PAGES_COUNT = 5;
    public static final int MAX_TABLE_NUMBER = 200;
    /**
     * Fallback rate returned by getDefaultTaxPercentage when CommonSettings holds no percentage.
     */
    private static final double DEFAULT_TAX_PERCENTAGE = 6.0;
    /**
     * Used by load as the default for both product and table font size when no preference is
     * stored.
     */
    private static final int DEFAULT_FONT_SIZE = 18;

    /**
     * Changes memory only; the value reaches the store on the next save, and load supplies 1.25
     * when none is stored.
     */
    @Override
    public void setVirtualKeyboardScale(double virtualKeyboardScale) {
        this.virtualKeyboardScale = virtualKeyboardScale;
    }

    public static enum OperatingSystem {
        Windows, Linux, MacOS, Unknown
    }

    /**
     * Matches substrings of the lowercased os.name in a fixed order, and the first match wins, so
     * "win" is tested before the Unix names. For example, "Linux" contains "nux" and gives Linux,
     * and "Mac OS X" matches none of the earlier tests and gives MacOS. getAppDataPath and the
     * directory methods below do their own "WIN" test and do not use this.
     */
    public static OperatingSystem getOperatingSystem() {
        final String operSys = System.getProperty("os.name").toLowerCase();
        if (operSys.contains("win")) {
            return OperatingSystem.Windows;
        } else if (operSys.contains("nix") || operSys.contains("nux")
                || operSys.contains("aix")) {
            return OperatingSystem.Linux;
        } else if (operSys.contains("mac")) {
            return OperatingSystem.MacOS;
        } else {
            return OperatingSystem.Unknown;
        }

    }

    /**
     * Loaded during class initialisation and used by the static block for the native and localised
     * names of every language except English; a missing key makes getString throw
     * MissingResourceException there.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.zaldevik.fx.app.bundles.untranslate");

    /**
     * Key material shared by encrypt and decrypt; a value encrypted under one key cannot be read
     * back under another, so changing it affects web user passwords already in the preference
     * store.
     */
    private static final String ENC_KEY = "CHANGEME";
    /**
     * English is both the first supported language and the fallback from getLanguageInfo when the
     * stored code matches no entry.
     */
    private static final LanguageInfo DEFAULT_LANGUAGE =
            new LanguageInfo("en", "English", "English");
    /**
     * getSupportedLanguages returns this same list object, so the insertion order in the static
     * block is the order callers see.
     */
    private static final List<LanguageInfo> SUPPORTED_LANGUAGES = new ArrayList<>();

    static {
        SUPPORTED_LANGUAGES.add(DEFAULT_LANGUAGE);
        SUPPORTED_LANGUAGES.add(
                new LanguageInfo("nl", resourceBundle.getString("dutch"), resourceBundle.getString("nederlands")));
        SUPPORTED_LANGUAGES.add(
                new LanguageInfo("pt", resourceBundle.getString("portuguese"), resourceBundle.getString("portugues")));
        SUPPORTED_LANGUAGES.add(
                new LanguageInfo("de", resourceBundle.getString("german"), resourceBundle.getString("deutsch")));
        SUPPORTED_LANGUAGES.add(
                new LanguageInfo("fr", resourceBundle.getString("french"), resourceBundle.getString("francais")));
        SUPPORTED_LANGUAGES.add(
                new LanguageInfo("es", resourceBundle.getString("spanish"), resourceBundle.getString("espanol")));
        SUPPORTED_LANGUAGES.add(
                new LanguageInfo("it", resourceBundle.getString("italian"), resourceBundle.getString("italiano")));
        SUPPORTED_LANGUAGES.add(
                new LanguageInfo("mk", resourceBundle.getString("macedonian"), resourceBundle.getString("macedonian_native")));
        SUPPORTED_LANGUAGES.add(
                new LanguageInfo("th", resourceBundle.getString("thai"), resourceBundle.getString("thai_native")));
    }

    /**
     * With hh and a the US time is 12-hour, and with HH the EU time is 24-hour; 14:05 formats as
     * 02:05 with a PM marker in the US pattern and as 14:05 in the EU pattern.
     */
    private static final String US_DATE_FORMAT = "MM/dd/yy";
    private static final String EU_DATE_FORMAT = "dd/MM/yy";
    private static final String US_TIME_FORMAT = "hh:mm a";
    private static final String EU_TIME_FORMAT = "HH:mm";
    /**
     * Joined into the app data path; on non-Windows systems both are lowercased before joining.
     */
    private static final String COMPANY_NAME = "Examplesoft";
    private static final String APP_NAME = "ExampleApp";
    private static final String LOGS_DIR = "Logs";
    private static final String BACKUPS_DIR = "Backups";
    private int serverPort;

    private int newServerPort;
    private String databaseName;
    private Long restaurant_id;
    private String restaurant_name;

    /**
     * Kept trimmed by setRemoteDatabaseIp; null stands for no remote database host.
     */
    private String remoteIp;
    private int remotePort;
    private boolean isForcePay = false;
    private boolean isAskPrintBill = false;
    private boolean showVirtualKeyboard = false;
    private boolean showExtraInfoLabels = false;
    private boolean appLoggedIn;
    private User currentlyLoggedUser;
    private String pcUUID;
    private String webUserLogin = null;
    /**
     * Holds the encrypted Base64 form, not the plain password; only getWebUserPassword decrypts
     * it.
     */
    private String webUserPassword = null;
    private String webUserId = null;
    private boolean master;
    private String localIp;
    private boolean showDelayMeter = false;
    private boolean firstRun = false;
    private int downloadedUpdate;
    /**
     * Short language code, or null while no language has been chosen; setCountryLanguage fills it
     * only in the null case.
     */
    private String language;
    /**
     * These maintenance times and the measured size load as 0 when never stored.
     */
    private long lastDatabaseCompactTime;
    private long lastViewsCompactTime;
    private long lastViewCleanupTime;
    private long lastMeasuredDbSize;
    private String couchDbInstallPath;

    private String activeBillsPrinter;
    private String activeRemarkTag;

    private String lastFileChooserDirectory = null;

    /**
     * timestamp of last auto backup
     */
    private long lastAutoBackupTs = 0;

    /**
     * uuid of last restore file
     */
    private String lastRestoreUuid = null;
    private String dynamoPullUuid = null;
    private boolean accessedMenuDisplaySettings;
    private String cashDrawerName;
    private double virtualKeyboardScale;
    /**
     * Only loadCommonSettings sets these, so after setDateRegion they keep the earlier formats
     * until loadCommonSettings runs again.
     */
    private final ObjectProperty<DateFormat> dateFormat = new SimpleObjectProperty<>();
    private final ObjectProperty<DateFormat> timeFormat = new SimpleObjectProperty<>();
    /**
     * Boxed, but saveToPreferences passes them to putInt, so they must be non-null before save;
     * load always fills them with a stored value or DEFAULT_FONT_SIZE.
     */
    private Integer productFontSize;
    private Integer tableFontSize;


    public String getLastFileChooserDirectory() {
        return lastFileChooserDirectory;
    }

    public void setLastFileChooserDirectory(String lastFileChooserDirectory) {
        this.lastFileChooserDirectory = lastFileChooserDirectory;
    }

    @Override
    public long getLastAutoBackupTs() {
        return lastAutoBackupTs;
    }

    @Override
    public void setLastAutoBackupTs(long lastAutoBackupTs) {
        this.lastAutoBackupTs = lastAutoBackupTs;
    }

    public String getLastRestoreUuid() {
        return lastRestoreUuid;
    }

    public void setLastRestoreUuid(String lastRestoreUuid) {
        this.lastRestoreUuid = lastRestoreUuid;
    }

    public String getDynamoPullUuid() {
        return dynamoPullUuid;
    }

    public void setDynamoPullUuid(String dynamoPullUuid) {
        this.dynamoPullUuid = dynamoPullUuid;
    }

    public boolean isAccessedMenuDisplaySettings() {
        return accessedMenuDisplaySettings;
    }

    public void setAccessedMenuDisplaySettings(boolean accessedMenuDisplaySettings) {
        this.accessedMenuDisplaySettings = accessedMenuDisplaySettings;
    }

    public String getCashDrawerName() {
        return cashDrawerName;
    }

    public void setCashDrawerName(String cashDrawerName) {
        this.cashDrawerName = cashDrawerName;
    }

    public Integer getProductFontSize() {
        return productFontSize;
    }

    public void setProductFontSize(Integer productFontSize) {
        this.productFontSize = productFontSize;
    }

    public Integer getTableFontSize() {
        return tableFontSize;
    }

    public void setTableFontSize(Integer tableFontSize) {
        this.tableFontSize = tableFontSize;
    }

    public int getTableFontColor() {
        return tableFontColor;
    }

    public void setTableFontColor(int tableFontColor) {
        this.tableFontColor = tableFontColor;
    }

    /**
     * Preference key names; renaming any key leaves the value stored under the old name unread by
     * load.
     */
    private static final String PRODUCT_FONT_SIZE = "product_font_size";
    private static final String TABLE_FONT_SIZE = "table_font_size";
    private static final String TABLE_FONT_COLOR = "table_font_color";
    private int tableFontColor;

    public static final int PIN_LENGTH = 4;

    public static final String HOST = "localhost";

    /**
     * Keys under the Preferences node from getPreferences; load and saveToPreferences must use the
     * same key for a setting or it won't round-trip.
     */
    private static final String REMOTE_DATABASE_IP = "remote_database_ip";
    private static final String REMOTE_DATABASE_PORT = "remote_database_port";
    private static final String LOCAL_DATABASE_PORT = "localhost_database_port";
    private static final String LAST_REPLICATED_DATABASE = "last_replicated_database";
    private static final String COUCH_DB_DATABASENAME = "databasename";
    private static final String RESTAURANT_ID = "restaurant_id";
    private static final String RESTAURANT_NAME = "restaurant_name";
    private static final String PC_UUID = "pc_uuid";
    private static final String WEB_USER_LOGIN = "web_user_login";
    private static final String WEB_USER_PASSWORD = "web_user_password";
    private static final String WEB_USER_ID = "web_user_id";
    private static final String COUCH_DB_INSTALL_PATH = "couchdb_install_path";
    private static final String IS_FORCE_PAY = "is_force_pay";
    private static final String IS_ASK_PRINT_BILL = "is_ask_print_bill";
    private static final String IS_SHOW_VIRTUAL_KEYBOARD = "show_virtual_keyboard";
    private static final String IS_SHOW_EXTRA_INFO_LABELS = "show_extra_info_labels";
    private static final String ACTIVE_BILLS_PRINTER = "active_bills_printer";
    private static final String ACTIVE_REMARK_TAG = "active_remark_tag";
    private static final String LAST_FILE_CHOOSER_DIRECTORY = "last_file_chooser_directory";
    private static final String LAST_AUTO_BACKUP_TS = "last_auto_backup_ts";
    private static final String LAST_RESTORE_UUID = "last_restore_uuid";
    private static final String DYNAMO_PULL_UUID = "dynamo_pull_uiid";
    private static final String ACCESSED_MENU_DISPLAY_SETTINGS = "accessed_menu_display_settings";
    private static final String CASH_DRAWER_NAME = "cash_drawer_name";

    private static final String MASTER = "master";
    private static final String LOCAL_IP = "local_ip";
    private static final String SHOW_DELAY_METER = "show_delay_meter";
    private static final String DOWNLOADED_UPDATE = "downloaded_update";
    private static final String FIRST_RUN = "first_run";
    private static final String LAST_DATABASE_COMPACT_TIME = "last_database_compact";
    private static final String LAST_VIEWS_COMPACT_TIME = "last_views_compact";
    private static final String LAST_VIEW_CLEANUP_TIME = "last_view_cleanup";
    private static final String LAST_DATABASE_COMPACT_SIZE = "last_database_compact_size";
    public static final String DEVICE_TYPE = "PC";

    public static final int DEF_COUCH_PORT = 5984;

    /**
     * Default menu grid sizes for desktop and mobile layouts, 7 by 6 and 5 by 5 buttons.
     */
    public static final int DEFAULT_MENU_VCOUNT = 7;
    public static final int DEFAULT_MENU_HCOUNT = 6;

    public static final int DEFAULT_MOBILE_MENU_VCOUNT = 5;
    public static final int DEFAULT_MOBILE_MENU_HCOUNT = 5;

    public static final int MENU_FUNCTIONALITY_BUTTONS_COUNT = 2;

    public static final int PRODUCT_IMAGE_MAX_WIDTH = 1024;
    public static final int PRODUCT_IMAGE_MAX_HEIGHT = 910;
    public static final int PRODUCT_IMAGE_THUMB_MAX_WIDTH = 90;
    public static final int PRODUCT_IMAGE_THUMB_MAX_HEIGHT = 80;
    public static final int LOGO_MAX_WIDTH = 256;
    public static final int LOGO_MAX_HEIGHT = 256;

    public static final String SUPPORT_EMAIL = "support@vendor.example";

    public static final String HELP_PAGE_URL = "https://help.vendor.example/hc/en-us";
    public static final String DASHBOARD_PAGE_URL = "https://secure.vendor.example/dashboard";

    private static final String COUNTRY = "country";
    private static final String LANGUAGE = "language";
    private static final String THEME = "theme";

    public int getTaxName() {
        return getCommonSettings().getTaxName();
    }

    /**
     * Like every CommonSettings setter here, saves at once through saveCommonSettings, which wraps
     * a ServiceException in TemporaryRethrow.
     */
    public void setTaxName(int taxName) {
        getCommonSettings().setTaxName(taxName);
        saveCommonSettings();
    }

    @Override
    public boolean isShowExtraInfoLabels() {
        return showExtraInfoLabels;
    }

    public void setShowExtraInfoLabels(boolean showExtraInfoLabels) {
        this.showExtraInfoLabels = showExtraInfoLabels;
    }

    private String getLanguage() {
        return language;
    }

    private void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Chooses the label from the current UI language code, ignoring case: "nl" gives BTW, "de"
     * gives MwSt, and any other language gives the "tax" resource string.
     */
    public String getDefaultTaxName() {
        if (R.languageCode().equalsIgnoreCase("NL")) {
            return "BTW";
        } else if (R.languageCode().equalsIgnoreCase("DE")) {
            return "MwSt";
        } else {
            return R.string("tax");
        }
    }

    public String getTaxString() {
        // tax name 0 means the language's default name, anything else the custom one
        if (getCommonSettings().getTaxName() != CommonSettings.TAX_NAME_DEFAULT) {
            CommonSettings commonSettings = getCommonSettings();
            // A custom tax name with no custom string stored falls back to the "vat" resource
            // string.
            return (commonSettings.getCustomTaxString() == null) ? R.string("vat") : commonSettings.getCustomTaxString();
        }
        return getDefaultTaxName();
    }

    public void setCustomTaxString(String customTaxString) {
        getCommonSettings().setCustomTaxString(customTaxString);
        saveCommonSettings();
    }

    @Override
    public boolean isTaxIncludedInMenu() {
        // Reads the field directly instead of going through getCommonSettings; either way a call
        // before loadCommonSettings ends in NullPointerException.
        return commonSettings.isTaxIncludedInMenu();
    }

    public void setTaxIncludedInMenu(boolean taxIncludedInMenu) {
        getCommonSettings().setTaxIncludedInMenu(taxIncludedInMenu);
        saveCommonSettings();
    }

    @Override
    public double getDefaultTaxPercentage() {
        // The CommonSettings value may be null, and Optional.or turns that into 6.0; a stored 21.0
        // comes back unchanged.
        Optional<Double> taxPercentage = Optional.fromNullable(getCommonSettings().getDefaultTaxPercentage());
        return taxPercentage.or(DEFAULT_TAX_PERCENTAGE);
    }

    public void setDefaultTaxPercentage(double val) {
        getCommonSettings().setDefaultTaxPercentage(val);
        saveCommonSettings();
    }

    public boolean isPrintLogoOnBill() {
        return getCommonSettings().isPrintLogoOnBill();
    }

    public void setPrintLogoOnBill(boolean printLogoOnBill) {
        getCommonSettings().setPrintLogoOnBill(printLogoOnBill);
        saveCommonSettings();
    }

    @Override
    public int getDateRegion() {
        return getCommonSettings().getDateRegion();
    }

    public void setDateRegion(int region) {
        getCommonSettings().setDateRegion(region);
        saveCommonSettings();
    }

    @Override
    public String getStringDateFormat() {
        // region 1 uses the EU format, every other region the US one
        if (getCommonSettings().getDateRegion() != CommonSettings.EU_DATE) {
            return US_DATE_FORMAT;
        } else {
            return EU_DATE_FORMAT;
        }
    }

    /**
     * Returns only the time-of-day pattern, using the same region test as getStringDateFormat: EU
     * gives 24-hour and any other region gives 12-hour.
     */
    public String getStringDateTimeFormat() {
        if (getCommonSettings().getDateRegion() != CommonSettings.EU_DATE) {
            return US_TIME_FORMAT;
        } else {
            return EU_TIME_FORMAT;
        }
    }

    public ObjectProperty<DateFormat> dateFormatProperty() {
        return dateFormat;
    }

    public ObjectProperty<DateFormat> timeFormatProperty() {
        return timeFormat;
    }

    /**
     * Unlike getStringDateFormat, which treats every non-EU region as US, a region matching
     * neither constant here gets the default locale's SHORT date style. Each call returns a new
     * instance.
     */
    public DateFormat getDateFormat() {
        switch (getDateRegion()) {
            case CommonSettings.US_DATE:
                return new SimpleDateFormat(US_DATE_FORMAT);
            case CommonSettings.EU_DATE:
                return new SimpleDateFormat(EU_DATE_FORMAT);
            default:
                return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        }
    }

    /**
     * A region matching neither constant gets the 24-hour EU pattern here, while
     * getStringDateTimeFormat would give the 12-hour US pattern for it.
     */
    public DateFormat getTimeFormat() {
        switch (getDateRegion()) {
            case CommonSettings.US_DATE:
                return new SimpleDateFormat(US_TIME_FORMAT);
            case CommonSettings.EU_DATE:
                return new SimpleDateFormat(EU_TIME_FORMAT);
            default:
                return new SimpleDateFormat(EU_TIME_FORMAT);
        }
    }

    /**
     * Throws a bare NullPointerException until loadCommonSettings has set the bean, so every
     * CommonSettings-backed accessor that uses it depends on that call order.
     */
    private CommonSettings getCommonSettings() {
        if (commonSettings != null) {
            return commonSettings;
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Starts as LIGHT_THEME, but load replaces it with the stored value, or DARK_THEME when none
     * is stored.
     */
    private int theme = LIGHT_THEME;

    @Override
    public int getTheme() {
        return theme;
    }

    @Override
    public String getCssPath() {
        // Any theme value other than LIGHT_THEME selects the dark CSS folder; getIconsPath applies
        // the same rule to icons.
        return theme == LIGHT_THEME ? "css/" : "css_dark/";
    }

    public String getIconsPath() {
        return theme == LIGHT_THEME ? "icons/" : "icons_dark/";
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }


    /**
     * Set lazily by getInstance or directly by setInstance.
     */
    protected static SettingsStorage instance;
    private String country;
    public CommonSettings commonSettings;

    /**
     * load is wrapped in an ExceptionRunnable given to DevExceptionHandler.safeRun, which keeps
     * load's checked BackingStoreException out of this method's signature.
     */
    public static SettingsStorage getInstance() {
        if (instance == null) {
            instance = new SettingsStorage();
            instance.loadAsync();
        }
        return instance;
    }

    /**
     * Replaces the shared instance without loading anything; passing null makes the next
     * getInstance build and load a fresh one.
     */
    public static void setInstance(SettingsStorage testInstance) {
        instance = testInstance;
    }

    public int getDownloadedUpdate() {
        return downloadedUpdate;
    }

    public void setDownloadedUpdate(int downloadedUpdate) {
        this.downloadedUpdate = downloadedUpdate;
    }

    @Override
    public String getPcUUID() {
        return pcUUID;
    }

    public void setPcUUID(String pcUUID) {
        this.pcUUID = pcUUID;
    }

    @Override
    public User getCurrentlyLoggedUser() {
        return currentlyLoggedUser;
    }

    public void setCurrentlyLoggedUser(User currentlyLoggedUser) {
        this.currentlyLoggedUser = currentlyLoggedUser;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }


    @Override
    public String getRemoteDatabaseIp() {
        // Trims again on read, and null stays null.
        return (remoteIp != null) ? remoteIp.trim() : remoteIp;
    }


    @Override
    public int getRemoteDatabasePort() {
        return remotePort;
    }


    public void setRemoteDatabaseIp(String host) {
        // Leading and trailing spaces are dropped, so " server " is stored as "server".
        this.remoteIp = (host != null) ? host.trim() : null;
    }

    public void setRemoteDatabasePort(int port) {
        this.remotePort = port;
    }

    public boolean isForcePay() {
        return isForcePay;
    }

    public void setForcePay(boolean isForcePay) {
        this.isForcePay = isForcePay;
    }

    public boolean isAskPrintBill() {
        return isAskPrintBill;
    }

    public void setAskPrintBill(boolean isAskPrintBill) {
        this.isAskPrintBill = isAskPrintBill;
    }

    @Override
    public boolean isShowVirtualKeyboard() {
        return showVirtualKeyboard;
    }

    @Override
    public double getVirtualKeyboardScale() {
        return virtualKeyboardScale;
    }

    public void setShowVirtualKeyboard(boolean showVirtualKeyboard) {
        this.showVirtualKeyboard = showVirtualKeyboard;
    }

    @Override
    public String getWebUserLogin() {
        return webUserLogin;
    }


    @Override
    public void setWebUserLogin(String webUserLogin) {
        this.webUserLogin = webUserLogin;
    }

    @Override
    public String getWebUserPassword() {
        // The stored value is encrypted, so this decrypts it; through decrypt's fallback, a value
        // that was never encrypted comes back unchanged.
        return decrypt(webUserPassword);
    }

    @Override
    public void setWebUserPassword(String webUserPassword) {
        // encrypt keeps null as null, so clearing the password stores null rather than an
        // encrypted value.
        setWebUserPasswordEncrypted(encrypt(webUserPassword));
    }

    /**
     * The raw encrypted form, used by load and saveToPreferences so the stored text is written
     * back byte for byte without a decrypt and encrypt round trip.
     */
    public String getWebUserPasswordEncrypted() {
        return webUserPassword;
    }

    public void setWebUserPasswordEncrypted(String webUserPasswordEncrypted) {
        this.webUserPassword = webUserPasswordEncrypted;
    }

    public String getWebUserId() {
        return webUserId;
    }

    public void setWebUserId(String webUserId) {
        this.webUserId = webUserId;
    }

    @Override
    public boolean isMaster() {
        return master;
    }

    @Override
    public void setMaster(boolean master) {
        this.master = master;
    }

    public boolean isShowDelayMeter() {
        return showDelayMeter;
    }

    public void setShowDelayMeter(boolean showDelayMeter) {
        this.showDelayMeter = showDelayMeter;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    private Preferences getPreferences() {
        // Every key lives in the user preference node for SettingsPackage's package.
        return Preferences.userNodeForPackage(SettingsPackage.class);
    }

    @Override
    public String getCouchDbInstallPath() {
        return couchDbInstallPath;
    }

    private void setCouchdbInstallPath(String val) {
        couchDbInstallPath = val;
    }

    /**
     * sync comes first so values written to the store since the node was last read are picked up.
     * The defaults here define a fresh install: first run true, dark theme, country "unknown",
     * keyboard scale 1.25, and no remote host. The password is read in its encrypted form.
     * CommonSettings is not loaded here; that needs loadCommonSettings and a DataService.
     */
    public void load() throws BackingStoreException {
        Preferences pref = getPreferences();

        pref.sync();
        setRemoteDatabaseIp(pref.get(REMOTE_DATABASE_IP, null));
        setRemoteDatabasePort(pref.getInt(REMOTE_DATABASE_PORT, 0));
        setForcePay(pref.getBoolean(IS_FORCE_PAY, false));
        setAskPrintBill(pref.getBoolean(IS_ASK_PRINT_BILL, false));
        setShowVirtualKeyboard(pref.getBoolean(IS_SHOW_VIRTUAL_KEYBOARD, false));
        setShowExtraInfoLabels(pref.getBoolean(IS_SHOW_EXTRA_INFO_LABELS, false));
        setPcUUID(pref.get(PC_UUID, null));
        setWebUserLogin(pref.get(WEB_USER_LOGIN, null));
        setWebUserPasswordEncrypted(pref.get(WEB_USER_PASSWORD, null));
        setWebUserId(pref.get(WEB_USER_ID, null));
        setMaster(pref.getBoolean(MASTER, false));
        setLocalIp(pref.get(LOCAL_IP, null));
        setShowDelayMeter(pref.getBoolean(SHOW_DELAY_METER, false));
        setDownloadedUpdate(pref.getInt(DOWNLOADED_UPDATE, 0));
        setCountry(pref.get(COUNTRY, "unknown"));
        setLanguage(pref.get(LANGUAGE, null));
        setTheme(pref.getInt(THEME, DARK_THEME));
        setFirstRun(pref.getBoolean(FIRST_RUN, true));
        setLastDatabaseCompactTime(pref.getLong(LAST_DATABASE_COMPACT_TIME, 0));
        setLastViewsCompactTime(pref.getLong(LAST_VIEWS_COMPACT_TIME, 0));
        setLastViewCleanupTime(pref.getLong(LAST_VIEW_CLEANUP_TIME, 0));
        setLastMeasuredDbSize(pref.getLong(LAST_DATABASE_COMPACT_SIZE, 0));
        setCouchdbInstallPath(pref.get(COUCH_DB_INSTALL_PATH, null));
        setProductFontSize(pref.getInt(PRODUCT_FONT_SIZE, DEFAULT_FONT_SIZE));
        setTableFontSize(pref.getInt(TABLE_FONT_SIZE, DEFAULT_FONT_SIZE));
        setTableFontColor(pref.getInt(TABLE_FONT_COLOR, DEFAULT_COLOR));
        setActiveBillsPrinter(pref.get(ACTIVE_BILLS_PRINTER, null));
        setActiveRemarkTag(pref.get(ACTIVE_REMARK_TAG, null));
        setLastFileChooserDirectory(pref.get(LAST_FILE_CHOOSER_DIRECTORY, null));
        setLastAutoBackupTs(pref.getLong(LAST_AUTO_BACKUP_TS, 0));
        setLastRestoreUuid(pref.get(LAST_RESTORE_UUID, null));
        setDynamoPullUuid(pref.get(DYNAMO_PULL_UUID, null));
        setAccessedMenuDisplaySettings(pref.getBoolean(ACCESSED_MENU_DISPLAY_SETTINGS, false));
        setCashDrawerName(pref.get(CASH_DRAWER_NAME, null));
        setVirtualKeyboardScale(pref.getDouble(VIRTUAL_KEYBOARD_SCALE, 1.25));
    }

    protected void loadAsync() {
        DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
            @Override
            public void run() throws Exception {
                load();
            }
        });
    }

    /**
     * Writes the same keys load reads, except the CouchDB install path, in a fixed order, and ends
     * with sync so the adapter can flush. The password goes through putPassword in encrypted form,
     * and the adapter decides how that is written. Any exception propagates to the caller.
     */
    private void saveToPreferences(PreferencesAdapter preferences) throws Exception {
        preferences.put(REMOTE_DATABASE_IP, getRemoteDatabaseIp());
        preferences.putInt(REMOTE_DATABASE_PORT, getRemoteDatabasePort());
        preferences.putBoolean(IS_FORCE_PAY, isForcePay());
        preferences.putBoolean(IS_ASK_PRINT_BILL, isAskPrintBill());
        preferences.putBoolean(IS_SHOW_VIRTUAL_KEYBOARD, isShowVirtualKeyboard());
        preferences.putBoolean(IS_SHOW_EXTRA_INFO_LABELS, isShowExtraInfoLabels());
        preferences.putBoolean(FIRST_RUN, isFirstRun());
        preferences.put(PC_UUID, getPcUUID());
        preferences.put(WEB_USER_LOGIN, getWebUserLogin());
        preferences.putPassword(WEB_USER_PASSWORD, getWebUserPasswordEncrypted());
        preferences.put(WEB_USER_ID, getWebUserId());
        preferences.putBoolean(MASTER, isMaster());
        preferences.put(LOCAL_IP, getLocalIp());
        preferences.putBoolean(SHOW_DELAY_METER, isShowDelayMeter());
        preferences.putInt(DOWNLOADED_UPDATE, getDownloadedUpdate());
        preferences.put(COUNTRY, getCountry());
        preferences.put(LANGUAGE, getLanguage());
        preferences.putInt(THEME, getTheme());
        preferences.putLong(LAST_DATABASE_COMPACT_TIME, lastDatabaseCompactTime);
        preferences.putLong(LAST_VIEW_CLEANUP_TIME, lastViewCleanupTime);
        preferences.putLong(LAST_VIEWS_COMPACT_TIME, lastViewsCompactTime);
        preferences.putLong(LAST_DATABASE_COMPACT_SIZE, getLastMeasuredDbSize());
        preferences.putInt(PRODUCT_FONT_SIZE, getProductFontSize());
        preferences.putInt(TABLE_FONT_SIZE, getTableFontSize());
        preferences.putInt(TABLE_FONT_COLOR, getTableFontColor());
        preferences.put(ACTIVE_BILLS_PRINTER, getActiveBillsPrinter());
        preferences.put(ACTIVE_REMARK_TAG, getActiveRemarkTag());
        preferences.put(LAST_FILE_CHOOSER_DIRECTORY, getLastFileChooserDirectory());
        preferences.putLong(LAST_AUTO_BACKUP_TS, getLastAutoBackupTs());
        preferences.put(LAST_RESTORE_UUID, getLastRestoreUuid());
        preferences.put(DYNAMO_PULL_UUID, getDynamoPullUuid());
        preferences.putBoolean(ACCESSED_MENU_DISPLAY_SETTINGS, isAccessedMenuDisplaySettings());
        preferences.put(CASH_DRAWER_NAME, getCashDrawerName());
        preferences.putDouble(VIRTUAL_KEYBOARD_SCALE, getVirtualKeyboardScale());
        preferences.sync();
    }

    /**
     * Errors from the preference store are passed to DevExceptionHandler.safeRun, not thrown to
     * the caller.
     */
    @Override
    public void save() {
        DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
            @Override
            public void run() throws Exception {
                saveToPreferences(new DefaultAdapter(getPreferences()));
            }
        });
    }

    /**
     * Writes the same key set as save, to a stream through DumpAdapter; unlike save, exceptions
     * reach the caller.
     */
    public void dump(OutputStream outputStream) throws Exception {
        saveToPreferences(new DumpAdapter(outputStream));
    }

    /**
     * The password becomes the encryption of an empty string, not null, so getWebUserPassword then
     * returns "". Both changes are persisted at once through save.
     */
    public void logout() {
        setWebUserLogin("");
        setWebUserPassword("");
        save();
    }

    /**
     * Uses the provider's default DES transformation with a key from the ENC_KEY bytes, and
     * returns the ciphertext as Base64. Both directions use the platform default charset. Null
     * passes through. A GeneralSecurityException is reported to DevExceptionHandler and then
     * rethrown unchecked.
     */
    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        SecretKeySpec key = new SecretKeySpec(ENC_KEY.getBytes(), "DES");
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] decryptedBytes = value.getBytes();
            byte[] encryptedBytes = cipher.doFinal(decryptedBytes);
            return BaseEncoding.base64().encode(encryptedBytes);
        } catch (GeneralSecurityException ex) {
            DevExceptionHandler.handle(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reverses encrypt: Base64-decodes, then deciphers with the same key. A padding failure is not
     * in the first catch, so it falls to the GeneralSecurityException branch, where it is reported
     * and rethrown as a RuntimeException.
     */
    public static String decrypt(String value) {
        if (value == null) {
            return null;
        }
        SecretKeySpec key = new SecretKeySpec(ENC_KEY.getBytes(), "DES");
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key);
            byte[] encryptedBytes = BaseEncoding.base64().decode(value);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes);
        } catch (IllegalArgumentException | IllegalBlockSizeException ex) {
            //the value may not be encrypted at all, so just return it as is
            return value;
        } catch (GeneralSecurityException ex) {
            DevExceptionHandler.handle(ex);
            throw new RuntimeException(ex);
        }
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public void loadCommonSettings(DataService dataService) {
        try {
            commonSettings = dataService.getCommonSettings();
            if (commonSettings == null) {
                commonSettings = new CommonSettings(getCountry());
                dataService.saveCommonSettings(commonSettings);
            }
            ColorManager.init(commonSettings.getCustomColors());
            dateFormat.set(getDateFormat());
            timeFormat.set(getTimeFormat());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    /**
     * ColorManager's current colours are copied into the bean before it is written, so colour
     * edits are saved along with any other change. This writes through Main.getDataService, not
     * the DataService passed to loadCommonSettings, and it reads the field directly, so it fails
     * if the bean was never loaded.
     */
    public void saveCommonSettings() {
        commonSettings.setCustomColors(ColorManager.getCustomColors());
        try {
            Main.getDataService().saveCommonSettings(commonSettings);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    public long getLastDatabaseCompactTime() {
        return lastDatabaseCompactTime;
    }

    @Override
    public void setLastDatabaseCompactTime(long lastDatabaseCompactTime) {
        this.lastDatabaseCompactTime = lastDatabaseCompactTime;
    }

    public long getLastViewsCompactTime() {
        return lastViewsCompactTime;
    }

    @Override
    public void setLastViewsCompactTime(long lastViewCompactTime) {
        this.lastViewsCompactTime = lastViewCompactTime;
    }

    public long getLastViewCleanupTime() {
        return lastViewCleanupTime;
    }

    @Override
    public void setLastViewCleanupTime(long lastViewCleanupTime) {
        this.lastViewCleanupTime = lastViewCleanupTime;
    }


    public List<LanguageInfo> getSupportedLanguages() {
        return SUPPORTED_LANGUAGES;
    }

    /**
     * Compares each entry's short code with the stored language; a null or unknown code such as
     * "xx" matches nothing and gives English, while "de" gives the German entry.
     */
    @Override
    public LanguageInfo getLanguageInfo() {
        for (LanguageInfo languageInfo : SUPPORTED_LANGUAGES) {
            if (languageInfo.getShortCode().equals(getLanguage())) {
                return languageInfo;
            }
        }
        return DEFAULT_LANGUAGE;
    }

    public void setLanguageInfo(LanguageInfo languageInfo) {
        // Passing null clears the choice, so the next setCountryLanguage may set it again.
        if (languageInfo != null) {
            setLanguage(languageInfo.getShortCode());
        } else {
            setLanguage(null);
        }
    }

    /**
     * Only fills the language while none is stored, so an explicit user choice is never
     * overwritten. ResManager is reset with the resolved code, so an unsupported code such as "ja"
     * is kept in the field but resets the UI to "en". The choice reaches the store only on the
     * next save.
     */
    public void setCountryLanguage(String language) {
        if (getLanguage() == null) {
            setLanguage(language);
            ResManager.getInstance().resetLanguage(getLanguageInfo().getShortCode());
        }
    }

    /**
     * Windows uses the AppData environment variable plus the company and app names; any other
     * system uses user.home/.local/share with both names lowercased. Joiner rejects null parts, so
     * an unset AppData variable ends in NullPointerException.
     */
    public File getAppDataPath() {
        String os = System.getProperty("os.name").toUpperCase();
        if (os.contains("WIN")) {
            return new File(Joiner.on(File.separator).join(System.getenv("AppData"), COMPANY_NAME, APP_NAME));
        } else {
            return new File(Joiner.on(File.separator).join(System.getProperty("user.home"), ".local", "share", COMPANY_NAME.toLowerCase(), APP_NAME.toLowerCase()));
        }
    }

    /**
     * The folder is "Logs" on Windows and "logs" elsewhere, always under getAppDataPath.
     */
    public File getLogsDir() {
        String logsDir = LOGS_DIR;
        String os = System.getProperty("os.name").toUpperCase();
        if (!os.contains("WIN")) {
            logsDir = LOGS_DIR.toLowerCase();
        }
        return new File(Joiner.on(File.separator).join(getAppDataPath().toString(), logsDir));
    }

    /**
     * Same rule as getLogsDir: "Backups" on Windows and "backups" elsewhere.
     */
    @Override
    public File getBackupsPath() {
        String backupsDir = BACKUPS_DIR;
        String os = System.getProperty("os.name").toUpperCase();
        if (!os.contains("WIN")) {
            backupsDir = BACKUPS_DIR.toLowerCase();
        }
        return new File(Joiner.on(File.separator).join(getAppDataPath().toString(), backupsDir));
    }

    public boolean isShowTableSeatingPrompt() {
        // The seating prompt shows only when prompting and table seating are both enabled; either
        // flag alone is not enough.
        return getCommonSettings().isTableSeatingPrompt() && getCommonSettings().isTableSeatingEnable();
    }

    public boolean isTableSeatingPrompt() {
        return getCommonSettings().isTableSeatingPrompt();
    }

    public void setTableSeatingPrompt(boolean tableSeatingPrompt) {
        getCommonSettings().setTableSeatingPrompt(tableSeatingPrompt);
        saveCommonSettings();
    }

    public boolean isTableSeatingEnable() {
        return getCommonSettings().isTableSeatingEnable();
    }

    public void setTableSeatingEnable(boolean tableSeatingEnable) {
        getCommonSettings().setTableSeatingEnable(tableSeatingEnable);
        saveCommonSettings();
    }

    @Override
    public String getCurrencyCode() {
        return getCommonSettings().getCurrencyCode();
    }

    public void setCurrencyCode(String currencyCode) {
        getCommonSettings().setCurrencyCode(currencyCode);
        saveCommonSettings();
    }

    /**
     * Product font colour is a String in the shared CommonSettings, while table font colour is an
     * int in the per-machine preferences.
     */
    public void setProductFontColor(String color) {
        getCommonSettings().setProductFontColor(color);
        saveCommonSettings();
    }

    public String getProductFontColor() {
        return getCommonSettings().getProductFontColor();
    }

    @Override
    public long getLastMeasuredDbSize() {
        return lastMeasuredDbSize;
    }

    @Override
    public void setLastMeasuredDbSize(long lastMeasuredDbSize) {
        this.lastMeasuredDbSize = lastMeasuredDbSize;
    }

    public String getActiveBillsPrinter() {
        return activeBillsPrinter;
    }

    public void setActiveBillsPrinter(String activeBillsPrinter) {
        this.activeBillsPrinter = activeBillsPrinter;
    }

    public String getActiveRemarkTag() {
        return activeRemarkTag;
    }

    public void setActiveRemarkTag(String activeRemarkTag) {
        this.activeRemarkTag = activeRemarkTag;
    }

    public boolean isTipInBill() {
        return getCommonSettings().isTipInBill();
    }

    public void setTipInBill(boolean tipInBill) {
        getCommonSettings().setTipInBill(tipInBill);
        saveCommonSettings();
    }
}
