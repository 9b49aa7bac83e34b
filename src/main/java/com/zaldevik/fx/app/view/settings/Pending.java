/*
 * Tracks whether a settings page has unsaved edits and shows that state by fading a given node in
 * or out. As an InvalidationListener, any invalidation it receives marks the page unsaved, and
 * saved or reset clears that mark. Before a page switch, leaveToPage asks the user in a yes/no
 * popup whether to save or discard. It then calls the matching IPending hook and passes the
 * requested page to the tab callback. The fades only run after setEnable(true).
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.popups.ConfirmPopupController;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;

import javafx.animation.FadeTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.stage.Popup;
import javafx.util.Callback;
import javafx.util.Duration;

public class Pending implements InvalidationListener {

    private FadeTransition transitionShow;
    private FadeTransition transitionHide;
    private boolean pending_visible = false;
    private boolean enablePending = false;
    private Node pending;
    private IPending callback;
    private javafx.util.Callback<Integer, Void> tab_callback;
    /**
     * Page switch stored by leaveToPage and delivered once the user answers the popup.
     */
    private Integer newPage;


    public Pending(Node labelObj, IPending callback) {
        this.callback = callback;
        pending = labelObj;
        // Starts hidden so the first unsaved call can fade it in from zero.
        pending.setOpacity(0);
        setupAnimation();
    }

    private void setupAnimation() {
        transitionShow = new FadeTransition(Duration.millis(1000), pending);
        transitionShow.setFromValue(0);
        transitionShow.setToValue(1);
        transitionShow.setCycleCount(1);

        transitionHide = new FadeTransition(Duration.millis(1000), pending);
        transitionHide.setFromValue(1);
        transitionHide.setToValue(0);
        transitionHide.setCycleCount(1);
    }

    /**
     * The pending_visible guard stops repeated invalidations from restarting the fade. The
     * opposite fade is stopped first so two fades never drive the opacity at once. While disabled
     * it does nothing, so the flag and isSaved keep their current value.
     */
    private void set(boolean visible) {
        if (!enablePending) {
            return;
        }
        if (visible) {
            if (!pending_visible) {
                pending_visible = true;
                transitionHide.stop();
                transitionShow.playFromStart();
            }
        } else {
            if (pending_visible) {
                pending_visible = false;
                transitionShow.stop();
                transitionHide.playFromStart();
            }
        }
    }

    /**
     * Clears the flag and hides the node at once, with no fade and regardless of setEnable.
     */
    public void reset() {
        pending_visible = false;
        pending.setOpacity(0);
    }

    public boolean isSaved() {
        return !pending_visible;
    }

    public void setEnable(boolean enablePending) {
        this.enablePending = enablePending;
    }

    private Popup leavePopup = null;
    private DialogCallback<Integer> leaveCallback = new DialogCallback<Integer>() {
        @Override public void onInputFinish(Integer value) {
            // Confirm saves, and any other answer discards and clears the indicator; either way
            // the popup closes and the stored page switch goes ahead.
            if (value == ConfirmPopupController.CONFIRM_CALLBACK) {
                callback.save();
            } else {
                callback.discard();
                reset();
            }
            leavePopup.hide();
            if (tab_callback != null) {
                tab_callback.call(newPage);
            }
        }

        // Cancel only closes the popup, so the page does not change.
        @Override public void onInputCancel() {
            leavePopup.hide();
        }
    };

    private void leaveFromPage() {
        // With no unsaved edits it returns without a popup and without calling tab_callback.
        if (!isSaved()) {
            leavePopup = PopupsFactory.getInstance().getYesNoConfirmDialog(
                    R.string("print_not_saved"),
                    R.string("print_save"),
                    R.string("print_not_save"),
                    leaveCallback);

            leavePopup.show(Main.getInstance().getMainStage(),leavePopup.getX(),leavePopup.getY());
        }
    }

    public void leaveToPage(Integer newPage, javafx.util.Callback<Integer, Void> callback) {
        this.tab_callback = callback;
        this.newPage = newPage;
        leaveFromPage();
    }

    public void unsaved() {
        set(true);
    }

    @Override public void invalidated(Observable observable) {
        unsaved();
    }

    public void saved() {
        set(false);
    }

    public interface IPending {
        void save();

        void discard();
    }

}
