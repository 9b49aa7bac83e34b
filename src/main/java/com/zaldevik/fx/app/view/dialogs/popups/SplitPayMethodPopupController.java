/*
 * Lets the user split a total sum over payment methods, and confirm only when the amounts add up
 * exactly. resetPopup loads every payment method from the data service with a zero amount, and it
 * must run before setPaymentMethods. setPaymentMethods merges those methods with the caller's
 * amounts into one-entry row maps for the table. Clicking a row opens a numeric input popup, and
 * its result is written into methodsPassed. The columns are then rebuilt and the remainder label
 * and OK button recomputed, and OK hands methodsPassed to the callback.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.PaymentMethod;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Popup;
import javafx.util.Callback;

import org.apache.commons.collections.map.SingletonMap;

public class SplitPayMethodPopupController implements Initializable {

    /**
     * Numeric input popup for the row being edited; it is replaced on each click and hidden from
     * its own callbacks.
     */
    private Popup doubleInputPopup;

    private DataService dataService = Main.getDataService();

    @FXML
    private Label lbl_message;
    @FXML
    private TableView<Map<PaymentMethod, Long>> tableView;
    @FXML
    private Label lbl_sum_value;
    @FXML
    private Button btn_ok;

    /**
     * Amounts entered per method. When the caller passes a map, this is that same map, so edits
     * are written into it. The table cells and the remainder read amounts from here, not from the
     * row maps.
     */
    private Map<PaymentMethod, Long> methodsPassed;
    private long totalSum;

    /**
     * Every known method mapped to zero, filled by resetPopup; it supplies rows for methods the
     * caller gave no amount for.
     */
    private Map<PaymentMethod, Long> paymentMethods;
    private DialogCallback callback;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        tableView.setPrefHeight(Double.MAX_VALUE);
        tableView.setPrefWidth(Double.MAX_VALUE);
        // A click opens the editor for the selected row; the null check skips clicks made while no
        // row is selected.
        tableView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (tableView.getSelectionModel().getSelectedItem() != null) {
                    handleValueClick(tableView.getSelectionModel().getSelectedItem().keySet().iterator().next());
                }
            }
        });
        // Hides the column header row. The lookup can return null before the table's skin has
        // built the header, so the attempt repeats on each width change; once the header is
        // hidden, isVisible is false and later changes do nothing.
        tableView.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                Pane header = (Pane)tableView.lookup("TableHeaderRow");
                if(header!=null && header.isVisible()) {
                    header.setMaxHeight(0);
                    header.setMinHeight(0);
                    header.setPrefHeight(0);
                    header.setVisible(false);
                    header.setManaged(false);
                }
            }
        });
    }


    public void setPaymentMethods(Map<PaymentMethod, Long> method, long totalSum) {
        if (method == null) {
            this.methodsPassed = new HashMap<>();
        } else {
            this.methodsPassed = method;
        }
        this.totalSum = totalSum;

        // Loaded methods go in first so passed amounts replace their zeros, and a passed method
        // missing from the service list still gets a row. Example: the service gives Cash and Card
        // and the caller passes {Card=500}, giving rows Cash=0 and Card=500.
        Map<PaymentMethod, Long> methods = new HashMap<>();
        methods.putAll(this.paymentMethods);
        methods.putAll(this.methodsPassed);
        List<Map<PaymentMethod, Long>> paymentMethodList = new LinkedList<>();
        for (Map.Entry<PaymentMethod, Long> entry : methods.entrySet()) {
            // Each row is a one-entry map; elsewhere the method is read back as its only key.
            paymentMethodList.add(new SingletonMap(entry.getKey(), entry.getValue()));
        }
        tableView.setItems(FXCollections.observableList(paymentMethodList));
        updateTableViewColumns();

        // Clears any selection left from earlier use so no row starts out selected.
        tableView.getSelectionModel().clearSelection();
        calculateAndFillInputs();
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @FXML
    private void cancelPressed() {
        callback.onInputCancel();
    }

    public void resetPopup() {
        try {
            this.paymentMethods = new HashMap<>();
            for (PaymentMethod paymentMethod : dataService.getPaymentMethods())
                this.paymentMethods.put(paymentMethod, 0L);
        } catch (ServiceException e) {
            // ServiceException is checked, so it is wrapped to leave this method unchecked.
            throw new TemporaryRethrow(e);
        }
    }

    /**
     * Returns the amount in methodsPassed for the row's single method, or 0 when none was entered;
     * the row map must hold at least one key.
     */
    private long getPriceFromMethods(Map<PaymentMethod, Long> map) {
        long value = 0;
        PaymentMethod method = map.keySet().iterator().next();
        if (this.methodsPassed.containsKey(method)) {
            value = methodsPassed.get(method);
        }

        return value;
    }

    private void handleValueClick(final PaymentMethod method) {
        // The editor starts at the row's current amount and shows the localized prompt followed by
        // the method name.
        doubleInputPopup = PopupsFactory.getInstance().getDoubleInputDialog(getPriceFromMethods(tableView.getSelectionModel().getSelectedItem()), ResManager.getInstance().getResources().getString("split_pay_dialog_popup_message") + " " + method.getName(),
                new DialogCallback<Long>() {
                    @Override
                    public void onInputFinish(Long value) {
                        // Stores the value under the method of the row selected when input
                        // finishes, then redraws the amount column and recomputes the remainder.
                        if (tableView.getSelectionModel().getSelectedItem() != null) {
                            PaymentMethod method = tableView.getSelectionModel().getSelectedItem().keySet().iterator().next();
                            methodsPassed.put(method, value);
                            updateTableViewColumns();
                            calculateAndFillInputs();
                        }
                        doubleInputPopup.hide();
                    }

                    @Override
                    public void onInputCancel() {
                        doubleInputPopup.hide();
                    }
                });

        doubleInputPopup.show(Main.getInstance().getMainStage(), doubleInputPopup.getX(), doubleInputPopup.getY());
    }

    /**
     * The remainder is totalSum minus every entered amount. Example: total 1000, Card 600 and Cash
     * 500 give -100, which is shown in red with OK disabled; OK is enabled only at exactly 0.
     */
    private void calculateAndFillInputs() {
        long rest = totalSum;
        for (long val : methodsPassed.values()) {
            rest -= val;
        }

        lbl_sum_value.setText(FormatterUtils.formatPrice(rest));
        if (rest < 0) {
            // The contains check keeps the red style class from being added twice, since remove
            // takes out only one occurrence.
            if (!lbl_sum_value.getStyleClass().contains("txt_fill_red_imp"))
                lbl_sum_value.getStyleClass().add("txt_fill_red_imp");
        } else {
            lbl_sum_value.getStyleClass().remove("txt_fill_red_imp");
        }
        btn_ok.setDisable(rest != 0);
    }

    @FXML
    private void okPressed() {
        callback.onInputFinish(methodsPassed);
    }


    /**
     * Rebuilds both columns on every call so the cells are recreated and show current amounts; the
     * columns take 49% and 50% of the table width.
     */
    private void updateTableViewColumns() {
        tableView.getColumns().clear();
        TableColumn tc = new TableColumn("");
        tc.prefWidthProperty().bind(tableView.widthProperty().multiply(0.49));
        tc.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn tableColumn) {
                TableCell cell = new TableCell<String, Map<String, Integer>>() {
                    @Override
                    public void updateItem(Map<String, Integer> map, boolean empty) {
                        super.updateItem(map, empty);
                        // No cell value factory is set, so the text comes from the row's map. A
                        // raw cast is needed because the cell's declared types differ from the
                        // table's.
                        if (getTableRow().getItem() != null) {
                            setText(((PaymentMethod) ((Map) (Object) getTableRow().getItem()).keySet().iterator().next()).getName());
                        }
                        getStyleClass().add("table-cell-left");
                        getStyleClass().add("font_roboto_cond");
                        getStyleClass().add("txt_size_30");
                    }
                };
                return cell;
            }
        });
        tableView.getColumns().add(tc);
        TableColumn tc2 = new TableColumn("");
        tc2.prefWidthProperty().bind(tableView.widthProperty().multiply(0.5));
        tc2.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn tableColumn) {
                TableCell cell = new TableCell<String, Map<String, Integer>>() {
                    @Override
                    public void updateItem(Map<String, Integer> map, boolean empty) {
                        super.updateItem(map, empty);
                        if (getTableRow().getItem() != null) {
                            // Shows the amount from methodsPassed, so methods never edited show 0.
                            setText(FormatterUtils.formatPrice(getPriceFromMethods((Map) (Object) getTableRow().getItem())));
                        }
                        getStyleClass().add("table-cell-right");
                        getStyleClass().add("font_roboto_cond");
                        getStyleClass().add("txt_size_30");
                    }
                };
                return cell;
            }
        });
        tableView.getColumns().add(tc2);
    }
}
