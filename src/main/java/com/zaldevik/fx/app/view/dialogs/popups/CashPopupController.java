/*
 * Runs a numeric keypad popup for entering a money amount, either as a cash payment checked
 * against a total or as a tip. Digit and dot presses edit the text of input_line, and fillView
 * re-parses that text into enteredValue in hundredths and redraws the header and, in cash mode,
 * the total, given and change lines. OK passes a one-entry map from methodName to enteredValue to
 * the callback, but only when the entered amount covers totalValue. resetPopup or setInputValue
 * must run before any key press, because both amounts start null and fillView and the OK check
 * unbox them.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.math.BigDecimal;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

public class CashPopupController implements Initializable {

	public static int CASH_DIALOG = 0;
	public static int TIP_DIALOG = 1;

	private DialogCallback callback;

	private	final static String DOT_SYMBOL = ".";
	private final static String EMPTY_STRING = "";
	private final static String ZERO_STRING = "0";

	/**
	 * Scales the typed decimal to hundredths, so "12.34" becomes 1234.
	 */
	private final BigDecimal PRICE_MULTIPLIER = new BigDecimal(100);

	private int type_dialog = CASH_DIALOG;

	@FXML
	private GridPane hld_titles;

	@FXML
	private Label input_line;

	@FXML
	private Label error_line;

	@FXML
	private Label header_title;

	@FXML
	private Label titleLine1;

	@FXML
	private Label titleLine2;

	@FXML
	private Label titleLine3;

	@FXML
	private Button btn_one;

	@FXML
	private Button btn_two;

	@FXML
	private Button btn_three;

	@FXML
	private Button btn_four;

	@FXML
	private Button btn_five;

	@FXML
	private Button btn_six;

	@FXML
	private Button btn_seven;

	@FXML
	private Button btn_eight;

	@FXML
	private Button btn_nine;

	@FXML
	private Button btn_cancel;

	@FXML
	private Button btn_zero;

	@FXML
	private Button btn_dot;

	@FXML
	private Button btn_back;

	@FXML
	private Button btn_ok;

	private String methodName;

	private Long enteredValue;
	private Long totalValue;

	/**
	 * These labels are resolved once per instance, when the controller is constructed.
	 */
	private final String HEADER = ResManager.getInstance().getResources().getString("dialog_cash_header");
	private final String TITLELINE1 = ResManager.getInstance().getResources().getString("dialog_cash_line1");
	private final String TITLELINE2 = ResManager.getInstance().getResources().getString("dialog_cash_line2");
	private final String TITLELINE3 = ResManager.getInstance().getResources().getString("dialog_cash_line3");

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {

	}

	/**
	 * Clears the entry to "0" and both amounts to zero, then redraws in the chosen mode,
	 * CASH_DIALOG or TIP_DIALOG.
	 */
	public void resetPopup(int typeDialog) {
		type_dialog = typeDialog;
		input_line.setText(ZERO_STRING);

		totalValue = 0L;
		enteredValue = 0L;

		fillView();
	}

	@FXML
	private void onNumButtonPressed(MouseEvent event) {
		Button b = (Button) event.getSource();
		// A second dot is ignored, so the text holds at most one.
		if (b.getText().equals(DOT_SYMBOL)) {
			if (!input_line.getText().contains(DOT_SYMBOL)) {
				input_line.setText(input_line.getText() + DOT_SYMBOL);
			}
		} else {
			// A lone "0" is replaced rather than extended, so pressing 5 gives "5" and not "05".
			if (input_line.getText().equals(ZERO_STRING)) {
				input_line.setText(EMPTY_STRING);
			}
			if (input_line.getText().contains(DOT_SYMBOL)) {
				Integer indexOfDot = input_line.getText().indexOf(DOT_SYMBOL);
				// floatPart includes the dot, so a length below 3 allows at most two decimals:
				// "12.3" accepts one more digit and becomes "12.34", after which ".34" has length
				// 3 and further digits are dropped.
				String floatPart = input_line.getText().substring(indexOfDot, input_line.getText().length());
				if (floatPart.length() < 3) {
					input_line.setText(input_line.getText() + b.getText());
				}
			} else {
				input_line.setText(input_line.getText() + b.getText());
			}
		}
		fillView();
	}

	private void fillView() {
		error_line.setVisible(false);
		if (input_line.getText().equals(EMPTY_STRING)) {
			enteredValue = 0L;
		} else {
			enteredValue = extractValue(input_line.getText());
		}

		// The total, given and change lines are shown, and take layout space, only in cash mode.
		hld_titles.setVisible(type_dialog == CASH_DIALOG);
		hld_titles.setManaged(type_dialog == CASH_DIALOG);

		if(type_dialog == CASH_DIALOG) {
			header_title.setText(HEADER + " " + FormatterUtils.formatPrice(enteredValue));
			titleLine1.setText(TITLELINE1 + " " + FormatterUtils.formatPrice(totalValue));
			titleLine2.setText(TITLELINE2 + " " + FormatterUtils.formatPrice(enteredValue));
			titleLine3.setText(TITLELINE3 + " " + FormatterUtils.formatPrice(enteredValue - totalValue));
			// The change line is hidden unless the entry exceeds the total; with 1500 entered
			// against 1234 due, it shows 266.
			titleLine3.setVisible(enteredValue - totalValue > 0);
		} else {
			header_title.setText(R.string("dialog_cash_header_TIP") + " " + FormatterUtils.formatPrice(enteredValue));
		}
	}

	private Long extractValue(String input) {
		// longValue drops any digits below a hundredth, but the keypad limits input to two
		// decimals, so none are lost.
		BigDecimal value = new BigDecimal(input);
		return value.multiply(PRICE_MULTIPLIER).longValue();
	}

	@FXML
	private void onFunctionalButtonPressed(MouseEvent event) {
		Button b = (Button) event.getSource();
		if (b.getId().equals("btn_ok")) {
			// An underpayment shows the error line and leaves the popup open; the next keypad
			// press hides the line again through fillView.
			if (enteredValue < totalValue) {
				error_line.setText(ResManager.getInstance().getResources().getString("dialog_cash_errorline"));
				error_line.setVisible(true);
			} else {
				Map<String, Long> paymentMethod = new HashMap<>();
				paymentMethod.put(methodName, enteredValue);
				callback.onInputFinish(paymentMethod);
			}
		} else if (b.getId().equals("btn_cancel")) {
			callback.onInputCancel();
		} else if (b.getId().equals("btn_back")) {
			// Removes the last character; when a single character or "0" remains, the text falls
			// back to "0", so "7" becomes "0" rather than empty.
			if ((!input_line.getText().equals(ZERO_STRING)) && input_line.getText().length() > 1) {
				input_line.setText(input_line.getText().substring(0, input_line.getText().length() - 1));
			} else {
				input_line.setText(ZERO_STRING);
			}
			fillView();
		}
	}

	/**
	 * Stores the amount that OK compares against; fillView then re-derives the entered amount from
	 * the text shown.
	 */
	public void setInputValue(Long presetValue, Long total) {
		enteredValue = presetValue;
		totalValue = total;
		fillView();
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setCallback(DialogCallback callback) {
		this.callback = callback;
	}

	/**
	 * Enables or disables the listed buttons together with one flag.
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
}
