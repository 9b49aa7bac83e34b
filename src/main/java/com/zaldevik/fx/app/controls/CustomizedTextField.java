/*
 * Text field base class, extended by CustomizedNumberField, whose constructor applies
 * CommonFx.installSelectAllOnFocus, so every subclass gets that behaviour through super().
 */
package com.zaldevik.fx.app.controls;

import com.zaldevik.fx.app.utils.CommonFx;

import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomizedTextField extends TextField {
    private static final Logger log = LoggerFactory.getLogger(CustomizedTextField.class);
    private boolean isEntering = false;

    public CustomizedTextField() {
        super();

        CommonFx.installSelectAllOnFocus(this);
    }
}
