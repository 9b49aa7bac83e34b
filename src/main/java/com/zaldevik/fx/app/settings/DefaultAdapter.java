/*
 * Writes settings straight through to the java.util.prefs.Preferences node given at construction.
 * Every method except putDouble and sync first checks through Utils that the key is non-null and
 * non-empty, then forwards the call. sync forwards to the node's own sync so pending writes reach
 * the backing store.
 */
package com.zaldevik.fx.app.settings;

import com.zaldevik.fx.app.utils.Utils;

import java.util.prefs.Preferences;

/** A simple pass through adapter for JavaPreferences class */
class DefaultAdapter implements PreferencesAdapter {

    final Preferences preferences;

    DefaultAdapter(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void put(String key, String value) {
        Utils.requireNonNull(key);
        Utils.requireNonEmpty(key);
        // Preferences.put throws on a null value, so a null is skipped here and any value already
        // stored under the key is kept.
        if(value!=null) preferences.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        Utils.requireNonNull(key);
        Utils.requireNonEmpty(key);
        preferences.putInt(key,value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        Utils.requireNonNull(key);
        Utils.requireNonEmpty(key);
        preferences.putBoolean(key,value);
    }

    @Override
    public void putLong(String key, long value) {
        Utils.requireNonNull(key);
        Utils.requireNonEmpty(key);
        preferences.putLong(key,value);
    }

    @Override
    public void putPassword(String key, String value) {
        Utils.requireNonNull(key);
        Utils.requireNonEmpty(key);
        // The password goes through put unchanged, so it is stored as given and a null one is
        // ignored.
        put(key,value);
    }

    @Override
    public void remove(String key) {
        Utils.requireNonNull(key);
        Utils.requireNonEmpty(key);
        preferences.remove(key);
    }

    @Override
    public void sync() throws Exception {
        preferences.sync();
    }

    @Override
    public void putDouble(String key, double value) {
        preferences.putDouble(key,value);
    }

}
