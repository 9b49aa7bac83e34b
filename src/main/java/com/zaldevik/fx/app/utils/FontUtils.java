/*
 * Loads the bundled font files into both AWT and JavaFX and reports which font families are
 * available. loadFonts must run before the family queries include custom results, because
 * getCustomFontFamilyNames reads only the AWT fonts recorded in customFonts. Each path is loaded
 * twice: once registered with the local GraphicsEnvironment for AWT, and once through JavaFX at
 * the default UI size. A failed AWT font is logged and skipped, and a null JavaFX result is
 * logged. The print defaults are fixed constants returned by getters.
 */
package com.zaldevik.fx.app.utils;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FontUtils {
    private static final FontUtils instance = new FontUtils();

    public static FontUtils getInstance() {
        return instance;
    }

    private static final Logger log = LoggerFactory.getLogger(FontUtils.class);

    private static final String DEFAULT_PRINT_FONT_FAMILY = "Carbon";
    private static final int DEFAULT_PRINT_FONT_SIZE = 12;
    private static final float DEFAULT_UI_FONT_SIZE = 12f;
    private static final float FX_KEYBOARD_FONT_SIZE = 10f;

    /**
     * Holds the AWT fonts that createFont parsed, in load order; JavaFX fonts are not kept here.
     */
    private final List<Font> customFonts = new ArrayList<Font>();

    private FontUtils() {
    }

    public void loadFonts() {
        loadAWTFonts();
        loadFXFonts();
    }

    private void loadAWTFonts() {
        loadCustomAWTFont("/com/zaldevik/fx/app/resources/fonts/DejaVuSerifCondensed.ttf");
        loadCustomAWTFont("/com/zaldevik/fx/app/resources/fonts/carbon-regular.ttf");
        loadCustomAWTFont("/com/zaldevik/fx/app/resources/fonts/carbon-bold.ttf");
        loadCustomAWTFont("/com/zaldevik/fx/app/resources/fonts/texgyreheros-regular.otf");
        loadCustomAWTFont("/com/zaldevik/fx/app/resources/fonts/texgyreheros-bold.otf");
        loadCustomAWTFont("/com/zaldevik/fx/app/resources/fonts/texgyreheros-bolditalic.otf");
        loadCustomAWTFont("/com/zaldevik/fx/app/resources/fonts/texgyreheros-italic.otf");
    }

    private void loadFXFonts() {
        loadCustomFXFont("/com/zaldevik/fx/app/resources/fonts/DejaVuSerifCondensed.ttf");
        loadCustomFXFont("/com/zaldevik/fx/app/resources/fonts/carbon-regular.ttf");
        loadCustomFXFont("/com/zaldevik/fx/app/resources/fonts/carbon-bold.ttf");
        loadCustomFXFont("/com/zaldevik/fx/app/resources/fonts/texgyreheros-regular.otf");
        loadCustomFXFont("/com/zaldevik/fx/app/resources/fonts/texgyreheros-bold.otf");
        loadCustomFXFont("/com/zaldevik/fx/app/resources/fonts/texgyreheros-bolditalic.otf");
        loadCustomFXFont("/com/zaldevik/fx/app/resources/fonts/texgyreheros-italic.otf");
    }

    private void loadCustomAWTFont(String name) {
        try {
            // Any exception from reading or registering is caught below, so one bad font does not
            // stop the rest of the list.
            Font font = Font.createFont(Font.TRUETYPE_FONT, getClass().getResourceAsStream(name));
            customFonts.add(font);
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
        } catch (Exception e) {
            log.warn("Failed to load custom AWT font {}", name);
        }
    }

    private void loadCustomFXFont(String name) {
        loadCustomFXFont(name, DEFAULT_UI_FONT_SIZE);
    }

    private void loadCustomFXFont(String name, float size) {
        // JavaFX signals a load failure by returning null, which is the only failure checked here.
        javafx.scene.text.Font font = javafx.scene.text.Font.loadFont(getClass().getResourceAsStream(name), size);
        if (font == null) {
            log.warn("Failed to load custom FX font {}", name);
        }
    }

    public String getDefaultPrintFontFamily() {
        return DEFAULT_PRINT_FONT_FAMILY;
    }

    public int getDefaultPrintFontSize() {
        return DEFAULT_PRINT_FONT_SIZE;
    }

    /**
     * Collects the family names of the loaded AWT fonts; the set makes fonts that share a family
     * appear once.
     */
    public Set<String> getCustomFontFamilyNames() {
        Set<String> result = new HashSet<String>();
        for (Font f: customFonts) {
            result.add(f.getFamily());
        }
        return result;
    }

    /**
     * Returns every family in the local graphics environment minus the bundled ones. For example,
     * if the environment lists A, B and C and C is bundled, the result is A and B. Because
     * loadFonts registers the bundled fonts, they would otherwise appear here too.
     */
    public Set<String> getSystemFontFamilyNames() {
        Set<String> customFamilyNames = getCustomFontFamilyNames();
        Set<String> result = new HashSet<String>();
        for (String familyName: getAllAvailableFontFamilies()) {
            if (!customFamilyNames.contains(familyName)) {
                result.add(familyName);
            }
        }
        return result;
    }

    /**
     * Queries the local graphics environment on every call, so fonts registered by loadFonts are
     * included once it has run.
     */
    public Set<String> getAllAvailableFontFamilies() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Set<String> result = new HashSet<String>();
        for (String familyName: ge.getAvailableFontFamilyNames()) {
            result.add(familyName);
        }
        return result;
    }

}
