package com.zaldevik.fx.app.utils;

import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.stage.Popup;
import javafx.stage.Window;

/**
 * Class for fast creating popups
 */
public class PopupUtils {

    private PopupUtils() {

    }

    /**
     * Shows popup near a node
     * @param node - a node near which need to show the popup
     * @return - new popup
     */
    public static Popup showErrorPopup(String text, Node node) {

        // The popup takes the node's size, minus 5 pixels in width.
        final double height = node.getBoundsInParent().getHeight();
        final double width = node.getBoundsInParent().getWidth() - 5;

        // Get the node's location in the scene
        Point2D pointOfNode = node.localToScene(0, 0);

        final Window window = node.getScene().getWindow();

        final double localX = window.getX();
        final double localY = window.getY();

        final double x = pointOfNode.getX();
        // Placed one node height above the node, so it sits just over it.
        final double y = pointOfNode.getY() - height;

        // Create the popup and place it
        final Popup errorPopup = PopupsFactory.getInstance().getErrorPopUpLabel(text, width, height);
        errorPopup.setWidth(width);
        errorPopup.setHeight(height);

        // Scene coordinates plus window position give screen coordinates; this assumes the node's
        // window is positioned like the main stage.
        errorPopup.show(Main.getInstance().getMainStage(), localX + x, localY + y);
        return errorPopup;
    }
}
