/*
 * Declares the write operations on settings, modelled on Preferences, which DefaultAdapter stores
 * in a Preferences node and DumpAdapter collects into a JSON dump.
 */
package com.zaldevik.fx.app.settings;

/**
 * Write operations on settings, modelled on java.util.prefs.Preferences
 */
interface PreferencesAdapter {

    void put(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    void putLong(String key, long value);

    void putPassword(String key, String value);

    void remove(String key);

    void sync() throws Exception;

    void putDouble(String key, double value);

}
