/*
 * Shows a palette of color keys as a three-column grid of swatches, lets the user pick one, and
 * lets them retune its displayed color with a ColorPicker. Each swatch label carries its color key
 * as its id; a click stores that id in selColor, and fillButtonGP rebuilds the whole grid so the
 * selection border and mark move. Picker edits are written to ColorManager as a custom color for
 * the selected key. OK saves the common settings and passes selColor to the callback, and cancel
 * reloads the settings before reporting cancellation.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.ColorManager;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.FxColor;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;

public class ColorpickerPopupController implements Initializable {

	private static final int MAX_COLORS_IN_ROW = 3;

	private int maxColorsInColumn;

	private List<String> colors = new ArrayList<>();
	/**
	 * This is the default selection, which resetPopup also restores.
	 */
	private String selColor = "#4b78a6";

	private DialogCallback<String> callback;

	@FXML
	private GridPane hld_colors_gp;

	@FXML
	private ColorPicker colorEditor;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {

		// The edited color is stored against the selected key instead of replacing the key itself,
		// and the grid is rebuilt so the swatch shows it.
		colorEditor.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				javafx.scene.paint.Color c = colorEditor.getValue();
				ColorManager.setCustomColor(selColor, new FxColor(colorEditor.getValue()));
				fillButtonGP();
			}
		});
	}

	public void resetPopup() {
		selColor = "#4b78a6";
		fillButtonGP();
	}

	public void setData(List<String> colors, String selectedColor) {
		// The list is kept by reference and read again on every rebuild.
		this.colors = colors;
		selColor = selectedColor;

		fillButtonGP();
	}

	private void fillButtonGP() {
		// Children and constraints are cleared first, because every rebuild adds all of them
		// again.
		hld_colors_gp.getChildren().clear();
		hld_colors_gp.getRowConstraints().clear();
		hld_colors_gp.getColumnConstraints().clear();

		for (int i = 0; i < MAX_COLORS_IN_ROW; i++) {
			ColumnConstraints column = new ColumnConstraints();
			// Each of the three columns gets a third of the width.
			column.setPercentWidth(100.0 / MAX_COLORS_IN_ROW);
			hld_colors_gp.getColumnConstraints().add(column);
		}

		if (colors.size() > 0){
			// Row count is size divided by the row width, rounded up. Nine colors give 3 rows for 3
			// rows of swatches. With an empty list the previous row count is kept.
			maxColorsInColumn = (colors.size() + MAX_COLORS_IN_ROW - 1) / MAX_COLORS_IN_ROW;
		}

		for (int i = 0; i < maxColorsInColumn; i++) {
			RowConstraints row = new RowConstraints();
			// Rows share the height evenly; with 2 rows, each takes 50 percent.
			row.setPercentHeight(100.0 / maxColorsInColumn);
			hld_colors_gp.getRowConstraints().add(row);
		}

		for (int i = 0; i < colors.size(); i++) {
			Label btn = getFormatedButton(colors.get(i), colors.get(i).equals(selColor));
			GridPane.setRowIndex(btn, i / MAX_COLORS_IN_ROW);
			// The column is the index modulo the row width, so index 7 goes to row 2, column 1.
			GridPane.setColumnIndex(btn, i - MAX_COLORS_IN_ROW * (i / MAX_COLORS_IN_ROW));
			hld_colors_gp.getChildren().add(btn);
		}

		// Syncs the picker with the selected key's current color, so editing starts from the value
		// shown.
		colorEditor.setValue(Color.valueOf(ColorManager.getCustomColor(selColor)));
	}


	private Label getFormatedButton(String color, boolean isSelected) {
		Label btn = new Label();
		// The id carries the color key back to buttonPressed.
		btn.setId(color);

		Label innerBtn = new Label();
		// The selected swatch uses a smaller inset, 10 against 14, so its fill appears larger.
		innerBtn.setStyle("-fx-background-color: " + ColorManager.getCustomColor(color) + "; -fx-background-insets: " + (isSelected?"10":"14") + ";");
		innerBtn.setMaxWidth(Double.MAX_VALUE);
		innerBtn.setMaxHeight(Double.MAX_VALUE);

		if(isSelected) {
			Label markLbl = new Label();
			markLbl.setStyle("-fx-background-color: white; -fx-background-insets:30;-fx-padding:30;-fx-shape: \"M0,4H2L3,6L6,0H8L4,8H2Z\";");
			markLbl.setMaxWidth(Double.MAX_VALUE);
			markLbl.setMaxHeight(Double.MAX_VALUE);
			innerBtn.setGraphic(markLbl);
		}

		btn.setGraphic(innerBtn);
		btn.setStyle("    -fx-effect: dropshadow( gaussian, #a1a1a1 , 0 , 0 , 0 , 0 );"+
				"-fx-background-color:transparent; -fx-text-fill: white;" + (isSelected?"-fx-border-color: black; -fx-border-width : 4 4 4 4; -fx-border-radius: 10px;" : ""));
		btn.setAlignment(Pos.CENTER);
		btn.setMaxHeight(Double.MAX_VALUE);
		btn.setMaxWidth(Double.MAX_VALUE);
		btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				buttonPressed(mouseEvent);
			}
		});
		return btn;
	}

	private void buttonPressed(MouseEvent mouseEvent) {
		selColor = ((Node) mouseEvent.getSource()).getId();
		fillButtonGP();
	}

	@FXML
	private void onColorEdit() {

	}

	@FXML
	private void okBtnPressed(MouseEvent event) {
		// Persists the custom colors written by the picker before reporting the choice.
		SettingsStorage.getInstance().saveCommonSettings();

		// The callback is optional; without one, OK only saves.
		if(callback != null) {
			callback.onInputFinish(selColor);
		}
	}

	@FXML
	private void cancelBtnPressed(MouseEvent event) {
		SettingsStorage.getInstance().loadCommonSettings(Main.getDataService());

		if(callback != null) {
			callback.onInputCancel();
		}
	}

	public void setCallback(DialogCallback<String> callback) {
		this.callback = callback;
	}
}
