/*
 * Lists printers by name and returns the one the user picks. OK is enabled only while a printer is
 * selected. init supplies the printers, the callback and the hosting popup. It must run before
 * either button is pressed, because onOk and onCancel use the popup and callback without null
 * checks. Both buttons hide the popup first and then notify the callback.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.stage.Popup;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class PrintersListController implements Initializable {

    @FXML
    private ListView<PrinterReference> printers;

    @FXML
    private Button btnOk;

    private Popup popup;
    private DialogCallback<PrinterReference> callback;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Cells show each printer's name. fromString returns null, so this converter only serves
        // display, not turning edited text back into a printer.
        printers.setCellFactory(new Callback<ListView<PrinterReference>, ListCell<PrinterReference>>() {
            @Override
            public ListCell<PrinterReference> call(ListView<PrinterReference> param) {
                return new TextFieldListCell(new StringConverter<PrinterReference>() {
                    @Override
                    public String toString(PrinterReference printerReference) {
                        return printerReference.getName();
                    }
                    @Override
                    public PrinterReference fromString(String string) {
                        return null;
                    }
                });
            }
        });
        // OK starts disabled because nothing is selected yet. The listener below then enables it
        // exactly when the selection becomes non-null.
        btnOk.setDisable(true);
        printers.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PrinterReference>() {
            @Override
            public void changed(ObservableValue<? extends PrinterReference> observable, PrinterReference oldValue, PrinterReference newValue) {
                btnOk.setDisable(newValue == null);
            }
        });
    }
    /**
     * Replaces the list items with the given printers and keeps the callback and popup that the OK
     * and cancel handlers use.
     */
    public void init(Collection<PrinterReference> printerReferences, DialogCallback<PrinterReference> callback, Popup popup) {
        this.callback = callback;
        this.popup = popup;
        printers.setItems(FXCollections.observableArrayList(printerReferences));
    }
    @FXML
    private void onOk() {
        // Hides the popup before the callback runs, so the callback already sees this popup
        // closed. The value passed is the current selection, which is non-null whenever OK is
        // enabled.
        popup.hide();
        callback.onInputFinish(printers.getSelectionModel().getSelectedItem());
    }
    @FXML
    private void onCancel() {
        popup.hide();
        callback.onInputCancel();
    }
}
