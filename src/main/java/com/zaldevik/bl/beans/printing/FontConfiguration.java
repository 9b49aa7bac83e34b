/*
 * Immutable font family and size pair that Jackson reads and writes under the fontFamily and
 * fontSize keys.
 */
package com.zaldevik.bl.beans.printing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class FontConfiguration {
    private static final String FONT_FAMILY = "fontFamily";
    private static final String FONT_SIZE = "fontSize";

    private final String fontFamily;
    private final int fontSize;

    /**
     * Jackson builds instances through this constructor; under default settings a missing fontSize
     * arrives as 0 and a missing family as null.
     */
    @JsonCreator
    public FontConfiguration(@JsonProperty(FONT_FAMILY) String fontFamily, @JsonProperty(FONT_SIZE) int fontSize) {
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
    }

    @JsonProperty(FONT_FAMILY)
    public String getFontFamily() {
        return fontFamily;
    }

    @JsonProperty(FONT_SIZE)
    public int getFontSize() {
        return fontSize;
    }
}
