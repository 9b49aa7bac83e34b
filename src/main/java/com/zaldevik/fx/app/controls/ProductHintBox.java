/*
 * Fixed-look hint tile: a 24-pixel exclamation icon is centred on top and a wrapping, centred hint
 * text from the string resources sits below it, both inside a VBox that serves as the button's
 * only graphic. The background colour and the text colour are inline styles set once in the
 * constructor, so they take precedence over stylesheet rules for those properties.
 */
package com.zaldevik.fx.app.controls;

import com.zaldevik.fx.app.resources.R;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

public class ProductHintBox extends Button {
    private Label exclamationLabel;
    private Label textLabel;
    private final VBox vBox;

    public ProductHintBox() {
        super();

        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        exclamationLabel = new Label();

        exclamationLabel.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        ImageView iv = new ImageView();
        iv.getStyleClass().add("icon-exclamation");
        // No image is set here, only the icon-exclamation style class; fit size with preserved
        // ratio keeps the icon within 24 by 24 pixels.
        iv.setFitWidth(24);
        iv.setFitHeight(24);
        iv.setPreserveRatio(true);

        exclamationLabel.setGraphic(iv);

        exclamationLabel.setAlignment(Pos.CENTER);
        exclamationLabel.setTextAlignment(TextAlignment.CENTER);
        exclamationLabel.setMaxWidth(Double.MAX_VALUE);

        textLabel = new Label(R.string("product_hint_box_text"));

        textLabel.setWrapText(true);
        textLabel.getStyleClass().add("font_roboto_cond");
        textLabel.setStyle("-fx-text-fill: black; -fx-font-size: 1.6em;");

        textLabel.setTextAlignment(TextAlignment.CENTER);
        textLabel.setAlignment(Pos.CENTER);
        textLabel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        vBox = new VBox();
        vBox.getChildren().addAll(exclamationLabel, textLabel);

        vBox.setFillWidth(true);
        //noinspection NullableProblems
        VBox.setVgrow(exclamationLabel, Priority.NEVER);
        //noinspection NullableProblems
        VBox.setVgrow(textLabel, Priority.ALWAYS);

        setGraphic(vBox);
        getStyleClass().add("font_roboto_cond");
        getStyleClass().add("group_corner");
        setStyle("-fx-background-color: #01BAEF; -fx-border-color: transparent; -fx-effect: null;");
    }
}
