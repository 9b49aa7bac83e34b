/*
 * Shows a list of orders in a table with three unlabeled columns: the waiter of the order's last
 * ticket, a localized table label, and that ticket's total. Picking a row passes the chosen Order
 * to the DialogCallback. setData replaces the rows on every call but builds the columns and the
 * selection listener only on its first call. The header row is hidden from inside a width
 * listener, because the header node may not exist yet when initialize runs.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

public class OpenticketsPopupController implements Initializable{
    @FXML
    private TableView tableView;
    private DialogCallback callback;
    private DataService dataService = Main.getDataService();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The header is looked up on each width change because lookup can return null before the
        // table's skin builds it. Once the header is hidden, isVisible is false and later changes
        // skip the block.
        tableView.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
                Pane header = (Pane) tableView.lookup("TableHeaderRow");
                if (header != null && header.isVisible()) {
                    // Setting only setVisible(false) would still leave an empty band. Zeroing all
                    // three heights and unmanaging the node gives it no layout space.
                    header.setMaxHeight(0);
                    header.setMinHeight(0);
                    header.setPrefHeight(0);
                    header.setVisible(false);
                    header.setManaged(false);
                }
            }
        });
    }

    public void resetPopup() {

    }
    /**
     * The guard below means the columns and the listener are added once. Later calls only swap the
     * items, so repeated calls do not stack listeners or duplicate columns.
     */
    public void setData(List<Order> orders){
        tableView.setItems(FXCollections.observableArrayList(orders));
        if (!tableView.getColumns().isEmpty()) {
            return;
        }
        TableColumn tc = new TableColumn("");
        // Each of the three columns is bound to 0.33 of the table width, so together they track
        // about 99% of it as the table resizes.
        tc.prefWidthProperty().bind(tableView.widthProperty().multiply(0.33));
        tc.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                    @Override
                    public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                        if (cellDataFeatures.getValue() != null) {
                            Order order = (Order)cellDataFeatures.getValue();
                            // A name appears only when the order has at least one ticket and
                            // countOfOpenTickets() is positive. Otherwise the cell is blank.
                            if (!order.getTickets().isEmpty() && order.countOfOpenTickets() > 0) {
                                // Uses the last ticket in the list (index size()-1), which is safe
                                // because emptiness was checked first.
                                Ticket ticket = order.getTickets().get(order.getTickets().size()-1);
                                User user;
                                try {
                                    user = dataService.getUserById(ticket.getWaiterId());
                                } catch (ServiceException e) {
                                    // Cell value factories cannot throw checked exceptions, so a
                                    // ServiceException from the lookup is wrapped in the unchecked
                                    // TemporaryRethrow. If no user is found, the cell shows
                                    // "----".
                                    throw new TemporaryRethrow(e);
                                }
                                return new SimpleStringProperty(user == null ? "----" : user.getName());
                            } else {
                                return new SimpleStringProperty("");
                            }
                        } else {
                            return new SimpleStringProperty("");
                        }
                    }
                });
        tableView.getColumns().add(tc);
        tc = new TableColumn("");
        tc.prefWidthProperty().bind(tableView.widthProperty().multiply(0.33));
        tc.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                    @Override
                    public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                        if (cellDataFeatures.getValue() != null) {
                            // Joins the localized text for key "opn_tickets_table", a space and
                            // the table number. For example, table 5 gives "<that text> 5".
                            return new SimpleStringProperty(ResManager.getInstance().getResources().getString("opn_tickets_table") + " "+String.valueOf(((Order)cellDataFeatures.getValue()).getTable()));
                        } else {
                            return new SimpleStringProperty("");
                        }
                    }
                });
        tableView.getColumns().add(tc);

        tc = new TableColumn("");
        tc.prefWidthProperty().bind(tableView.widthProperty().multiply(0.33));
        tc.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                    @Override
                    public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                        if (cellDataFeatures.getValue() != null) {
                            Order order = (Order)cellDataFeatures.getValue();
                            if (!order.getTickets().isEmpty() && order.countOfOpenTickets() > 0) {
                                Ticket ticket = order.getTickets().get(order.getTickets().size()-1);
                                // Uses the same last-open-ticket rule as the waiter column,
                                // showing the ticket's formatted total.
                                return new SimpleStringProperty(ticket.getTotalDblString());
                            } else {
                                return new SimpleStringProperty("");
                            }
                        } else {
                            return new SimpleStringProperty("");
                        }
                    }
                });
        tableView.getColumns().add(tc);
        tableView.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener() {
                    @Override
                    public void changed(ObservableValue observableValue, Object o, Object o2) {
                        // A null new value comes from a cleared selection, for example when
                        // setItems replaces the rows; it is ignored. Clicking the row that is
                        // already selected does not change the selection, so it does not fire this
                        // listener again.
                        if (o2!=null){
                            callback.onInputFinish((Order)o2);
                        }
                    }
                }
        );
    }

    /**
     * Must be called before the user can pick a row or press cancel; both paths call the callback
     * without a null check.
     */
    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @FXML
    private void cancelPressed() {
        callback.onInputCancel();
    }
}
