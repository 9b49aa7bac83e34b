/*
 * Lets the user pick a payment method from those returned by the data service, and reports a map
 * from the chosen method to an amount. resetPopup loads the list. setPaymentMethod then records
 * the total, preselects a method and installs the click handler, so clicks do nothing until it has
 * run. The split button opens a second popup with the current method map and total. A result from
 * that popup is forwarded through this controller's callback.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.PaymentMethod;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class PaymentMethodPopupController implements Initializable {

    private DialogCallback<Map<PaymentMethod, Long>> callback;
    private Map<PaymentMethod, Long> methodsPassed;
    private Popup splitPayPopup;
    private long totalValue;
    @FXML
    private Label lbl_message;
    @FXML
    private ListView<PaymentMethod> listView;
    private DataService dataService = Main.getDataService();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Preferred sizes of Double.MAX_VALUE let the list grow to fill whatever space its parent
        // gives it.
        listView.setPrefHeight(Double.MAX_VALUE);
        listView.setPrefWidth(Double.MAX_VALUE);
        listView.setCellFactory(new Callback<ListView<PaymentMethod>, ListCell<PaymentMethod>>() {
            @Override
            public ListCell<PaymentMethod> call(ListView<PaymentMethod> param) {
                // Cells display each method's name. fromString maps text back to the first list
                // item with exactly that name, or to null if none matches.
                return new TextFieldListCell(new StringConverter<PaymentMethod>() {
                    @Override
                    public String toString(PaymentMethod object) {
                        return object.getName();
                    }

                    @Override
                    public PaymentMethod fromString(String string) {
                        for (PaymentMethod method : param.getItems()) {
                            if (method.getName().equals(string)) {
                                return method;
                            }
                        }
                        return null;
                    }
                });
            }
        });
    }

    public void setCallback(DialogCallback<Map<PaymentMethod, Long>> callback) {
        this.callback = callback;
    }

    /**
     * methodsPassed is rebuilt on each call. A non-null method maps to the whole total, for
     * example Cash mapped to 1500. A null method leaves the map empty and clears the selection.
     * setOnMouseClicked replaces any earlier handler, so repeated calls do not stack handlers.
     */
    public void setPaymentMethod(PaymentMethod method, long totalValue) {
        this.totalValue = totalValue;
        methodsPassed = new HashMap<PaymentMethod, Long>();
        if (method != null) {
            methodsPassed.put(method, totalValue);
            listView.getSelectionModel().select(method);
        } else {
            listView.getSelectionModel().clearSelection();
        }
        listView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                mouseEvent.consume();
                handleMouseClick(mouseEvent);
            }
        });
    }

    /**
     * Any click in the list while an item is selected reports that item, including a click on the
     * row already selected. A click with nothing selected does nothing.
     */
    private void handleMouseClick(MouseEvent mouseEvent) {
        if (listView.getSelectionModel().getSelectedItem() != null) {
            PaymentMethod paymentMethod = listView.getSelectionModel().getSelectedItem();
            Map<PaymentMethod, Long> paymentSums = new HashMap<PaymentMethod, Long>();
            // The amount is the sum of the methodsPassed values, each narrowed through intValue(),
            // or totalValue if the map is empty. For example, a map of Cash to 1500 with Card
            // selected reports Card mapped to 1500.
            if (methodsPassed.size() > 0) {
                long sum = 0;
                for (PaymentMethod s : methodsPassed.keySet()) {
                    sum += (long) methodsPassed.get(s).intValue();
                }
                paymentSums.put(paymentMethod, sum);
            } else {
                paymentSums.put(paymentMethod, totalValue);
            }
            // Returns a fresh map with a single entry, so the caller never receives methodsPassed
            // itself.
            callback.onInputFinish(paymentSums);
        }
    }

    @FXML
    private void cancelPressed() {
        callback.onInputCancel();
    }

    public void resetPopup() {
        Collection<PaymentMethod> methods;
        try {
            methods = dataService.getPaymentMethods();
        } catch (ServiceException e) {
            // ServiceException is checked, so it is wrapped in the unchecked TemporaryRethrow. The
            // collection is copied into an ArrayList before it is wrapped as observable items.
            throw new TemporaryRethrow(e);
        }
        listView.setItems(FXCollections.observableArrayList(new ArrayList<PaymentMethod>(methods)));
    }

    @FXML
    private void splitPressed() {
        // The split popup receives the live methodsPassed map and the total. Its finish result
        // goes to this popup's callback before the split popup hides. Its cancel only hides the
        // split popup and leaves this one open.
        splitPayPopup = PopupsFactory.getInstance().getSplitPayPopupDialog(new DialogCallback<Map<PaymentMethod, Long>>() {
            @Override
            public void onInputFinish(Map<PaymentMethod, Long> value) {
                callback.onInputFinish(value);
                splitPayPopup.hide();
            }

            @Override
            public void onInputCancel() {
                splitPayPopup.hide();
            }
        }, methodsPassed, totalValue);
        // Shows the split popup on the main stage at the popup's own current X and Y.
        splitPayPopup.show(Main.getInstance().getMainStage(), splitPayPopup.getX(), splitPayPopup.getY());
    }
}
