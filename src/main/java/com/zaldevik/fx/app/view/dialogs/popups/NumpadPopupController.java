/*
 * Numeric keypad popup used in two modes: PIN entry, which submits on its own at the fourth digit,
 * and quantity entry, which submits on OK and caps the value at 1000 unless the numpad is marked
 * virtual. Digits from the buttons and from physical keys both go through appendValue, which
 * extends enteredValuevalue and shows either the digits or one asterisk per append. Callers set
 * the mode, shield, titles and callback, then call resetPopup, which clears state and installs the
 * key handler through root.getScene(), so the popup must already be in a scene. Results reach the
 * callback as a String when shielded and as an Integer otherwise.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumpadPopupController implements Initializable {

	private static final Logger log = LoggerFactory.getLogger(NumpadPopupController.class);

	private DialogCallback callback;

	private static final String SHIELD_SYMBOL = "*";
	/**
	 * Only checked in the unshielded PIN branch; nine digits always fit in an int.
	 */
	private static final int MAX_AVAILABLE_NUMB_LENGTH = 9;
	/**
	 * Outside quantity mode, the fourth character triggers submission without pressing OK.
	 */
	private static final int PSW_LENGTH = 4;

	@FXML private GridPane root;
	@FXML private Label input_line;
	@FXML private Label error_line;
	@FXML private Label titleLine1;
	@FXML private Label titleLine2;
	@FXML private Button btn_one;
	@FXML private Button btn_two;
	@FXML private Button btn_three;
	@FXML private Button btn_four;
	@FXML private Button btn_five;
	@FXML private Button btn_six;
	@FXML private Button btn_seven;
	@FXML private Button btn_eight;
	@FXML private Button btn_nine;
	@FXML private Button btn_cancel;
	@FXML private Button btn_zero;
	@FXML private Button btn_back;
	@FXML private Button btn_ok;

	/**
	 * The raw digits; input_line may show asterisks instead, so appendValue and delLastChar change
	 * both together.
	 */
	private String enteredValuevalue;
	private boolean inputShield;
	/**
	 * Quantity mode turns off auto-submit and turns on the 1000 cap.
	 */
	private boolean isQntPopup = false;
	/**
	 * When set, the quantity cap is skipped for both buttons and keys.
	 */
	private boolean virtualNumpad = false;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		// Ratio 10 gives a 350 by 400 layout, ratio 12 a width of 450; any other ratio keeps the
		// FXML sizes.
		switch (Utils.calculateRatio(Main.getInstance())) {

            case 10:
                root.setPrefHeight(400);
                root.setPrefWidth(350);
                break;
            case 12:
                root.setPrefWidth(450);
                break;
        }
	}

	/**
	 * This also turns the shield off, so a caller that wants a masked PIN must call
	 * setInputShield(true) after resetPopup.
	 */
	public void resetPopup() {
		enteredValuevalue = "";
		input_line.setText("");
		error_line.setVisible(false);
		error_line.setText("");
		titleLine1.setText("");
		titleLine1.setVisible(false);
		titleLine2.setText("");
		// Unmanaged, so the second title takes no space until setSecondLevelTitle sets it managed
		// again.
		titleLine2.setManaged(false);
		setInputShield(false);

        // The user title is looked up by id because it is not an injected field; layouts without
        // it simply skip this step.
        if (root != null && root.lookup("#titleLineUser") != null) {
            ((Label) root.lookup("#titleLineUser")).setText("");
        }

		// Physical digit keys feed the same path as the buttons, with the same 1000 limit check as
		// onNumButtonPressed.
		root.getScene().setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if(event.getCode().isDigitKey()) {
					// For example, with "100" entered, key 5 makes 1005, which is over 1000, so
					// the error shows and the digit is dropped; key 0 makes exactly 1000 and is
					// accepted. A length above 3 blocks a fifth digit before any parsing.
					if (isQntPopup && !virtualNumpad && (enteredValuevalue.length() > 3
							|| (Integer.parseInt(enteredValuevalue + event.getText()) > 1000))) {
						error_line.setVisible(true);
						error_line.setText(ResManager.getInstance().getResources().getString("nmpd_error_thousand"));
						return;
					}
					appendValue(event.getText());
				}
			}
		});
	}

	@FXML private void onNumButtonPressed(MouseEvent event) {
		Button b = (Button) event.getSource();

		if(isQntPopup && !virtualNumpad) {
			if (enteredValuevalue.length() > 3
					|| (Integer.parseInt(enteredValuevalue + b.getText()) > 1000)) {
				error_line.setVisible(true);
				error_line.setText(ResManager.getInstance().getResources().getString("nmpd_error_thousand"));
				return;
			}
		}

		// hide error if thousands isn't reached
		error_line.setVisible(false);
		// add pressed number to numpad text line
		appendValue(b.getText());
	}

	/**
	 * Public, so callers can feed characters through the same path as keys and buttons.
	 */
	public void appendValue(String val) {
		enteredValuevalue = enteredValuevalue + val;
		if (inputShield) {
			input_line.setText(input_line.getText() + SHIELD_SYMBOL);
		} else {
			input_line.setText(enteredValuevalue);
		}

		// check if entered value had reached the PIN length
		if (enteredValuevalue.length() == PSW_LENGTH && !isQntPopup) {
			if (inputShield) {
				if (enteredValuevalue.length() == PSW_LENGTH) {
					callback.onInputFinish(enteredValuevalue);
				} else {
					error_line.setVisible(true);
					error_line.setText(ResManager.getInstance().getResources().getString("nmpd_error_wrongPassword"));
					resetPopup();
				}
			} else {
				if (enteredValuevalue == null || enteredValuevalue.equals("") || enteredValuevalue.length() > MAX_AVAILABLE_NUMB_LENGTH) {
					error_line.setVisible(true);
					error_line.setText(ResManager.getInstance().getResources().getString("tv_title_numpad_qty_error"));
				} else {
					callback.onInputFinish(Integer.valueOf(enteredValuevalue));
				}
			}
		}
		// Digits are logged only when unshielded, so PIN digits are not written to the debug log.
		if (!inputShield) {
			log.debug(enteredValuevalue);
		}
	}

	@FXML private void onFunctionalButtonPressed(MouseEvent event) {
		Button b = (Button) event.getSource();
		// hide error if any of functional buttons is pressed
		error_line.setVisible(false);

		// An empty entry is ignored. Otherwise the value goes out as a String when shielded or as
		// an Integer, for example "250" becomes 250.
		if (b.getId().equals("btn_ok")) { // OK button
			if (enteredValuevalue.equals("")) {
				return; // do nothing if no numbers entered
            }
			// if entered value is not empty, proceed input and send current value: a PIN as the
			// text that the fourth digit hands on, a quantity as a number
			callback.onInputFinish(inputShield ? enteredValuevalue : Integer.valueOf(enteredValuevalue));
		} else if (b.getId().equals("btn_cancel")) {// Cancel button
            callback.onInputCancel();
        } else if (b.getId().equals("btn_back")) {// erase data button
			// Removes the last digit and the last shown character, which is one asterisk when
			// shielded.
			delLastChar();
			// hide error if any of functional buttons is pressed
			error_line.setVisible(false);
		}
	}

	@FXML private void onForgotPinClicked() {
	}

	public void setErrorText(String errorText) {
		error_line.setVisible(true);
		error_line.setText(errorText);
	}

	public void setFirstLevelTitle(String firstLevelTitle) {
		titleLine1.setText(firstLevelTitle);
		titleLine1.setVisible(true);
	}

	public void addFirstLevelTitleStyle(String style) {
		titleLine1.getStyleClass().add(style);
	}

	public void removeFirstLevelTitleStyle(String style) {
		titleLine1.getStyleClass().remove(style);
	}

	public void setSecondLevelTitle(String secondLevelTitle) {
		titleLine2.setText(secondLevelTitle);
		titleLine2.setManaged(true);
	}

	public void addSecondLevelTitleStyle(String style) {
		titleLine2.getStyleClass().add(style);
	}

	public void removeSecondLevelTitleStyle(String style) {
		titleLine2.getStyleClass().remove(style);
	}

    public void setUserNameTitle(String userNameTitle) {
        if (root != null && root.lookup("#titleLineUser") != null) {
            ((Label) root.lookup("#titleLineUser")).setText(userNameTitle);
        }
    }

	/**
	 * The preset digits are shown in clear text even when the shield is on; the error line and
	 * second title are hidden.
	 */
	public void setInputValue (String presetValue) {
		hideTitles();
		enteredValuevalue = presetValue;
		input_line.setText(enteredValuevalue);
	}

	public void setInputShield(boolean flag) {
		inputShield = flag;
	}

	private void delLastChar() {
		// Guards against removing from an empty entry.
		if (enteredValuevalue.length() >= 1){
			enteredValuevalue = enteredValuevalue.substring(0, enteredValuevalue.length() - 1);
			input_line.setText(input_line.getText().substring(0, input_line.getText().length() - 1));
		}
	}

	public void setCallback(DialogCallback callback) {
		this.callback = callback;
	}

	/**
	 * Enables or disables all thirteen keypad buttons together, including OK, Cancel and Back.
	 */
	public void disableAll(boolean flag) {
		btn_one.setDisable(flag);
		btn_two.setDisable(flag);
		btn_three.setDisable(flag);
		btn_four.setDisable(flag);
		btn_five.setDisable(flag);
		btn_six.setDisable(flag);
		btn_seven.setDisable(flag);
		btn_eight.setDisable(flag);
		btn_nine.setDisable(flag);
		btn_cancel.setDisable(flag);
		btn_zero.setDisable(flag);
		btn_back.setDisable(flag);
		btn_ok.setDisable(flag);
	}

	private void hideTitles() {
		error_line.setVisible(false);
		titleLine2.setVisible(false);
	}

	public void setQntPopup(boolean isQntPopup) {
		this.isQntPopup = isQntPopup;
	}

	public void setVirtualNumpad(boolean virtualNumpad) {
		this.virtualNumpad = virtualNumpad;
	}

}
