/*
 * Holds the settings of one printer as a mutable bean. These are its name and accessible printer
 * id, which kinds of output it prints, paper width, margins, offset and header space, font, and a
 * linked cash drawer id. Both constructors hand ID_PREFIX to DatabaseObject, and Jackson can fill
 * the bean through the no-argument constructor and the setters. Offset is kept non-negative on
 * both write and read. equals and hashCode cover every field declared here but no state inherited
 * from DatabaseObject, so two printers with different ids but the same settings compare equal.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.beans.abstractions.DatabaseObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so extra properties in
 * incoming data do not break loading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Printer extends DatabaseObject {
    /**
     * Passed to the DatabaseObject constructor by both constructors below.
     */
    public static final String ID_PREFIX = "printer_";

    private String name;
    private String accessiblePrinterId;
    private boolean noMargins;

    private boolean isPrintBillsEnabled;
    private boolean isPrintOrdersEnabled;
    private boolean isPrintReportsEnabled;
    private boolean isPrintCallWaitersEnabled;
    /**
     * paperWidth, headerSpace and fontSize are boxed, so null can mean unset. equals treats two
     * nulls as equal, and hashCode counts null as 0.
     */
    private Integer paperWidth;

    /**
     * Never negative: setOffset stores 0 for any value that is not above zero.
     */
    private double offset;
    private boolean isOffsetEnabled;
    private Integer headerSpace;

    private String fontName;
    private Integer fontSize;

    private String cashDrawerId;

    /**
     * All flags start false, offset at 0 and object fields at null.
     */
    public Printer() {
        super(ID_PREFIX);
    }

    /**
     * Sets only the font; every other setting keeps its default.
     */
    public Printer(String fontName, Integer fontSize) {
        super(ID_PREFIX);
        this.fontName = fontName;
        this.fontSize = fontSize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccessiblePrinterId() {
        return accessiblePrinterId;
    }

    public void setAccessiblePrinterId(String accessiblePrinterId) {
        this.accessiblePrinterId = accessiblePrinterId;
    }

    public boolean isNoMargins() {
        return noMargins;
    }

    public void setNoMargins(boolean noMargins) {
        this.noMargins = noMargins;
    }

    public boolean isPrintBillsEnabled() {
        return isPrintBillsEnabled;
    }

    public void setPrintBillsEnabled(boolean printBillsEnabled) {
        isPrintBillsEnabled = printBillsEnabled;
    }

    public boolean isPrintOrdersEnabled() {
        return isPrintOrdersEnabled;
    }

    public void setPrintOrdersEnabled(boolean printOrdersEnabled) {
        isPrintOrdersEnabled = printOrdersEnabled;
    }

    public boolean isPrintReportsEnabled() {
        return isPrintReportsEnabled;
    }

    public void setPrintReportsEnabled(boolean printReportsEnabled) {
        isPrintReportsEnabled = printReportsEnabled;
    }

    public boolean isPrintCallWaitersEnabled() {
        return isPrintCallWaitersEnabled;
    }

    public void setPrintCallWaitersEnabled(boolean printCallWaitersEnabled) {
        isPrintCallWaitersEnabled = printCallWaitersEnabled;
    }

    public Integer getPaperWidth() {
        return paperWidth;
    }

    public void setPaperWidth(Integer paperWidth) {
        this.paperWidth = paperWidth;
    }

    /**
     * Clamps again on read, so a negative stored value would still come out as 0.
     */
    public double getOffset() {
        return offset < 0 ? 0 : offset;
    }

    public void setOffset(double offset) {
        // For example, 3.5 is stored as 3.5, while -2 and 0 both become 0. NaN fails the
        // comparison and also becomes 0.
        if (offset > 0) {
            this.offset = offset;
        } else {
            this.offset = 0;
        }

    }

    public boolean isOffsetEnabled() {
        return isOffsetEnabled;
    }

    public void setOffsetEnabled(boolean offsetEnabled) {
        isOffsetEnabled = offsetEnabled;
    }

    public Integer getHeaderSpace() {
        return headerSpace;
    }

    public void setHeaderSpace(Integer headerSpace) {
        this.headerSpace = headerSpace;
    }

    public String getCashDrawerId() {
        return cashDrawerId;
    }

    public void setCashDrawerId(String cashDrawerId) {
        this.cashDrawerId = cashDrawerId;
    }

    @Override
    public String toString() {
        // Reports the clamped offset through getOffset; noMargins and cashDrawerId are not
        // printed. A null font size under %d prints as null rather than throwing.
        return String.format("%s. ID: '%s'. Name: '%s'. Accessible printer ID: '%s'. Print Bills: '%s'. Print Orders: '%s'. Print Reports: '%s'. Print Call Waiters: '%s'. Paper Width: '%s'. Offset Enabled: '%s'. Offset: '%s'. Header Space: '%s'.  Font name: '%s'. Font size: %d", Printer.class.getSimpleName(), getId(), getName(), getAccessiblePrinterId(),
                isPrintBillsEnabled(), isPrintOrdersEnabled(), isPrintReportsEnabled(), isPrintCallWaitersEnabled(), getPaperWidth(), isOffsetEnabled(), getOffset(), getHeaderSpace(), getFontName(), getFontSize());
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Printer printer = (Printer) o;

        // Primitive fields are checked first. Nullable ones follow, using the null-safe pattern in
        // which two nulls match.
        if (isNoMargins() != printer.isNoMargins()) return false;
        if (isPrintBillsEnabled() != printer.isPrintBillsEnabled()) return false;
        if (isPrintOrdersEnabled() != printer.isPrintOrdersEnabled()) return false;
        if (isPrintReportsEnabled() != printer.isPrintReportsEnabled()) return false;
        if (isPrintCallWaitersEnabled() != printer.isPrintCallWaitersEnabled()) return false;
        // Double.compare agrees with the doubleToLongBits hash below, so equal offsets also hash
        // equally. Because getOffset clamps, neither side is ever negative.
        if (Double.compare(printer.getOffset(), getOffset()) != 0) return false;
        if (isOffsetEnabled() != printer.isOffsetEnabled()) return false;
        if (getName() != null ? !getName().equals(printer.getName()) : printer.getName() != null) return false;
        if (getAccessiblePrinterId() != null ? !getAccessiblePrinterId().equals(printer.getAccessiblePrinterId()) : printer.getAccessiblePrinterId() != null)
            return false;
        if (getPaperWidth() != null ? !getPaperWidth().equals(printer.getPaperWidth()) : printer.getPaperWidth() != null)
            return false;
        if (getHeaderSpace() != null ? !getHeaderSpace().equals(printer.getHeaderSpace()) : printer.getHeaderSpace() != null)
            return false;
        if (getFontName() != null ? !getFontName().equals(printer.getFontName()) : printer.getFontName() != null)
            return false;
        if (getFontSize() != null ? !getFontSize().equals(printer.getFontSize()) : printer.getFontSize() != null)
            return false;
        // Null cash drawer ids match only each other.
        return getCashDrawerId() != null ? getCashDrawerId().equals(printer.getCashDrawerId()) : printer.getCashDrawerId() == null;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Mixes the same fields as equals with multiplier 31. Null object fields add 0, and true
        // flags add 1.
        result = getName() != null ? getName().hashCode() : 0;
        result = 31 * result + (getAccessiblePrinterId() != null ? getAccessiblePrinterId().hashCode() : 0);
        result = 31 * result + (isNoMargins() ? 1 : 0);
        result = 31 * result + (isPrintBillsEnabled() ? 1 : 0);
        result = 31 * result + (isPrintOrdersEnabled() ? 1 : 0);
        result = 31 * result + (isPrintReportsEnabled() ? 1 : 0);
        result = 31 * result + (isPrintCallWaitersEnabled() ? 1 : 0);
        result = 31 * result + (getPaperWidth() != null ? getPaperWidth().hashCode() : 0);
        // The 64-bit pattern of the offset is folded to an int by xoring its high and low halves,
        // the same mix Double.hashCode uses; an offset of 0 contributes 0.
        temp = Double.doubleToLongBits(getOffset());
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (isOffsetEnabled() ? 1 : 0);
        result = 31 * result + (getHeaderSpace() != null ? getHeaderSpace().hashCode() : 0);
        result = 31 * result + (getFontName() != null ? getFontName().hashCode() : 0);
        result = 31 * result + (getFontSize() != null ? getFontSize().hashCode() : 0);
        result = 31 * result + (getCashDrawerId() != null ? getCashDrawerId().hashCode() : 0);
        return result;
    }
}
