/*
 * Adds a check on the entered input and the message to show when that check fails.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.view.dialogs.DialogCallback;

public interface InputValidationDialogCallback<T> extends DialogCallback<T>{
   boolean verifyInput(T input);
    
   String errorMessage();
    
}
