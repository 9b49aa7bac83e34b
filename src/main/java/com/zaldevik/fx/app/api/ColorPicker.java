/*
 * Fills the given grid with a single clickable label whose background shows the selected color. A
 * click opens a color popup. Choosing a color stores the returned string, hides the popup,
 * rebuilds the label and then notifies the optional click handler. Cancelling only hides the
 * popup. The grid's children and constraints are cleared on every redraw, so the grid is used only
 * by this picker.
 */
package com.zaldevik.fx.app.api;

import com.zaldevik.bl.ColorManager;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;

import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Popup;

public class ColorPicker extends Parent {

  private final GridPane parentHolder;
  private EventHandler<MouseEvent> mouseClickCallbackHandler;
  private String selColorIndex;
  private final DialogCallback<String> callback;
  private Popup colorPicker;

  public ColorPicker(GridPane parentHolder) {
    this.parentHolder = parentHolder;
    // Runs before callback is assigned. That is safe because the label reads callback only when
    // clicked.
    redrawButton(); 
    callback = new DialogCallback<String>() {

      @Override
      public void onInputFinish(String value) {
        selColorIndex = value;
        colorPicker.hide();
        redrawButton();
        if (mouseClickCallbackHandler != null) {
          // The handler receives a null event, so it must not dereference its argument.
          mouseClickCallbackHandler.handle(null);
        }
      }

      @Override
      public void onInputCancel() {
        colorPicker.hide();
      }
    };
  }

  private void redrawButton() {
    parentHolder.getChildren().clear();
    parentHolder.getColumnConstraints().clear();
    parentHolder.getRowConstraints().clear();
    parentHolder.getColumnConstraints().add(getColumnConstraint());
    parentHolder.getRowConstraints().add(getRowConstrains());
    parentHolder.add(getLabel(), 0, 0);


  }

  private RowConstraints getRowConstrains() {
    RowConstraints cons = new RowConstraints();
    cons.setFillHeight(true);
    cons.setVgrow(Priority.NEVER);
    cons.setValignment(VPos.CENTER);
    // One row and one column at 100 percent make the label fill the whole grid.
    cons.setPercentHeight(100);
    return cons;
  }

  private ColumnConstraints getColumnConstraint() {
    ColumnConstraints cons = new ColumnConstraints();
    cons.setFillWidth(true);
    cons.setHgrow(Priority.ALWAYS);
    cons.setHalignment(HPos.CENTER);
    cons.setPercentWidth(100);
    return cons;
  }

  private Label getLabel() {
    Label lbl = new Label();
    lbl.setMaxWidth(Double.MAX_VALUE);
    lbl.setMaxHeight(Double.MAX_VALUE);
    lbl.setOnMouseClicked(new EventHandler<MouseEvent>() {

      @Override
      public void handle(MouseEvent mouseEvent) {
        // A new popup is built on each click, with the current selection passed in. It is kept in
        // colorPicker so the callback can hide it.
        colorPicker = PopupsFactory.getInstance().getColorpickerPopupDialog(callback, ColorManager.getColors(), selColorIndex);
        colorPicker.show(Main.getInstance().getMainStage(), colorPicker.getX(), colorPicker.getY());

      }
    });

    lbl.setText(ResManager.getInstance().getResources().getString("colorpicker_ttl_lbl"));
    lbl.getStyleClass().add("txt_size_24");
    lbl.getStyleClass().add("font_roboto_cond");
    lbl.getStyleClass().add("icon_color");
    lbl.setAlignment(Pos.CENTER);
    lbl.setStyle("-fx-border-color : black; -fx-border-width : 1 1 1 1; -fx-background-color: " + ColorManager.getCustomColor(selColorIndex) + ";");
    return lbl;
  }

  private void resetSelection(String color) {
    selColorIndex = color;
    // Restyles child 0 in place instead of rebuilding. This relies on redrawButton having left the
    // label as the only child.
    parentHolder.getChildren().get(0).setStyle("-fx-border-color : black; -fx-border-width : 1 1 1 1; "
            + "-fx-background-color: "
            + ColorManager.getCustomColor(selColorIndex) + ";");
  }

  public void setWebColorStr(String color) {
    // A null argument becomes the text "null" here, so selColorIndex is no longer null afterwards.
    resetSelection(String.valueOf(color));
  }

  /**
   * Falls back to a fixed default only while no color has been selected.
   */
  public String getWebColorStr() {
      String color = "#4b78a6";
      
      if  (selColorIndex != null ){
        color = selColorIndex;
      } 
    
    return color;
  }

  public void setMouseClickCallbackHandler(EventHandler<MouseEvent> mouseClickHandler) {
    mouseClickCallbackHandler = mouseClickHandler;
  }
}
