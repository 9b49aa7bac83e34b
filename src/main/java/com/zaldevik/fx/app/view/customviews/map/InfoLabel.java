/*
 * Defines the common base for table map labels: a Group exposing its measured width and height as
 * properties, a factory that picks the detailed or number-only subclass from the settings, and a
 * hook through which each subclass supplies the strategy placing it relative to its table shape.
 */
package com.zaldevik.fx.app.view.customviews.map;

import com.zaldevik.fx.app.settings.SettingsStorage;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Group;

abstract class InfoLabel extends Group {

    /**
     * Both start at 0; each subclass binds them during construction to its labels' measured size.
     */
    protected final DoubleProperty labelHeight = new SimpleDoubleProperty(this, "labelHeight", 0d);
    protected final DoubleProperty labelWidth = new SimpleDoubleProperty(this, "labelWidth", 0d);

    /**
     * Based on the settings, returns one of possible implemented labels.
     */
    public static InfoLabel create(TablesMapItemView tablesMapItemView) {

        // The setting is read on every call, so labels created after a change follow the new
        // choice.
        if (SettingsStorage.getInstance().isShowExtraInfoLabels()) {
            return new ExtraInfoLabel(tablesMapItemView);
        } else {
            return new TableNumberInfoLabel(tablesMapItemView);
        }
    }

    abstract TablesMapItemView.LabelPositionStrategy getLabelPositionStrategy();


    public double getLabelHeight() {
        return labelHeight.get();
    }

    public DoubleProperty labelHeightProperty() {
        return labelHeight;
    }

    /**
     * Both subclasses bind this property during construction, and JavaFX refuses to set a bound
     * property, so on those labels this setter throws.
     */
    public void setLabelHeight(double labelHeight) {
        this.labelHeight.set(labelHeight);
    }

    public double getLabelWidth() {
        return labelWidth.get();
    }

    public DoubleProperty labelWidthProperty() {
        return labelWidth;
    }

    public void setLabelWidth(double labelWidth) {
        this.labelWidth.set(labelWidth);
    }
}
