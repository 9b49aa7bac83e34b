/*
 * Holds general settings stored as a revisioned object under the id common_settings. These cover
 * the date format region, the tax label choice and custom text, the default tax rate and whether
 * menu prices include tax. They also cover logo, tip and table seating flags, the currency code,
 * the product font color and custom colors.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonSettings extends RevisionedObject {
    public static final String COMMON_SETTINGS = "common_settings";
    private static final String US = "United States";
    public static final int TAX_NAME_DEFAULT = 0;
    public static final int TAX_NAME_CUSTOM = 1;
    public static final int US_DATE = 0;
    public static final int EU_DATE = 1;
    /**
     * These defaults apply to both constructors: EU dates, default tax label, tax included in
     * menu, EUR currency, white product font, every flag off, and a null tax rate, custom tax text
     * and custom colors.
     */
    private int dateRegion = EU_DATE;
    private int taxName = TAX_NAME_DEFAULT;
    private String customTaxString;
    private Double defaultTaxPercentage;
    private boolean printLogoOnBill = false;
    private boolean tableSeatingEnable = false;
    private boolean tableSeatingPrompt = false;
    private boolean tipInBill = false;
    private String currencyCode = "EUR";
    private String productFontColor = "white";
    private HashMap<String, String> customColors;

    /**
     * Returns the map itself, which is null until set.
     */
    public HashMap<String, String> getCustomColors() {
        return customColors;
    }

    public void setCustomColors(HashMap<String, String> customColors) {
        this.customColors = customColors;
    }

    /**
     * Leaves the id unset, unlike the country constructor.
     */
    public CommonSettings() {}

    public CommonSettings(String country) {
        setId(COMMON_SETTINGS);
        // This is an exact, case-sensitive match: any other country, or null, keeps the European
        // defaults. Assigning taxName here only repeats its default.
        if (US.equals(country)) {
            taxName = TAX_NAME_DEFAULT;
            taxIncludedInMenu = false;
            dateRegion = US_DATE;
        }
    }

    /**
     * taxName and dateRegion take the int constants above, and their setters accept any value.
     */
    public int getTaxName() {
        return taxName;
    }

    public void setTaxName(int taxName) {
        this.taxName = taxName;
    }

    public boolean isTaxIncludedInMenu() {
        return taxIncludedInMenu;
    }

    public void setTaxIncludedInMenu(boolean taxIncludedInMenu) {
        this.taxIncludedInMenu = taxIncludedInMenu;
    }

    /**
     * Although it is declared after the constructors, this initializer runs before any constructor
     * body, so the United States branch still overrides it to false.
     */
    private boolean taxIncludedInMenu = true;

    public int getDateRegion() {
        return dateRegion;
    }

    public void setDateRegion(int dateRegion) {
        this.dateRegion = dateRegion;
    }

    public String getCustomTaxString() {
        return customTaxString;
    }

    public void setCustomTaxString(String customTaxString) {
        this.customTaxString = customTaxString;
    }

    public boolean isPrintLogoOnBill() {
        return printLogoOnBill;
    }

    public void setPrintLogoOnBill(boolean printLogoOnBill) {
        this.printLogoOnBill = printLogoOnBill;
    }

    public boolean isTableSeatingPrompt() {
        return tableSeatingPrompt;
    }

    public void setTableSeatingPrompt(boolean tableSeatingPrompt) {
        this.tableSeatingPrompt = tableSeatingPrompt;
    }

    public boolean isTableSeatingEnable() {
        return tableSeatingEnable;
    }

    public void setTableSeatingEnable(boolean tableSeatingEnable) {
        this.tableSeatingEnable = tableSeatingEnable;
    }

    public Double getDefaultTaxPercentage() {
        return defaultTaxPercentage;
    }

    public void setDefaultTaxPercentage(Double val) {
        defaultTaxPercentage = val;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getProductFontColor() {
        return productFontColor;
    }

    public void setProductFontColor(String productFontColor) {
        this.productFontColor = productFontColor;
    }

    public boolean isTipInBill() {
        return tipInBill;
    }

    public void setTipInBill(boolean tipInBill) {
        this.tipInBill = tipInBill;
    }
}
