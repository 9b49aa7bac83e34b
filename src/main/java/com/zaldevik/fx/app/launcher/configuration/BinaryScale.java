/*
 * Binary size units, each 1024 times the one before, with one-letter prefixes for parsing and
 * printing sizes.
 */
package com.zaldevik.fx.app.launcher.configuration;

public enum BinaryScale {
    BYTE    (0, "B"),
    KILO    (1, "K"),
    MEGA    (2, "M"),
    GIGA    (3, "G"),
    TERA    (4, "T"),
    PETA    (5, "P"),
    EXA     (6, "E"),
    ZETTA   (7, "Z"),
    YOBI    (8, "Y"),
    ;

    /**
     * The relative scale of the scale
     */
    private final int scale;

    /**
     * The prefix to append to the quantifier when formatting
     */
    private final String prefix;

    BinaryScale(int scale, String prefix) {
        this.scale = scale;
        this.prefix = prefix;
    }

    public String format(int quantifier) {
        return String.format("%d%s", quantifier, prefix);
    }

    /**
     * Climbs a unit at a time while the value exceeds 1024: 2048 KILO becomes 2 MEGA, but exactly
     * 1024 stays "1024K".
     */
    public String formatWithScaleChange(int quantifier) {
        BinaryScale currentScale = this;
        while (quantifier > 1024) {
            BinaryScale nextScale = BinaryScale.fromScale(currentScale.scale + 1);
            quantifier = currentScale.convert(quantifier, nextScale);
            currentScale = nextScale;
        }

        return currentScale.format(quantifier);
    }

    /**
     * Moving to a smaller unit multiplies by 1024 per step, e.g. 2 MEGA to KILO gives 2048; moving
     * to a larger one divides and truncates, e.g. 1536 KILO to MEGA gives 1.
     */
    public int convert(int quantifier, BinaryScale targetScale) {
        int scale = targetScale.scale - this.scale;

        if (scale == 0)
            return quantifier;

        if (scale < 0)
            return (int)(quantifier * Math.pow(1024, -scale));

        return (int)(quantifier / Math.pow(1024, scale));
    }

    /**
     * Matching ignores case, so "m" and "M" both give MEGA; an unknown prefix gives null.
     */
    public static BinaryScale fromPrefix(String prefix) {
        for (BinaryScale scale : values())
            if (scale.prefix.equalsIgnoreCase(prefix))
                return scale;
        return null;
    }

    public static BinaryScale fromScale(int scale) {
        for (BinaryScale bs : values())
            if (bs.scale == scale)
                return bs;

        return null;
    }
}
