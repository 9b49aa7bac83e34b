package com.zaldevik.fx.app.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads properties bundles as UTF-8.
 */
public class UTF8ResourceBundleControl extends ResourceBundle.Control {
    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
        // Class-based bundles keep the default loading; only properties files are read
        // differently.
        if (!"java.properties".equals(format)) {
            return super.newBundle(baseName, locale, format, loader, reload);
        }
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream in = loader.getResourceAsStream(resourceName);
        if (in == null) {
            // Null tells ResourceBundle this locale has no file, so lookup moves on to the parent
            // locale.
            return null;
        }
        // Reading through a UTF-8 reader keeps non-Latin text intact; closing the reader also
        // closes the stream.
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }
}
