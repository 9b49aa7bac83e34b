/*
 * Reacts to waiter-call events from the event stream. An active call is applied to its table's
 * order as a bill or waiter request, and the order is sent through DataService. A waiter-call
 * document is then printed on each printer configured for that document type, and the call is
 * marked inactive and saved. Deactivating the call makes a repeated event for the same call stop
 * at the isActive check.
 */
package com.zaldevik.fx.app.api.dblisteners;

import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.WaiterCall;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.service.printing.PrintService;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.api.JavaOrderManager;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.view.dialogs.ErrorDialog;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class CallWaitersListener implements EventListener<WaiterCall> {
    private final DataService dataService;

    /**
     * Keeps the service used to send orders, read printer references and update waiter calls.
     */
    public CallWaitersListener(DataService dataService) {
        this.dataService = dataService;
    }

    @Override
    public void notify(StreamEvent<WaiterCall> input) {

        WaiterCall value = input.getContent();
        // Null content and calls that are no longer active are ignored.
        if (value == null || !value.isActive()) {
            return;
        }
        Order order = JavaOrderManager.getInstance()
                                      .getOrderByTable(value.getTableNumber());
        // With no order open for the table, a new empty order is created and bound to the call's
        // table number.
        if (order == null) {
            order = JavaOrderManager.initializeEmptyOrder();
            order.setTable(value.getTableNumber(), SettingsStorage.getInstance());
        }

        // A bill request maps to CALL_BILL; anything else maps to CALL_WAITER.
        order.setCallWaiter(value.isRequestBill() ? Order.CALL_BILL : Order.CALL_WAITER);

        try {
            // A failed send is rethrown unchecked, so nothing is printed and the call stays
            // active.
            dataService.sendOrder(order);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        PrintService printService = Main.getPrintService();
        try {
            for (PrinterReference printerReference : dataService.getPrinterReferences().getForDocumentTypes(PrintDocumentType.WAITER_CALL)) {
                // Printing is asynchronous, so errors surface later through the callback and not
                // in this loop.
                ListenableFuture future = printService.print(value,
                        PrintDocumentType.WAITER_CALL,
                        printerReference);
                // A failure of the future opens an error dialog naming the printer, and the
                // callback runs on a PlatformExecutor.
                Futures.addCallback(future, ErrorDialog.callback(R.string("print.error.title"))
                        .message(Exception.class, R.string("print.error.failed.waiter_call", printerReference.getName()))
                        .build(), new PlatformExecutor());
            }
            // The call is deactivated without waiting for the print futures. If reading printer
            // references throws, this step is skipped and the exception is only printed.
            value.setActive(false);
            dataService.updateWaiterCall(value);
        } catch (ServiceException e) {
            // TODO handle error.
            e.printStackTrace();
        }

        DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
            @Override
            public void run() throws Exception {
            }
        });
    }
}
