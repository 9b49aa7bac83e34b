/*
 * Runs a bill popup in which the user reviews an order's totals, waiter, table, status, payment,
 * tip and discount, then closes the bill. setBill wraps the order in a BillPopupModel that is
 * handed this controller, fills the labels once, and then calls onModelChanged, which re-reads the
 * model into the labels. Each button opens a child popup from PopupsFactory. Its callback writes
 * the result back into the model, or carries the OK flow on. The OK flow can pass through a
 * payment method popup, a cash popup, a PIN popup and a print confirmation before the model is
 * committed, printed and handed to the outer callback. setCallback and setBill must both run
 * before any button is pressed, because every handler reads the model and the OK and cancel paths
 * call the callback.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.PaymentMethod;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.obsolete.PaymentMethodsDocument;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.beans.printing.PrinterReferences;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.services.SecurityService;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.CommonPredicates;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.PassiveController;
import com.zaldevik.fx.app.view.customviews.listitemviews.PrinterReferenceListCell;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.ErrorDialog;
import com.zaldevik.fx.app.view.settings.OptionsSettingsTabController;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Popup;
import javafx.util.Callback;

public class BillPopupController implements Initializable, PassiveController {

    @FXML private Label lbl_sales_val;
    @FXML private Label lbl_discount_val;
    @FXML private Label lbl_totalpay_val;
    @FXML private Label lbl_table_val;
    @FXML private Label lbl_nonpay_val;
    @FXML private Label lbl_paymode;
    @FXML private Label lbl_paymode_val;
    @FXML private Label lbl_waiter_val;
    @FXML private Label lbl_header;
    @FXML private Button btn_paymode;
    @FXML private Button btn_discount;
    @FXML private Button btn_tip;
    @FXML private Label lbl_discount;
    @FXML private Label lbl_cash_amount;
    @FXML private Label lbl_cash_change;
    @FXML private Label lbl_tip;
    @FXML private Label lbl_tip_amount;
    /**
     * Shows the close icon that initialize sets up; the FXML handler bound to it presumably clears
     * the table name.
     */
    @FXML private Label lbl_table_val_icon;

    /**
     * Gets the committed Order on the OK path or a cancel notice; it stays null until setCallback
     * is called.
     */
    private DialogCallback<Order> callback;
    /**
     * Built anew on each setBill call, so state left from an earlier bill is dropped.
     */
    private BillPopupModel model;
    @FXML private HBox print_box;

    private DataService dataService = Main.getDataService();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The icon is loaded from the classpath and scaled to a width of 34 with its aspect ratio
        // kept.
        ImageView node = new ImageView(new Image(getClass().getResourceAsStream("/com/zaldevik/fx/app/resources/css/icon-close_up.png")));
        node.setPreserveRatio(true);
        node.setFitWidth(34);
        lbl_table_val_icon.setGraphic(node);
        lbl_table_val_icon.setContentDisplay(ContentDisplay.CENTER);
        // The button cell and the dropdown cells use the same cell class, so the selected printer
        // and the list entries render alike. The factory returns a new cell on each call because
        // ListView asks for several cells.
        printers.setButtonCell(new PrinterReferenceListCell());
        printers.setCellFactory(new Callback<ListView<PrinterReference>, ListCell<PrinterReference>>() {
            @Override
            public ListCell<PrinterReference> call(ListView<PrinterReference> param) {
                return new PrinterReferenceListCell();
            }
        });
    }

    @Override
    public void onModelChanged() {
        User waiter;
        try {
            // ServiceException is checked but this override cannot declare it, so it is wrapped in
            // the unchecked TemporaryRethrow. A missing waiter leaves the label empty.
            waiter = dataService.getUserById(model.getWaiterId());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        lbl_waiter_val.setText(waiter != null ? waiter.getName() : "");
        lbl_discount_val.setText(String.valueOf(model.getDiscount()));
        lbl_totalpay_val.setText(model.getTotal2Pay());
        lbl_table_val.setText(model.getTableName());
        lbl_nonpay_val.setText(String.valueOf(ResManager.getInstance().getBillStatusName(model.getStatus())));
        lbl_paymode_val.setText(PaymentMethodsDocument.getPaymentMethodsName(model.getPaymentMethod(), ResManager.getInstance()));
        lbl_cash_amount.setText(model.getCashAmount());
        lbl_cash_change.setText(model.getCashChange());
        // Both tip labels show only for a positive tip; a zero tip hides them while the amount
        // text is still set.
        lbl_tip.setVisible(model.getTip() > 0);
        lbl_tip_amount.setVisible(model.getTip() > 0);
        lbl_tip_amount.setText(FormatterUtils.formatLongPriceCurr(model.getTip(), SettingsStorage.getInstance()));
        // Discount controls are enabled only when the status is RESOLVED_PAID or RESOLVED_VOID,
        // and disabled for every other status.
        if(model.getStatus() != BillStatus.RESOLVED_PAID && model.getStatus() != BillStatus.RESOLVED_VOID){
            btn_discount.setDisable(true);
            lbl_discount.setDisable(true);
            lbl_discount_val.setDisable(true);
        } else {
            btn_discount.setDisable(false);
            lbl_discount.setDisable(false);
            lbl_discount_val.setDisable(false);
        }
    }

    /**
     * The header shows the table number only when the order is assigned to a table. The sales
     * total is written here once and not in onModelChanged, so later model changes do not refresh
     * it. updatePaymodeButton runs before onModelChanged, so for a status other than RESOLVED_PAID
     * the payment method is already cleared when the labels are first filled.
     */
    public void setBill(Order bill){
        model = new BillPopupModel(this, bill, dataService);
        lbl_header.setText( model.orderAssignedToTable() ? String.valueOf(bill.getTable()) : "");
        lbl_sales_val.setText(FormatterUtils.formatPrice(model.getTotalSales()));
        updatePaymodeButton(model.getStatus());
        try {
            refreshPrinters();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        onModelChanged();
    }

    /**
     * Fills the combo with printers for BILL or TAXED_BILL. The selector box is shown and takes
     * layout space only when there are two or more printers. With three printers and no selection,
     * the first is selected. With exactly one printer the value stays null, and printOrder falls
     * back to the first printer it finds.
     */
    private void refreshPrinters() throws ServiceException {
        printers.getItems().setAll(dataService.getPrinterReferences().getForDocumentTypes(PrintDocumentType.BILL, PrintDocumentType.TAXED_BILL));
        managePrinter = printers.getItems().size() > 1;
        if (managePrinter && printers.getValue() == null) {
            printers.getSelectionModel().select(0);
        }
        print_box.setManaged(managePrinter);
        print_box.setVisible(managePrinter);
    }

    public void setCallback(DialogCallback<Order> callback) {
        this.callback = callback;
    }

    /**
     * Returns the first popup in this list that the predicate accepts, or null. tipPopup is not in
     * the list, so an open tip popup is never reported.
     */
    public Popup getOpenedChildPopup() {
        return Iterables.find(Arrays.asList(passwordPopup, discountPopup, changeTableNamePopup, billStatusDialog,
                paymentMethodDialog, confirmPrintPopup, confirmDiscountPopup, cashPopup),
                CommonPredicates.nonNull(CommonPredicates.popupIsShowing()), null);
    }

    /**
     * A PIN is asked for when the status is RESOLVED_VOID and the void-button setting asks for
     * one, or whenever the bill OK setting asks, whatever the status.
     */
    private boolean shouldAskForPin(){
        SecurityService securityService = new SecurityService(dataService);
        return ((BillStatus.RESOLVED_VOID).equals(model.getStatus()) && (securityService.getAskPinForAction("Tickets - Void Button"))) || (securityService.getAskPinForAction("Bill - OK Button"));
    }

    /**
     * Closes the eight tracked child popups; tipPopup is not among them.
     */
    private void hideAllPopups() {
        Utils.hidePopupIfNotNull(passwordPopup);
        Utils.hidePopupIfNotNull(discountPopup);
        Utils.hidePopupIfNotNull(changeTableNamePopup);
        Utils.hidePopupIfNotNull(billStatusDialog);
        Utils.hidePopupIfNotNull(paymentMethodDialog);
        Utils.hidePopupIfNotNull(confirmPrintPopup);
        Utils.hidePopupIfNotNull(confirmDiscountPopup);
        Utils.hidePopupIfNotNull(cashPopup);
    }

    /**
     * The global print option decides whether to ask; when it is off, the bill is always printed
     * on save.
     */
    private void saveBillAndExit(){
        hideAllPopups();
        if (OptionsSettingsTabController.isAskPrintBill) {
            showConfirmPrintDialog();
        } else {
            finallySaveBillAndExit(true);
        }
    }

    @FXML private ComboBox<PrinterReference> printers;
    private boolean managePrinter;

    /**
     * Runs inside DevExceptionHandler.safeRun, so checked exceptions from the data service are not
     * thrown to the caller. Printing is asynchronous: a failure shows an error dialog through a
     * callback on PlatformExecutor. The cash drawer is opened right after the print is submitted,
     * without waiting for it to finish.
     */
    private void printOrder(final Order order) {
        Utils.requireNonNull(order);
        DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
            @Override
            public void run() throws Exception {
                // If the user made no choice, the first printer for BILL or TAXED_BILL is used,
                // the same types the combo is filled for. When
                // no printer is found, nothing is printed and the drawer is not opened.
                PrinterReference printerReference = printers.getValue();
                if (printerReference == null) {
                    final PrinterReferences printerReferences = dataService.getPrinterReferences();
                    final Collection<PrinterReference> references = printerReferences.getForDocumentTypes(PrintDocumentType.BILL, PrintDocumentType.TAXED_BILL);
                    if (references.size() > 0) {
                        printerReference = references.iterator().next();
                    }
                }
                if (printerReference != null) {
                    // The document type is always BILL, even when the chosen printer was listed
                    // only for TAXED_BILL.
                    final ListenableFuture future = Main.getPrintService().print(order, PrintDocumentType.BILL, printerReference);
                    Futures.addCallback(future, ErrorDialog.callback("print.error.title").message(Exception.class, R.string("print.error.failed.print_bill", order.getTable(), printerReference.getName())).build(), new PlatformExecutor());
                    // The drawer is considered only when the order has a payment map and the
                    // printer has a cash drawer.
                    if (order.getPaymentMethod() != null && printerReference.getCashDrawer() != null){
                        // The drawer opens if any payment method name in the map requires change
                        // or opens the drawer. With several methods, the map holds each method's
                        // own name.
                        boolean openDrawer = false;
                        for (String methodName : order.getPaymentMethod().keySet()) {
                            PaymentMethod method = dataService.getPaymentMethod(methodName);
                            openDrawer = openDrawer || method.isRequiresChange() || method.isOpenCashDrawer();
                        }
                        if (openDrawer) {
                            dataService.openCashDrawer(printerReference);
                        }
                    }
                }
            }
        });
    }

    /**
     * The model is committed first, so the printed order and the order passed to the callback are
     * the same final object. Printing is submitted before the callback fires.
     */
    private void finallySaveBillAndExit(boolean shouldPrint){
        Order toBill = model.commit();
        if (shouldPrint) {
            printOrder(toBill);
        }
        callback.onInputFinish(toBill);
    }

    /**
     * The branches are checked in order. Example: with force-pay on, status RESOLVED_PAID and no
     * payment method, the payment method popup opens with isClosing true, and its callback carries
     * the flow on. With a method chosen but no amount set, the cash popup opens for the first
     * method name and the total of sent tickets. Only when neither applies does the PIN check or
     * the save run.
     */
    @FXML private void okPressed() {
        hideAllPopups();
        if (OptionsSettingsTabController.isForcePay && model.getPaymentMethod() == null && model.getStatus().equals(BillStatus.RESOLVED_PAID)) {
            showPaymentMethodPopup(true);
        } else if (model.getPaymentMethod() != null &&
                !model.isPaymentAmountSet() && model.getStatus().equals(BillStatus.RESOLVED_PAID)) {
            showCashPopup(model.getPaymentMethod().keySet().iterator().next(), model.getTotalOfSentTickets(), true);
        } else if (shouldAskForPin()) {
            showPinDialogueAndClose();
        } else {
            saveBillAndExit();
        }
    }

    /**
     * Nothing is committed; the model's changes are simply dropped with the popup.
     */
    @FXML private void cancelPressed() {
        hideAllPopups();
        callback.onInputCancel();
    }

    @FXML private void removeTablePressed(){
        hideAllPopups();
        // Empties the table name through the model rather than the label, so the model decides
        // what is shown.
        model.setTableName("");
    }

    /**
     * Looks up the user by the entered PIN. On a match that user becomes the bill's waiter and the
     * save goes on. On no match the popup stays open and its text changes to the wrong-password
     * message.
     */
    private final DialogCallback<String> passwordCallback = new DialogCallback<String>() {
        @Override public void onInputFinish(String value) {
            User waiter;
            try {
                waiter = dataService.getUserByPIN(value);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
            if (waiter != null) {
                Utils.hidePopupIfNotNull(passwordPopup);
                model.setWaiterId(waiter.getNumericId());
                saveBillAndExit();
            } else {
                PopupsFactory.getInstance().updatePasswordPopup(R.string("nmpd_error_wrongPassword"));
            }
        }
        @Override public void onInputCancel() {
            Utils.hidePopupIfNotNull(passwordPopup);
        }
    };

    /**
     * Each field holds the last popup built for that purpose and is replaced on each open.
     */
    private Popup passwordPopup, paymentMethodDialog, tipPopup;

    private void showPinDialogueAndClose() {
        hideAllPopups();
        passwordPopup = PopupsFactory.getInstance().getPasswordPopup(passwordCallback);
        // The popup is placed on the main stage at its own current coordinates.
        passwordPopup.show(Main.getInstance().getMainStage(), passwordPopup.getX(), passwordPopup.getY());
    }

    /**
     * isClosing tells whether choosing a method goes on with the OK flow or only stores the
     * choice.
     */
    private class PaymentMethodPopupCallback implements DialogCallback<Map<PaymentMethod, Long>>{

        private final boolean isClosing;

        PaymentMethodPopupCallback(boolean isClosing){
            this.isClosing = isClosing;
        }

        @Override
        public void onInputFinish(Map<PaymentMethod, Long> value) {
            Utils.hidePopupIfNotNull(paymentMethodDialog);
            PaymentMethod paymentMethod;
            if (value.size() > 1) {
                // several methods are combined into one that opens the drawer if any of them does
                boolean openCashDrawer = false;
                for (PaymentMethod pm : value.keySet()) {
                    openCashDrawer = openCashDrawer || pm.isOpenCashDrawer();
                }
                paymentMethod = new PaymentMethod(ResManager.getInstance().string("payment_method_multiple"),
                        false, openCashDrawer, false, -1, false);
            } else {
                paymentMethod = value.keySet().iterator().next();
            }
            // A method that requires change opens the cash popup, whose callback stores the
            // payment map itself, so the map built below is not set in that branch.
            if (paymentMethod.isRequiresChange()){
                showCashPopup(paymentMethod.getName(),
                        model.getTotalOfSentTickets(), isClosing);
            } else {
                // The model keeps payment methods keyed by name with their amounts; printOrder
                // later resolves the names back through the data service.
                Map<String, Long> pm = new HashMap<>();
                for (Map.Entry<PaymentMethod, Long> entry : value.entrySet()) {
                    pm.put(entry.getKey().getName(), entry.getValue());
                }
                model.setPaymentMethod(pm);
                // When not closing, the choice is stored and the bill popup stays open.
                if (isClosing) {
                    if (shouldAskForPin()) {
                        showPinDialogueAndClose();
                    } else {
                        saveBillAndExit();
                    }
                }
            }
        }

        @Override
        public void onInputCancel() {
            Utils.hidePopupIfNotNull(paymentMethodDialog);
        }
    }

    /**
     * Preselects the method named by the first key of the current payment map, resolved through
     * the data service; with no map, or an empty one, nothing is preselected.
     */
    private void showPaymentMethodPopup(boolean isClosing) {
        PaymentMethod method = null;
        if (model.getPaymentMethod() != null && model.getPaymentMethod().size() > 0) {
            try {
                method = dataService.getPaymentMethod(model.getPaymentMethod().keySet().iterator().next());
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }
        paymentMethodDialog = PopupsFactory.getInstance().getPaymentMethodPopupDialog(new PaymentMethodPopupCallback(isClosing), method, model.getTotalOfSentTickets());
        paymentMethodDialog.show(Main.getInstance().getMainStage(), paymentMethodDialog.getX(), paymentMethodDialog.getY());
    }

    @FXML private void paymodePressed() {
        showPaymentMethodPopup(false); // not closing
    }

    /**
     * Shared key: the tip popup returns its amount under this name, and tipCallback reads it back.
     */
    private final String TIP_NAME = "tip_key";

    private DialogCallback<Map<String, Long>> tipCallback = new DialogCallback<Map<String, Long>>() {
        @Override
        public void onInputFinish(Map<String, Long> value) {
            // Map.get returns null when the key is absent, and that null goes to the model
            // unchanged.
            Long tipValue = value.get(TIP_NAME);
            model.setTip(tipValue);
            tipPopup.hide();
        }

        @Override
        public void onInputCancel() {
            tipPopup.hide();
        }
    };

    @FXML private void tipPressed(){
        // The tip popup always starts at 0, not at the current tip. It is opened without
        // hideAllPopups, and hideAllPopups does not close it.
        tipPopup = PopupsFactory.getInstance().getCashPopupDialog(TIP_NAME, 0L, tipCallback, CashPopupController.TIP_DIALOG);
        tipPopup.show(Main.getInstance().getMainStage(), tipPopup.getX(), tipPopup.getY());
    }

    private Popup confirmDiscountPopup;

    private final DialogCallback<Integer> confirmDiscountCallback = new DialogCallback<Integer>() {
        @Override
        public void onInputFinish(Integer value) {
            Utils.hidePopupIfNotNull(confirmDiscountPopup);
            // Only the confirm answer opens the discount popup; any other answer just closes the
            // question.
            if (value == ConfirmPopupController.CONFIRM_CALLBACK) {
                showDiscountPopup();
            }
        }

        @Override
        public void onInputCancel() {
            Utils.hidePopupIfNotNull(confirmDiscountPopup);
        }
    };

    private Popup discountPopup;

    /**
     * When items already carry discounts, the user must confirm first; otherwise the discount
     * popup opens at once.
     */
    @FXML private void discountPressed() {
        hideAllPopups();
        if (model.orderHasDiscountedItems()) {
            String message = R.string("bill_dialog_confirm_discount_message");
            confirmDiscountPopup = PopupsFactory.getInstance().getYesNoConfirmDialog(message, R.string("conf_dialog_yes"), R.string("conf_dialog_no"), confirmDiscountCallback);
            confirmDiscountPopup.show(Main.getInstance().getMainStage(), confirmDiscountPopup.getX(), confirmDiscountPopup.getY());
        } else {
            showDiscountPopup();
        }
    }

    private final DiscountPopupController.DiscountCallBack discountCallback = new DiscountPopupController.DiscountCallBack() {
        @Override public void onInputFinish(Double value) {
            Utils.hidePopupIfNotNull(discountPopup);
            // The discount from the popup replaces the model's discount rather than adding to it.
            model.setDiscount(value);
        }
        @Override public void onInputCancel() {
            Utils.hidePopupIfNotNull(discountPopup);
        }
    };

    private Popup changeTableNamePopup;

    /**
     * The popup gets the current discount and the sent-tickets total without discount as its base.
     * Auto-hide is turned off after showing, so a click outside does not dismiss it.
     */
    private void showDiscountPopup() {
        discountPopup = PopupsFactory.getInstance().getDiscountPopup(discountCallback,
                model.getDiscount(), model.getSentTicketsTotalWithoutDiscountInt(), false);
        discountPopup.show(Main.getInstance().getMainStage(), discountPopup.getX(), discountPopup.getY());
        discountPopup.setAutoHide(false);
    }

    /**
     * Every input is accepted, so the error message is never needed and is left empty.
     */
    private final InputValidationDialogCallback<String> tableNameDialogCallback = new InputValidationDialogCallback<String>() {
        @Override public boolean verifyInput(String input) {
            return true;
        }
        @Override public String errorMessage() {
            return "";
        }
        @Override public void onInputFinish(String value) {
            Utils.hidePopupIfNotNull(changeTableNamePopup);
            model.setTableName(value);
        }
        @Override public void onInputCancel() {
            Utils.hidePopupIfNotNull(changeTableNamePopup);
        }
    };

    @FXML private void showChangeTableNamePopup(){
        hideAllPopups();
        // For an order without a table the button does nothing.
        if (model.orderAssignedToTable()) {
            String header = R.string("bill_dialog_btn_table");
            changeTableNamePopup = PopupsFactory.getInstance().getUserInputPopup(tableNameDialogCallback, header, model.getTableName(), false);
            changeTableNamePopup.show(Main.getInstance().getMainStage(), changeTableNamePopup.getX(), changeTableNamePopup.getY());
        }
    }

    /**
     * Any status other than RESOLVED_PAID disables the payment controls and clears the payment
     * method, so switching from paid to void drops a chosen method. The tip button's visibility
     * comes from the settings on every call.
     */
    private void updatePaymodeButton(BillStatus status){
        if(!BillStatus.RESOLVED_PAID.equals(status)) {
            btn_paymode.setDisable(true);
            lbl_paymode.setDisable(true);
            lbl_paymode_val.setDisable(true);
            lbl_cash_amount.setDisable(true);
            model.setPaymentMethod(null);
        } else {
            btn_paymode.setDisable(false);
            lbl_paymode.setDisable(false);
            lbl_paymode_val.setDisable(false);
            lbl_cash_amount.setDisable(false);
        }

        btn_tip.setVisible(SettingsStorage.getInstance().isTipInBill());
    }

    private Popup billStatusDialog;

    private final DialogCallback<BillStatus> billStatusCallback = new DialogCallback<BillStatus>() {
        @Override public void onInputFinish(BillStatus value) {
            Utils.hidePopupIfNotNull(billStatusDialog);
            // The payment controls and method are updated for the new status before the model
            // receives it.
            updatePaymodeButton(value);
            model.setStatus(value);
        }
        @Override public void onInputCancel() {
            Utils.hidePopupIfNotNull(billStatusDialog);
        }
    };

    private Popup cashPopup;

    @FXML private void nonpayPressed() {
        hideAllPopups();
        billStatusDialog = PopupsFactory.getInstance().getBillstatusPopupDialog(billStatusCallback, model.getStatus());
        billStatusDialog.show(Main.getInstance().getMainStage(), billStatusDialog.getX(), billStatusDialog.getY());
    }

    /**
     * Stores the entered name-to-amount map directly as the payment method, then goes on with the
     * OK flow in the same way as PaymentMethodPopupCallback.
     */
    private class CashPopupCallback implements DialogCallback<Map<String, Long>> {

        private final boolean isClosing;

        CashPopupCallback(boolean isClosing){
            this.isClosing = isClosing;
        }

        @Override public void onInputFinish(Map<String, Long> value) {
            Utils.hidePopupIfNotNull(cashPopup);
            model.setPaymentMethod(value);
            if (isClosing) {
                if (shouldAskForPin()){
                    showPinDialogueAndClose();
                } else {
                    saveBillAndExit();
                }
            }
        }

        @Override public void onInputCancel() {
            Utils.hidePopupIfNotNull(cashPopup);
        }
    }

    private void showCashPopup(String methodName, long billSummary, boolean isClosing){
        // Opens the same cash popup that tipPressed uses, in CASH_DIALOG mode instead of
        // TIP_DIALOG.
        cashPopup = PopupsFactory.getInstance().getCashPopupDialog(methodName, billSummary, new CashPopupCallback(isClosing), CashPopupController.CASH_DIALOG);
        cashPopup.show(Main.getInstance().getMainStage(), cashPopup.getX(), cashPopup.getY());
    }

    private Popup confirmPrintPopup;

    /**
     * Yes saves and prints, and no saves without printing. Cancel only hides the question, so the
     * bill stays open and unsaved.
     */
    private final DialogCallback<Integer> confirmPrintCallback = new DialogCallback<Integer>() {
        @Override public void onInputFinish(Integer value) {
            Utils.hidePopupIfNotNull(confirmPrintPopup);
            finallySaveBillAndExit(value == ConfirmPopupController.CONFIRM_CALLBACK);
        }
        @Override public void onInputCancel() {
            Utils.hidePopupIfNotNull(confirmPrintPopup);
        }
    };

    @FXML private void showConfirmPrintDialog(){
        // Reached from saveBillAndExit after any PIN step, so this question is the last step
        // before commit.
        hideAllPopups();
        confirmPrintPopup = PopupsFactory.getInstance().getYesNoConfirmDialog(R.string("bill_dialog_print_message"),
                R.string("bill_dialog_print_print"), R.string("bill_dialog_print_dont"), confirmPrintCallback);
        confirmPrintPopup.show(Main.getInstance().getMainStage(), confirmPrintPopup.getX(), confirmPrintPopup.getY());
    }
}
