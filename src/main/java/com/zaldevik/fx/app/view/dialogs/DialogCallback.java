package com.zaldevik.fx.app.view.dialogs;

/**
 * Callback to handle dialog result.
 *
 */
public interface DialogCallback<T> {

    /** User finished entering value and wants to continue. */
    void onInputFinish(T value);

    /** User canceled the input operation. */
    void onInputCancel();
}
