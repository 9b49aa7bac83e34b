/*
 * Shows a single label for a table, its text bound to the table view's label text and its color
 * held in a replaceable property. The label's size feeds the inherited width and height, and the
 * position strategy uses them to center the label on the table shape both horizontally and
 * vertically.
 */
package com.zaldevik.fx.app.view.customviews.map;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.utils.Utils;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

/**
 * Representation of the label in a simple state - only with the table number.
 */
public class TableNumberInfoLabel extends InfoLabel {
    /**
     * Default height; a computed ratio of 12 raises it to 55, and any other value keeps 45.
     */
    private static final int NUMBER_LABEL_PREF_HEIGHT = 45;

    /**
     * A fixed dark gray, not chosen from the theme as the detailed label's colors are.
     */
    private static final Color DEFAULT_LABEL_TEXT_COLOR = Color.rgb(31, 31, 31);

    private final TablesMapItemView tablesMapItemView;

    private ObjectProperty<Color> labelTextColor = new SimpleObjectProperty<>(this, "labelTextColor", DEFAULT_LABEL_TEXT_COLOR);

    public TableNumberInfoLabel(TablesMapItemView tablesMapItemView) {

        this.tablesMapItemView = tablesMapItemView;

        constructLabel();
    }

    private void constructLabel() {
        int numberLabelPrefHeight = NUMBER_LABEL_PREF_HEIGHT;

        switch (Utils.calculateRatio(Main.getInstance())) {
            case 12:
                numberLabelPrefHeight = 55;
                break;
            default:
        }

        Label tableNumberLabel = new Label();
        // Bound, so the text follows changes to the table's label after construction.
        tableNumberLabel.textProperty().bind(tablesMapItemView.tableLabelProperty());
        tableNumberLabel.getStyleClass().addAll("font_roboto_boldcond", "txt_size_20");
        // Width is computed from the text, so labelWidth grows and shrinks with the text length.
        tableNumberLabel.setPrefWidth(Label.USE_COMPUTED_SIZE);
        tableNumberLabel.setPrefHeight(numberLabelPrefHeight);
        tableNumberLabel.setTextAlignment(TextAlignment.CENTER);
        tableNumberLabel.setAlignment(Pos.CENTER);
        tableNumberLabel.textFillProperty().bind(labelTextColor);

        getChildren().addAll(tableNumberLabel);

        // Lays out now so the label has a size before the bindings below first read it.
        layout();
        labelHeight.bind(tableNumberLabel.heightProperty());
        labelWidth.bind(tableNumberLabel.widthProperty());
    }

    @Override
    TablesMapItemView.LabelPositionStrategy getLabelPositionStrategy() {
        return new TablesMapItemView.LabelPositionStrategy() {
            @Override
            public TablesMapItemView.LabelPositionStrategy.PointBinding getPointBinding(InfoLabel infoLabel, TablesMapItemView tableItemView) {
                // x centers the label the same way as the detailed label; y = translateY + height
                // / 2 + minY - labelHeight / 2 centers it vertically, e.g. 100 + 40 + 0 - 22.5 =
                // 117.5 for an 80 high shape and a 45 high label. Shape bounds are read once;
                // label size and translations stay live.
                return new TablesMapItemView.LabelPositionStrategy.PointBinding(
                        infoLabel.labelWidthProperty().negate().add(tableItemView.getFxShape().getLayoutBounds().getWidth()).divide(2.0d).add(tableItemView.getFxShape().getLayoutBounds().getMinX()).add(tableItemView.getFxShape().translateXProperty()),
                        tableItemView.getFxShape().translateYProperty()
                                .add(tableItemView.getFxShape().getLayoutBounds().getHeight() / 2.0d)
                                .add(tableItemView.getFxShape().getLayoutBounds().getMinY())
                                .subtract(infoLabel.labelHeightProperty().divide(2.0d))
                );
            }
        };
    }

    public Color getLabelTextColor() {
        return labelTextColor.get();
    }

    public ObjectProperty<Color> labelTextColorProperty() {
        return labelTextColor;
    }

    /**
     * The label's text fill is bound to this property, so a new color repaints the text at once.
     */
    public void setLabelTextColor(Color labelTextColor) {
        this.labelTextColor.set(labelTextColor);
    }
}
