/*
 * Contract for a popup that can be shown, closed and given a result callback.
 */
package com.zaldevik.fx.app.view.dialogs;

public interface BaseDialog {

    public void show();

    public void close();

    public void setCallback(DialogCallback dialogCallback);
}
