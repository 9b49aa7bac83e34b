/*
 * Popup controller that lets the user pick a cash drawer preset or type a custom open-code
 * sequence, then hands the resulting CashDrawer to a consumer. setPrinterReference loads an
 * existing drawer into the form, and getCashDrawer checks the form and builds a new
 * ImmutableCashDrawer. onTestOpen sends that drawer to the data service for the stored printer's
 * target, and onOkButton passes it to the consumer given to setConsumer. The custom sequence field
 * is visible only while the user-defined preset is selected.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.printing.CashDrawer;
import com.zaldevik.bl.beans.printing.ImmutableCashDrawer;
import com.zaldevik.bl.beans.printing.PresetCashDrawers;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.functions.Consumer;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.view.customviews.listitemviews.CashDrawerListCell;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.paint.Paint;
import javafx.util.Callback;

public class CashDrawerPrinterInterfaceConfigController implements Initializable {

    /**
     * Accepts one or more digit groups separated by commas, with whitespace allowed before each
     * group and around commas but not at the end; "27, 112" matches, while "27,,112", "27;112",
     * "27 " and an empty string do not.
     */
    private static final String ESC_POS_SEQUENCE_REGEX = "^\\s*\\d+(\\s*,\\s*\\d+)*$";

    @FXML private TextField txtCommandSequence;
    @FXML private Label lblCommandSequenceError;
    @FXML private ComboBox<CashDrawer> cmbPresets;
    @FXML private Node userDefinedCodePane;

    private Consumer<CashDrawer> consumer;
    private Runnable cancelConsumer;
    private PrinterReference printerReference;

    /**
     * Splits on the separator, trims the parts and drops empty ones before parsing, so "27, 112"
     * gives {27, 112}. Digit groups beyond int range make parseInt throw NumberFormatException
     * even after the regex check.
     */
    private int[] explodeInts(String s, String separator) {
        List<String> stringList = Lists.newArrayList(Splitter.on(separator).trimResults().omitEmptyStrings().split(s));
        int[] ints = new int[stringList.size()];
        for (int i = 0; i < stringList.size(); i++) {
            ints[i] = Integer.parseInt(stringList.get(i));
        }
        return ints;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The same cell class renders both the closed combo button and the drop-down entries.
        cmbPresets.setButtonCell(new CashDrawerListCell());
        cmbPresets.setCellFactory(new Callback<ListView<CashDrawer>, ListCell<CashDrawer>>() {
            @Override
            public ListCell<CashDrawer> call(ListView<CashDrawer> param) {
                return new CashDrawerListCell();
            }
        });
        cmbPresets.setItems(FXCollections.observableArrayList(PresetCashDrawers.values()));

        //default selected is DEFAULT
        cmbPresets.getSelectionModel().selectFirst();

        txtCommandSequence.setText("");
        // The binding keeps the custom-code pane visible only while USER_DEFINED is the selected
        // preset.
        userDefinedCodePane.visibleProperty().bind(cmbPresets.getSelectionModel().selectedItemProperty().isEqualTo(PresetCashDrawers.USER_DEFINED));
        lblCommandSequenceError.setTextFill(Paint.valueOf("#ff0000"));
    }

    @FXML
    public void onTestOpen() {
        try {
            // Builds a temporary printer reference with the form's current drawer and the stored
            // printer's target, so setPrinterReference must have been called first; service errors
            // are only printed.
            Main.getDataService().openCashDrawer(new PrinterReference("", getCashDrawer(), Collections.emptyList(), printerReference.getTarget(), null));
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    @FXML
    public void onOkButton() {
        // Without a consumer, OK does nothing; when the form fails the check, the consumer
        // receives null.
        if (consumer == null) {
            return;
        }
        consumer.accept(getCashDrawer());
    }

    /**
     * Returns null when no preset is selected or when the custom sequence fails the regex, and in
     * the second case also shows the error label. Otherwise it returns a new ImmutableCashDrawer:
     * presets keep their own open code, and the user-defined entry gets the parsed text, so "27,
     * 112" gives open code {27, 112}.
     */
    public CashDrawer getCashDrawer() {
        // Hides any earlier error before checking again.
        lblCommandSequenceError.setVisible(false);
        CashDrawer cashDrawer = cmbPresets.getValue();
        if (cashDrawer != null) {
            if (cashDrawer.userDefined()) {
                String sequence = txtCommandSequence.getText();
                if(sequence.matches(ESC_POS_SEQUENCE_REGEX)) {
                    cashDrawer = new ImmutableCashDrawer(cashDrawer.makeAndModel(), explodeInts(sequence, ","), cashDrawer.userDefined());
                }
                else {
                    lblCommandSequenceError.setText(R.string("printer_config_sequence_error"));
                    lblCommandSequenceError.setVisible(true);
                    return null;
                }
            }
            else {
                cashDrawer = new ImmutableCashDrawer(cashDrawer.makeAndModel(), cashDrawer.openCode(), cashDrawer.userDefined());
            }
        }
        return cashDrawer;
    }

    @FXML
    public void onCancelButton() {
        lblCommandSequenceError.setVisible(false);
        // Hides the error label before running the cancel action.
        Stub.ifNull(cancelConsumer, Runnable.class).run();
    }

    /**
     * A user-defined drawer selects the USER_DEFINED preset and fills the text field with its
     * codes joined by ", ", so {27, 112} becomes "27, 112", which passes ESC_POS_SEQUENCE_REGEX
     * again. Any other drawer, including null, selects the preset with the same make and model and
     * leaves the field empty.
     */
    public void setPrinterReference(PrinterReference printerReference) {
        this.printerReference = printerReference;
        CashDrawer cashDrawer = printerReference.getCashDrawer();
        StringBuilder sb = new StringBuilder();
        // If the input cash drawer is user defined
        if (cashDrawer != null && cashDrawer.userDefined()) {
            // Check if this cash drawer has an associated code
            if (cashDrawer.openCode().length > 0) {
                for (int i : cashDrawer.openCode()) {
                    sb.append(i).append(", ");
                }
                // Remove the extra ', ' suffix.
                sb.delete(sb.length() - 2, sb.length());
            }
            // Cash drawer not found on the list
            cashDrawer = PresetCashDrawers.USER_DEFINED;
        } else {
            // When the cash drawer is obtained from the list
            cashDrawer = getPreset(cashDrawer);
        }
        txtCommandSequence.setText(sb.toString());
        cmbPresets.getSelectionModel().select(cashDrawer);
    }

    /**
     * Searches the combo's items in order by makeAndModel equality and returns the first match, or
     * DEFAULT when the drawer is null or nothing matches.
     */
    private CashDrawer getPreset(CashDrawer cashDrawer) {
        CashDrawer retVal = PresetCashDrawers.DEFAULT;
        if (cashDrawer != null) {
            // Comparison by make and model
            for (CashDrawer drawerPreset : cmbPresets.getItems()) {
                if (cashDrawer.makeAndModel().equals(drawerPreset.makeAndModel())) {
                    retVal = drawerPreset;
                    break;
                }
            }
        }
        return retVal;
    }

    public void setConsumer(Consumer<CashDrawer> consumer) {
        this.consumer = consumer;
    }

    public void setCancelConsumer(Runnable cancelConsumer) {
        this.cancelConsumer = cancelConsumer;
    }
}
