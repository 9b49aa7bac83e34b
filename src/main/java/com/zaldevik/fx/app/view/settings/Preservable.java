/*
 * Contract for views that report unsaved edits and confirm leaving to another page.
 */
package com.zaldevik.fx.app.view.settings;

import javafx.util.Callback;

public interface Preservable {
    boolean isSaved();
    void leave(Integer newPage, Callback<Integer,Void> callback);
}
