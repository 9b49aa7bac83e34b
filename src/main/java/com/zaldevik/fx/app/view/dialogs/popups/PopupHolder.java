/*
 * Bundles one popup with its controller and its last on-screen position in three plain mutable
 * fields. There are no checks, and every field is null until its setter is called.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import java.awt.geom.Point2D;

import javafx.fxml.Initializable;
import javafx.stage.Popup;

/**
 * Holder of a popup dialog and its controller.
 *
 */
public class PopupHolder {
    private Popup popupDialog;
    private Initializable popupController;

    /**
     * An AWT double-precision point, not a JavaFX type. It is stored and returned as the same
     * reference, without copying.
     */
    private Point2D.Double popupLastPosition;

    public Popup getPopupDialog() {
        return popupDialog;
    }

    public void setPopupDialog(Popup popupDialog) {
        this.popupDialog = popupDialog;
    }

    public Initializable getPopupController() {
        return popupController;
    }

    public void setPopupController(Initializable popupController) {
        this.popupController = popupController;
    }

    public Point2D.Double getPopupLastPosition() {
        return popupLastPosition;
    }

    public void setPopupLastPosition(Point2D.Double popupLastPosition) {
        this.popupLastPosition = popupLastPosition;
    }
}
