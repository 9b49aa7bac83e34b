package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.BlColor;

import javafx.scene.paint.Color;

/**
 * A JavaFX color seen as a BlColor.
 */
public class FxColor implements BlColor {
    /**
     * Components are JavaFX's 0.0 to 1.0 values, not 0 to 255, and opacity is not passed on.
     */
    private final Color color;

    public FxColor(Color color) {
        this.color = color;
    }

    @Override
    public double getRed() {
        return color.getRed();
    }

    @Override
    public double getGreen() {
        return color.getGreen();
    }

    @Override
    public double getBlue() {
        return color.getBlue();
    }
}
