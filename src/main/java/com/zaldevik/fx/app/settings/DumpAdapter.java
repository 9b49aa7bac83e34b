/*
 * Gathers settings into an in-memory map instead of a Preferences node. On sync it writes the
 * whole map as one JSON object to the stream passed to the constructor. Calls go in order: puts
 * and removes first, then a single sync, because sync closes the stream.
 */
package com.zaldevik.fx.app.settings;

import com.zaldevik.fx.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

class DumpAdapter implements PreferencesAdapter {

    private final static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * A later write to the same key replaces the earlier value, and HashMap gives no guaranteed
     * key order in the JSON.
     */
    private final Map<String,Object> data = new HashMap<>();

    private final OutputStream outputStream;

    DumpAdapter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void put(String key, String value) {
        Utils.requireNonNull(key);
        Utils.requireNonEmpty(key);
        if(value!=null) data.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        Utils.requireNonNull(key);
        Utils.requireNonEmpty(key);
        data.put(key,value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        Utils.requireNonNull(key);
        Utils.requireNonEmpty(key);
        data.put(key,value);
    }

    @Override
    public void putLong(String key, long value) {
        Utils.requireNonNull(key);
        Utils.requireNonEmpty(key);
        data.put(key,value);
    }

    @Override
    public void putPassword(String key, String value) {
        Utils.requireNonNull(key);
        Utils.requireNonEmpty(key);
        // The real password is never kept: the key always gets the fixed mask, even when the value
        // is null.
        put(key,"*****");
    }

    @Override
    public void remove(String key) {
        Utils.requireNonNull(key);
        Utils.requireNonEmpty(key);
        data.remove(key);
    }

    @Override
    public void sync() throws Exception {
        // The stream is closed even when Jackson fails to write, and the failure still reaches the
        // caller.
        try {
            objectMapper.writeValue(outputStream, data);
        }finally {
            outputStream.close();
        }
    }

    @Override
    public void putDouble(String key, double value) {
        data.put(key,value);
    }

}
