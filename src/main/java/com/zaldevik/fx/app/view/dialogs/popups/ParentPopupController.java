/*
 * Shows the product category tree fully expanded, with the root hidden. A click on any cell
 * reports that cell's item through the DialogCallback, and the cancel button reports a cancel.
 * resetPopup rebuilds the tree so it reflects current data when the popup is reused.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.fx.app.view.customviews.listitemviews.TreeCellQuestionsProduct;
import com.zaldevik.fx.app.view.customviews.treeviews.ProductsTreeView;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;

public class ParentPopupController implements Initializable {


    private DialogCallback callback;

    private static final int DECODE_ERROR = -1;

    @FXML
    private ProductsTreeView treeView;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        treeView.setExpandAll(true);
        treeView.setShowRoot(false);
        treeView.setCellMouseClickHandler(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Casts the event source to TreeCellQuestionsProduct, so this handler expects the
                // tree view to attach it to cells of that type. The callback must already be set.
                callback.onInputFinish(((TreeCellQuestionsProduct) mouseEvent.getSource()).getItem());
            }
        });
        treeView.buildTreeView(ProductsTreeView.CATEGORIES_DEEP_TREEVIEW);
    }

    @FXML
    public void onFunctionalButtonPressed(MouseEvent event) {
        Button b = (Button) event.getSource();
        // Only the button whose id is "btn_cancel" does anything here. Unlike the cell click, this
        // path tolerates a missing callback.
        if (b.getId().equals("btn_cancel")) {
            if (callback!=null) {
                callback.onInputCancel();
            }
        }
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void resetPopup() {
        // The null check covers a call made before FXML injection has set treeView.
        if (treeView!=null){
            treeView.buildTreeView(ProductsTreeView.CATEGORIES_DEEP_TREEVIEW);
        }
    }

}
