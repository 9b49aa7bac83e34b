/*
 * An immutable description of one language: its short code, English name and native name. Equality
 * and hashing use only the short code, so two entries with the same code and different names count
 * as the same element in sets and map keys.
 */
package com.zaldevik.bl;

public class LanguageInfo {

    private String shortCode;   // Ex. "mk" for macedonian and "sl_SI" for slovenian
    private String languageName;// Ex. "Macedonian" and "Slovenian"
    private String nativeName;  // Ex. "Македонски" and "Slovenscina"

    public LanguageInfo(String shortCode, String languageName, String nativeName) {
        this.shortCode = shortCode;
        this.languageName = languageName;
        this.nativeName = nativeName;
    }

    public String getShortCode() {
        return shortCode;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getNativeName() {
        return nativeName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LanguageInfo that = (LanguageInfo) o;

        // Any shortCode that is null makes equals and hashCode throw NullPointerException.
        return shortCode.equals(that.shortCode);
    }

    @Override
    public int hashCode() {
        return shortCode.hashCode();
    }
}
