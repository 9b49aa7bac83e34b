/*
 * Password field whose only addition is the behaviour that CommonFx.installSelectAllOnFocus
 * installs at construction.
 */
package com.zaldevik.fx.app.controls;

import com.zaldevik.fx.app.utils.CommonFx;

import javafx.scene.control.PasswordField;

public class CustomizedPasswordField extends PasswordField {
    public CustomizedPasswordField() {
        super();
        CommonFx.installSelectAllOnFocus(this);
    }
}
