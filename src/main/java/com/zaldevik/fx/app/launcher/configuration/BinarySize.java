/*
 * An amount paired with a BinaryScale, parsed from text like "256m", printed as "256M", and mapped
 * by Jackson to an object with quantifier and scale fields.
 */
package com.zaldevik.fx.app.launcher.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BinarySize {
    private static final String QUANTIFIER = "quantifier";

    /**
     * The number of whatever scale
     */
    private final int quantifier;

    private static final String SCALE = "scale";

    /**
     * The scale in a scale of 1024 of each 1 (starting from bytes (zero))
     */
    private final BinaryScale scale;

    @JsonCreator
    public BinarySize(
            @JsonProperty(QUANTIFIER)
                    int quantifier,
            @JsonProperty(SCALE)
                    BinaryScale scale) {
        this.quantifier = quantifier;
        this.scale = scale;
    }

    @JsonProperty(QUANTIFIER)
    public int getQuantifier() {
        return quantifier;
    }

    @JsonProperty(SCALE)
    public BinaryScale getScale() {
        return scale;
    }

    @Override
    @JsonIgnore
    public String toString() {
        return scale.format(quantifier);
    }

    public static BinarySize parse(String size) {
        // collect all digits
        StringBuilder quantifierString = new StringBuilder();
        char c;
        // Leading digits are moved into quantifierString until a non-digit, leaving the unit text
        // in size: "256m" splits into "256" and "m".
        while (size.length() > 0 && Character.isDigit(c = size.charAt(0))) {
            quantifierString.append(c);
            size = size.substring(1);
        }

        // With no leading digits, as in "m" or "-1g", parseInt gets an empty string and throws
        // NumberFormatException; digits beyond the int range throw it too.
        int quantifier = Integer.parseInt(quantifierString.toString());
        // The whole remainder must be one prefix, so "1gb" or "1 g" reaches the
        // IllegalArgumentException below.
        BinaryScale scale = BinaryScale.fromPrefix(size);
        if (scale != null)
            return new BinarySize(quantifier, scale);

        throw new IllegalArgumentException(String.format(
                "%s does not represent a binary size (quantifier=%s, scale=%s)",
                size,
                quantifierString.toString(),
                size
        ));
    }

    /**
     * Compares quantifier and scale as given without normalizing, so 1024 KILO and 1 MEGA are not
     * equal; hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        BinarySize that = (BinarySize) o;

        if (getQuantifier() != that.getQuantifier())
            return false;

        return getScale() == that.getScale();

    }

    @Override
    public int hashCode() {
        int result = getQuantifier();
        result = 31 * result + (getScale() != null ? getScale().hashCode() : 0);
        return result;
    }
}
