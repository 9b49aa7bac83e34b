/*
 * Builds a one-row strip of color buttons inside a supplied GridPane, one column per color from
 * ColorManager.getColors(), and keeps the selection as a check-mark icon on the chosen button. The
 * constructor empties the grid first, so each button's child index equals its color's index in the
 * list, and resetSelection relies on that match to find a button by color. A click marks the
 * clicked color and then forwards the event to the optional callback. getWebColorStr reads the
 * selection back from the icons and falls back to the default color when no button is marked.
 */
package com.zaldevik.fx.app.api;

import com.zaldevik.bl.ColorManager;

import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class ColorPickerManager extends Parent {
    private final GridPane parentHolder;
    /**
     * Optional listener, null until setMouseClickCallbackHandler is called; it runs after the
     * selection icon has been moved.
     */
    private EventHandler<MouseEvent> mouseClickCallbackHandler;

    public ColorPickerManager(GridPane parentHolder) {
        this.parentHolder = parentHolder;
        // Clearing matters because resetSelection reaches buttons by child index, and any leftover
        // children would shift those indices.
        parentHolder.getChildren().clear();
        parentHolder.getColumnConstraints().clear();
        parentHolder.getRowConstraints().clear();
        parentHolder.setHgap(5);
        {//-- Setup Grid
            // One row that takes the full height, shared by every button.
            parentHolder.getRowConstraints().add(getRowCons());
            // Each color adds one column and one button, placed at the column equal to the color's
            // list index.
            for (String color : ColorManager.getColors()) {
                parentHolder.getColumnConstraints()
                        .add(getColumnCons());
                parentHolder.getChildren()
                        .add(getColorBtn(color, ColorManager.getColors().indexOf(color)));
            }
        }
    }

    private ColumnConstraints getColumnCons() {
        ColumnConstraints cons = new ColumnConstraints(Double.MAX_VALUE);
        cons.setFillWidth(true);
        cons.setHgrow(Priority.NEVER);
        cons.setHalignment(HPos.CENTER);
        // Integer division: with 3 colors each column gets 33 percent, and with 4 colors each gets
        // 25.
        cons.setPercentWidth(100/ColorManager.getColors().size());
        return cons;
    }

    private RowConstraints getRowCons() {
        RowConstraints cons = new RowConstraints(Double.MAX_VALUE);
        cons.setFillHeight(true);
        cons.setVgrow(Priority.ALWAYS);
        cons.setValignment(VPos.CENTER);
        cons.setPercentHeight(100);
        return cons;
    }

    private Button getColorBtn(String webColor, int column) {
        Button btn = new Button();
        // The color string is kept on the button so the click handler and getWebColorStr can read
        // it back.
        btn.setUserData(webColor);
        btn.setStyle(new StringBuilder()
                .append("-fx-text-fill: ").append(ColorManager.getTextWebColor()).append(";")
                .append("-fx-background-color: ").append(webColor).append(";")
                .append("-fx-effect: dropshadow( gaussian, #a1a1a1 , 4 , .5 , 0 , 2 );")
                .append("-fx-border-color : trasparent;")
                .append("-fx-border-width : 0 0 5 0;")
                .append("-fx-font-size:1em;")
                .append("-fx-font-weight: bold;")
                .toString());
        // Column is the color's index and the row is always 0.
        GridPane.setConstraints(btn, column, 0);
        // Unbounded max sizes let the button stretch to fill its whole grid cell.
        btn.setMaxWidth(Double.MAX_VALUE);
        btn.setMaxHeight(Double.MAX_VALUE);
        btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                String color = String.valueOf(((Button) mouseEvent.getSource()).getUserData());
                // The selection is updated before the callback runs, so the callback already sees
                // the new value from getWebColorStr.
                resetSelection(color);
                if (mouseClickCallbackHandler != null)
                    mouseClickCallbackHandler.handle(mouseEvent);
            }
        });
        return btn;
    }

    /**
     * Puts a fresh check icon on the button whose color equals the argument and removes the
     * graphic from every other button; a color that is not in the list clears all of them.
     */
    private void resetSelection(String color) {
        for (String defColor : ColorManager.getColors())
            if(defColor.equals(color)) {
                ImageView icon = new ImageView(new Image(this.getClass().getResourceAsStream
                        ("/com/zaldevik/fx/app/resources/icons/settings/apply_green_medium.png")));
                icon.setPreserveRatio(true);
                // Icon width is 30 percent of one column's share, e.g. grid width 500 with 5
                // colors gives 0.3 * 500 / 5 = 30 px; before layout the width is 0, and an
                // ImageView with fit width 0 shows the image at its own size.
                double prefSize = 0.3 * parentHolder.getWidth() / ColorManager.getColors().size();
                icon.setFitWidth(prefSize);
                ((Button) parentHolder.getChildren()
                        .get(ColorManager.getColors().indexOf(defColor)))
                        .setGraphic(icon);
            } else {
                ((Button) parentHolder.getChildren()
                        .get(ColorManager.getColors().indexOf(defColor)))
                        .setGraphic(null);
            }
    }

    public void setWebColorStr(String color) {
        // String.valueOf turns null into "null", which matches no listed color unless one is
        // literally that string, so null clears the selection.
        resetSelection(String.valueOf(color));
    }

    /**
     * Scans every button, so if several carry an icon the last one wins; with none marked the
     * default is returned.
     */
    public String getWebColorStr() {
        String color = "#4b78a6";
        for (Node btn : parentHolder.getChildren())
            if (((Button) btn).getGraphic() != null)
                color = String.valueOf(btn.getUserData());
        return color;
    }

    public String getDefaultColorStr() {
        return "#4b78a6";
    }

    public void setMouseClickCallbackHandler(EventHandler<MouseEvent> mouseClickHandler) {
        this.mouseClickCallbackHandler = mouseClickHandler;
    }
}
