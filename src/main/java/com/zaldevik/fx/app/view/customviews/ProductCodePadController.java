/*
 * Builds a product code of up to three digits from on-screen buttons or the keyboard and submits
 * it when it is full. At three digits the code goes to the pad's handleValue, and the returned
 * future settles the outcome on a PlatformExecutor. Acceptance clears the text after a short
 * delay; a rejection, a null result or a failure marks the input line red. Backspace removes the
 * last character and clears the error mark. setProductCodePad must be called before the first full
 * code, or the submission dereferences null.
 */
package com.zaldevik.fx.app.view.customviews;

import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

import javax.annotation.Nullable;

public class ProductCodePadController {
	
	/**
	 * Once the text reaches this length, further digits are ignored until one is deleted.
	 */
	private static final int MAX_LENGTH = 3;
	/**
	 * Target number of milliseconds from submission to clearing an accepted code.
	 */
	private static final long CLEAR_DELAY_AFTER_TEXT_ACCEPTED = 100;
	
	private ProductCodePad productCodePad = null;
	/**
	 * Only deletePressed clears this flag; a rejected code stays at full length until a character
	 * is deleted.
	 */
	private boolean error = false;
	private StringProperty text = new SimpleStringProperty(this, "text");
	
    @FXML private Label input_line;

	public ProductCodePadController() {
		setText("");
	}
	
	private void digitPressed(String digit) {
		if (getText().length() == MAX_LENGTH) {
			return;
		}
		setText(getText() + digit);
		if (getText().length() == MAX_LENGTH) {
			// The delay below is measured from this moment, so time spent waiting for the handler
			// counts toward it.
			final long t0 = System.currentTimeMillis();
			ListenableFuture<Boolean> result = productCodePad.handleValue(getText());
			if (result == null) {
				setError();
			} else {
				Futures.addCallback(result, new FutureCallback<Boolean>() {
					@Override
					public void onSuccess(@Nullable Boolean ok) {
						// A null answer counts as a rejection.
						if (ok != null && ok) {
							// If the handler answers in 30 ms, the code stays visible 70 ms more.
							// If it answers in 90 ms, 100 minus 90 is 10, which is below 25, so 25
							// ms is used.
							long dt = System.currentTimeMillis() - t0;
							// keep the accepted code visible for at least 25 ms
							long leaveTextVisibleForMs = CLEAR_DELAY_AFTER_TEXT_ACCEPTED - dt < 25L ? 
									25L : 
									CLEAR_DELAY_AFTER_TEXT_ACCEPTED - dt;
							// TimerTask runs on the Timer's thread, so clearing the text is posted
							// back with Platform.runLater.
							Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											setText("");
										}
									});
								}
							}, leaveTextVisibleForMs);
						} else {
							setError();
						}
					}

					@Override
					public void onFailure(Throwable t) {
						setError();
					}}, new PlatformExecutor());
			}
		}
	}
	
	private void deletePressed() {
		// With empty text there is nothing to delete, and any error mark is kept.
		if (getText().equals("")) {
			return;
		}
		// Drops the last character, for example "12" becomes "1".
		setText(getText().substring(0, getText().length() - 1));
		if (error) {
			clearError();
		}
	}

    public void onNumButtonPressed(Event event) {
        // The event source must be a Button, and its label text is taken as the digit.
        Button sourceButton = (Button) event.getSource();
        digitPressed(sourceButton.getText());
    }
    
    private void setError() {
    	error = true;
        input_line.setStyle("-fx-border-color: red; -fx-text-fill: red;");
    }
    
    private void clearError() {
    	error = false;
        input_line.setStyle("");
    }

    public void onDeleteButtonPressed(Event event) {
        deletePressed();
    }
    
    public String getText() {
		return text.get();
	}
    
    public StringProperty textProperty() { return text; }
    
    public void setText(String text) {
		this.text.set(text);
	}

    ProductCodePad getProductCodePad() {
		return productCodePad;
	}
    
    void setProductCodePad(ProductCodePad productCodePad) {
		this.productCodePad = productCodePad;
	}

    /** only handles digit, keypad or backspace keys */
	void keyboardKeyReleased(KeyCode keyCode, String text) {
		// Any key that is not a digit, keypad or backspace key is ignored.
		if (!(keyCode.isDigitKey()) && !(keyCode.isKeypadKey()) && !(keyCode.equals(KeyCode.BACK_SPACE))) {
			return;
		}
		if (keyCode.equals(KeyCode.BACK_SPACE)) {
			deletePressed();
		} else {
			// The key's reported text is appended, not a value derived from its key code.
			digitPressed(text);
		}
	}
}
