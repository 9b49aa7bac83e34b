/*
 * Drives a message popup whose button row is built for one of three dialog types and whose answer
 * is reported as an integer code. setDialogType creates buttons with the fixed ids btn_confirm,
 * btn_decline and btn_cancel; the label setters find buttons by those ids, so they must be called
 * after the type is set. btnPressed maps the clicked id to CONFIRM_CALLBACK, to
 * CONFIRM_CHECKED_CALLBACK when the check box is ticked, to DECLINE_CALLBACK or to
 * CANCEL_CALLBACK. With no callback set, it only hides the window.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.StaticConfig;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Window;

public class ConfirmPopupController implements Initializable{

	public static final String OK_DIALOG = "Ok";
	public static final String YES_NO_DIALOG = "YesNo";
	public static final String YES_NO_CANCEL_DIALOG = "YesNoCancel";

	public static final int CONFIRM_CALLBACK = 1;
	public static final int CONFIRM_CHECKED_CALLBACK = 2;
	public static final int DECLINE_CALLBACK = 0;
	public static final int CANCEL_CALLBACK = -1;

	@FXML
	private HBox btns_holder;

	@FXML
	private Label lbl_message;

	@FXML
	private CheckBox checkBox;

	@FXML
	private ImageView imageView;

	@FXML
	GridPane main_pane;

	private DialogCallback<Integer> callback;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {

		// Starts as a single-button OK dialog until a caller picks another type.
		setDialogType(OK_DIALOG);

		final int ratio = Utils.calculateRatio(Main.getInstance());

		// Only ratios 10 and 12 resize the pane; any other value keeps the pane's own size.
		switch (ratio) {
			case 10:
				main_pane.setPrefHeight(400.0);
				main_pane.setPrefWidth(600.0);
				break;
			case 12:
				main_pane.setPrefHeight(450.0);
				main_pane.setPrefWidth(700.0);
				break;
		}

	}

	public void resetPopup() {

	}

	public void setDialogType(String type){
		// The row is emptied first, so calling again replaces the buttons instead of adding to
		// them; an unrecognised type leaves the row empty, and type must not be null.
		btns_holder.getChildren().clear();
		if(type.equals(OK_DIALOG)){
			Button btn = getFormatedButton(ResManager.getInstance().getResources().getString("conf_dialog_ok"), "btn_confirm", "font_roboto_light", "txt_size_26");
			btns_holder.getChildren().add(btn);
		}
		if(type.equals(YES_NO_DIALOG)){
			Button btnYes = getFormatedButton(ResManager.getInstance().getResources().getString("conf_dialog_yes"), "btn_confirm", "font_roboto_light", "txt_size_26");
			btnYes.setTextAlignment(TextAlignment.CENTER);
			btns_holder.getChildren().add(btnYes);

			// A 3-pixel right margin separates the two buttons.
			HBox.setMargin(btnYes, new Insets(0, 3, 0, 0));

			Button btnNo = getFormatedButton(ResManager.getInstance().getResources().getString("conf_dialog_no"), "btn_decline", "font_roboto_light", "txt_size_26");
			btnNo.setTextAlignment(TextAlignment.CENTER);
			btns_holder.getChildren().add(btnNo);
		}
		if(type.equals(YES_NO_CANCEL_DIALOG)){
			Button btnYes = getFormatedButton(ResManager.getInstance().getResources().getString("conf_dialog_yes"), "btn_confirm", "font_roboto_light", "txt_size_26");
			HBox.setMargin(btnYes, new Insets(0, 3, 0, 0));
			Button btnNo = getFormatedButton(ResManager.getInstance().getResources().getString("conf_dialog_no"), "btn_decline", "font_roboto_light", "txt_size_26");
			HBox.setMargin(btnNo, new Insets(0, 3, 0, 0));
			Button btnCancel = getFormatedButton(ResManager.getInstance().getResources().getString("conf_dialog_cancel"), "btn_cancel", "font_roboto_light", "txt_size_26");

			// The buttons are added in the order yes, cancel, no, so cancel sits in the middle of
			// the row.
			btns_holder.getChildren().add(btnYes);
			btns_holder.getChildren().add(btnCancel);
			btns_holder.getChildren().add(btnNo);
		}
	}

	/**
	 * btnPressed and the label setters both key on the id, and each button built here routes its
	 * clicks to btnPressed.
	 */
	public Button getFormatedButton(String title, String id, String font, String fontSize){
		Button btn = new Button(title);
		btn.setId(id);
		btn.setPrefWidth(178);
		btn.setMaxHeight(Double.MAX_VALUE);
		btn.getStyleClass().add(font);
		btn.getStyleClass().add(fontSize);
		btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				btnPressed(mouseEvent);
			}
		});
		return btn;
	}

	public void setPresetMessage(String message){
		lbl_message.setText(message);
	}

	public void setConfirmBtn(String message){
		// A null message keeps the default label.
		Button btn = (Button) btns_holder.lookup("#btn_confirm");
		if(btn != null){
			if(message != null) {
				btn.setText(message);
			}
		}
	}

	public void setDeclineBtn(String message){
		// Does nothing when the current type has no decline button, as in OK_DIALOG, or when
		// message is null.
		Button btn = (Button) btns_holder.lookup("#btn_decline");
		if(btn != null){
			if(message !=null) {
				btn.setText(message);
			}
		}
	}

	public void setCancelBtn(String message){
		// Only YES_NO_CANCEL_DIALOG builds a cancel button; for the other types this is a no-op.
		Button btn = (Button) btns_holder.lookup("#btn_cancel");
		if(btn != null){
			if(message != null) {
				btn.setText(message);
			}
		}
	}

	public void setCheckBox(String text){
		// Text that Utils.isNullOrEmpty rejects hides and clears the box; otherwise the box is
		// shown and ticked, unless StaticConfig reports debug mode.
		if(!Utils.isNullOrEmpty(text)){
			checkBox.setText(text);
			checkBox.setSelected(!StaticConfig.getInstance().isDebug());
			checkBox.setVisible(true);
		}else{
			checkBox.setText("");
			checkBox.setSelected(false);
			checkBox.setVisible(false);
		}
	}

	private void btnPressed(MouseEvent mouseEvent){
		Node source = (Node) mouseEvent.getSource();
		String id = source.getId();

		if(null != callback){
			if(id.equals("btn_confirm")){
				// The check box state is read at click time, so ticking it changes the code sent.
				if(checkBox.isSelected()){
					callback.onInputFinish(CONFIRM_CHECKED_CALLBACK);
				}else{
					callback.onInputFinish(CONFIRM_CALLBACK);
				}
			}
			if(id.equals("btn_decline")){
				callback.onInputFinish(DECLINE_CALLBACK);
			}
			if(id.equals("btn_cancel")){
				callback.onInputFinish(CANCEL_CALLBACK);
			}
		}else {
			// Without a callback, the popup closes itself; scene and window are checked for null
			// because the button row may not be attached to a shown window.
			Scene scene = btns_holder.getScene();
			if (scene != null) {
				Window  window = scene.getWindow();
				if (window != null) {
					window.hide();
				}
			}
		}
	}

	public void setCallback(DialogCallback<Integer> callback) {
		this.callback = callback;
	}
}
