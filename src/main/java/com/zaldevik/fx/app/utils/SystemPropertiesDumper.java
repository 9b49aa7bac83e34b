package com.zaldevik.fx.app.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Dumps system property as json format into output stream.
 */
public class SystemPropertiesDumper {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Dump all system properties as json into the stream; password values are masked.
     * @param outputStream - output stream to write to, closed afterwards.
     */
    public static void dump(OutputStream outputStream) throws IOException {
        try {
            // Get the properties and save to map.
            Map<String, Object> data = new HashMap<>();
            // propertyNames includes defaults; non-String keys are skipped since getProperty takes
            // a String.
            Enumeration<?> propertyNames = System.getProperties().propertyNames();
            while (propertyNames.hasMoreElements()) {
                Object propertyName = propertyNames.nextElement();
                if (propertyName instanceof String) {
                    String name = (String)propertyName;
                    // Matching is case-insensitive, so a name with "Passw" is masked too.
                    Object value = name.toLowerCase(Locale.ROOT).contains("passw") ? "*****" : System.getProperty(name);
                    data.put(name, value);
                }
            }
            // Write properties to the stream.
            objectMapper.writeValue(outputStream, data);
        } finally {
            // The stream is closed even when serialization fails, so callers must not reuse it.
            outputStream.close();
        }
    }
}
