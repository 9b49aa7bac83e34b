/*
 * Jackson-bound holder pairing a list of SelfServiceLanguage with a list of SelfServiceLocale;
 * unknown JSON properties are skipped instead of failing deserialization, and a list stays null
 * when its property is absent.
 */
package com.zaldevik.fx.app.api.web;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SelfServiceInternationalizationSupport {
    private List<SelfServiceLanguage> languages;
    private List<SelfServiceLocale> locales;

    public List<SelfServiceLanguage> getLanguages() {
        return languages;
    }

    public void setLanguages(List<SelfServiceLanguage> languages) {
        this.languages = languages;
    }

    public List<SelfServiceLocale> getLocales() {
        return locales;
    }

    public void setLocales(List<SelfServiceLocale> locales) {
        this.locales = locales;
    }
}
