/*
 * Numeric text field that opens an on-screen input popup when it gains focus or is double-clicked,
 * if the settings enable a virtual keyboard. With the dot property set, it edits a decimal value
 * through a popup that works in hundredths; otherwise it edits a whole number through a quantity
 * popup. The popup's callback writes the result back as text, passes a synthetic ENTER event to
 * any key-released handler, and hides the popup. With no settings facade set, neither trigger
 * opens a popup.
 */
package com.zaldevik.fx.app.controls;

import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;

public class CustomizedNumberField extends CustomizedTextField {

    public boolean getDot() {
        return dot.get();
    }

    public BooleanProperty dotProperty() {
        return dot;
    }

    public void setDot(boolean dot) {
        this.dot.set(dot);
    }

    /**
     * True selects decimal editing in hundredths; false, the default, selects whole-number
     * editing.
     */
    private final BooleanProperty dot = new SimpleBooleanProperty(this, "dot", false);

    public String getPrompt() {
        return prompt.get();
    }

    public StringProperty promptProperty() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt.set(prompt);
    }

    private final StringProperty prompt = new SimpleStringProperty(this, "prompt", "");

    private SettingsFacade settingsFacade;

    public void setSettingsFacade(SettingsFacade facade) {
        this.settingsFacade = facade;
    }

    public CustomizedNumberField() {
        super();

        // Only gaining focus (newValue true) can open the popup; losing focus does nothing.
        this.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue && settingsFacade != null && settingsFacade.isShowVirtualKeyboard()) {
                    showPopup();
                }
            }
        });

        this.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getClickCount() == 2 && settingsFacade != null && settingsFacade.isShowVirtualKeyboard()) {
                    showPopup();
                }
            }
        });
    }

    private void showPopup() {
        if (getDot()) {
            // The text is scaled to hundredths and rounded, e.g. "12.5" gives 1250 and "0.333"
            // gives 33; null or empty text starts the popup at 0.
            long value = (getText() != null && !getText().isEmpty()) ? Math.round(Double.parseDouble(getText()) * 100) : 0;
            popup = PopupsFactory.getInstance().getDoubleInputDialog(value, getPrompt(), dotCallback);
        } else {
            // Empty text passes null, so the quantity popup starts with no value; non-numeric text
            // throws NumberFormatException here.
            Integer value = (getText() != null && !getText().isEmpty()) ? Integer.valueOf(getText()) : null;
            popup = PopupsFactory.getInstance().getQuantityPopup(value, getPrompt(), true, numberCallback);
        }

        popup.show(Main.getInstance().getMainStage());
    }

    /**
     * Shared by both callbacks, which hide whichever popup showPopup created most recently.
     */
    private Popup popup;

    private DialogCallback<Long> dotCallback = new DialogCallback<Long>() {
        @Override
        public void onInputFinish(Long value) {
            // Converts hundredths back to a decimal string, e.g. 1250 becomes "12.5" and 1200
            // becomes "12.0"; a null result clears the field.
            String text = value == null ? "" : String.valueOf(value / 100d);
            enterText(text);
            popup.hide();
        }

        @Override
        public void onInputCancel() {
            popup.hide();
        }
    };

    private DialogCallback<Integer> numberCallback = new DialogCallback<Integer>() {
        @Override
        public void onInputFinish(Integer value) {
            String text = value == null ? "" : String.valueOf(value);
            enterText(text);
            popup.hide();
        }

        @Override
        public void onInputCancel() {
            popup.hide();
        }
    };

    private void enterText(String text) {
        setText(text);
        if (getOnKeyReleased() != null) {
            // The synthetic ENTER event is handed to the key-released handler so its existing
            // handling runs; with no handler set, only the text changes.
            getOnKeyReleased().handle(new KeyEvent(
                    KeyEvent.KEY_PRESSED,
                    "",
                    "",
                    KeyCode.ENTER,
                    false,
                    false,
                    false,
                    false));
        }
    }
}
