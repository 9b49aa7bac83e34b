/*
 * Chooses and constructs the print builder for a job. One entry point takes a PrintJob.Type with a
 * JSON string, always deserializes with a fresh JsonSerialization and uses Main's DataService. The
 * other takes a PrintDocument with a caller-supplied adapter, service and serializer and returns a
 * list, holding one builder for every type except multi-report. Bill builders are picked by bill
 * status, reports are delegated to ReportJasperPrintBuilderFactory, and parse failures surface as
 * SerializationException.
 */
package com.zaldevik.fx.app.api.printing.builders;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.PrintJob;
import com.zaldevik.bl.beans.WaiterCall;
import com.zaldevik.bl.beans.printing.PrintDocument;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.serialization.json.JsonSerialization;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.api.printing.MultiReportHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JasperPrintBuilderFactory {
    private static JasperPrintBuilder createForBill(String document, Serialization serialization,
            JasperPrintBuilder.DatabaseAdapter databaseAdapter, DataService dataService) throws SerializationException {
        return createForBill(serialization.deserialize(document, Order.class), databaseAdapter, dataService);
    }

    /**
     * The two helpers below share the same split between live and finished bills; they differ only
     * in the layout used for finished bills.
     */
    private static JasperPrintBuilder createForBill(Order order, JasperPrintBuilder.DatabaseAdapter databaseAdapter, DataService dataService) {
        // LIVE and UNDO bills get the plain layout; every other status, including null since
        // equals(null) is false, gets the extended one.
        boolean isExtendedBill = !BillStatus.LIVE.equals(order.getBill_status()) &&
                                 !BillStatus.UNDO.equals(order.getBill_status());

        if (isExtendedBill) {
            // A null adapter picks the constructor without one, so the builder falls back on
            // whatever the parent uses then.
            return databaseAdapter != null ?
                   new ExtendedBillJasperPrintBuilder(databaseAdapter, order, dataService)
                   : new ExtendedBillJasperPrintBuilder(order, dataService);
        } else {
            return databaseAdapter != null ?
                   new BillJasperPrintBuilder(databaseAdapter, order, dataService)
                   : new BillJasperPrintBuilder(order, dataService);
        }
    }

    private static JasperPrintBuilder createForBillWithTax(String document, Serialization serialization,
            JasperPrintBuilder.DatabaseAdapter databaseAdapter, DataService dataService) throws SerializationException {
        return createForBillWithTax(serialization.deserialize(document, Order.class), databaseAdapter, dataService);
    }

    private static JasperPrintBuilder createForBillWithTax(Order order, JasperPrintBuilder.DatabaseAdapter databaseAdapter, DataService dataService) {
        // Same status rule as createForBill, but finished bills get the taxed layout instead of
        // the extended one.
        boolean isExtendedBill = !BillStatus.LIVE.equals(order.getBill_status()) &&
                                 !BillStatus.UNDO.equals(order.getBill_status());

        if (isExtendedBill) {
            return databaseAdapter != null ?
                   new BillWithTaxJasperPrintBuilder(databaseAdapter, order, dataService)
                   : new BillWithTaxJasperPrintBuilder(order, dataService);
        } else {
            return databaseAdapter != null ?
                   new BillJasperPrintBuilder(databaseAdapter, order, dataService)
                   : new BillJasperPrintBuilder(order, dataService);
        }
    }

    private static JasperPrintBuilder createForWarmUp() {
        return new WarmUpPrintBuilder();
    }

    private static JasperPrintBuilder createForTest() {
        return new TestJasperPrintBuilder();
    }

    private static JasperPrintBuilder createForOrder(String document, Serialization serialization, JasperPrintBuilder.DatabaseAdapter databaseAdapter) throws SerializationException {
        return createForOrder(serialization.deserialize(document, Order.class), databaseAdapter);
    }

    /**
     * Order slips need no DataService, so only the order and adapter are passed.
     */
    private static JasperPrintBuilder createForOrder(Order order, JasperPrintBuilder.DatabaseAdapter databaseAdapter) {
        return databaseAdapter != null ?
               new OrderJasperPrintBuilder(databaseAdapter, order)
               : new OrderJasperPrintBuilder(order);
    }

    private static JasperPrintBuilder createForReport(String document, Serialization serialization) throws SerializationException {
        return createForReport(serialization.deserialize(document, BaseReportHolder.class));
    }

    private static JasperPrintBuilder createForReport(BaseReportHolder reportHolder) {
        // Which report layout is built is decided by ReportJasperPrintBuilderFactory from the
        // holder.
        return ReportJasperPrintBuilderFactory.create(reportHolder);
    }

    /**
     * Public because create(PrintJob.Type, ...) has no multi-report case; callers with a
     * multi-report JSON string use this directly.
     */
    public static List<JasperPrintBuilder> createMultiReport(String document, Serialization serialization) throws SerializationException {
        return createMultiReport(serialization.deserialize(document, MultiReportHolder.class));
    }

    private static List<JasperPrintBuilder> createMultiReport(MultiReportHolder multiReportHolder) {
        List<JasperPrintBuilder> jasperPrintBuilders = new ArrayList<>();
        // One builder per holder, in holder order; a holder list with no entries gives an empty
        // list.
        for (BaseReportHolder reportHolder : multiReportHolder.getHolders()) {
            jasperPrintBuilders.add(ReportJasperPrintBuilderFactory.create(reportHolder));
        }
        return jasperPrintBuilders;
    }

    private static JasperPrintBuilder createForCallWaiter(String document, Serialization serialization) throws SerializationException {
        return createForWaiterCall(serialization.deserialize(document, WaiterCall.class));
    }

    private static JasperPrintBuilder createForWaiterCall(WaiterCall waiterCall) {
        // Only the table number and the request-bill flag reach the builder.
        return new CallWaiterJasperPrintBuilder(waiterCall.getTableNumber(), waiterCall.isRequestBill());
    }

    public static JasperPrintBuilder create(PrintJob.Type documentType, String documentJSON) throws SerializationException {
        // Passes a null adapter, so every builder is made with its adapter-free constructor.
        return create(documentType, documentJSON, null);
    }

    public static JasperPrintBuilder create(PrintJob.Type documentType, String documentJson,
            JasperPrintBuilder.DatabaseAdapter databaseAdapter) throws SerializationException {
        // A new serializer is made per call, and the DataService is fetched even for types that
        // never use it.
        Serialization serialization = new JsonSerialization();
        DataService dataService = Main.getDataService();

        // A null documentType makes this switch throw NullPointerException before any case runs.
        switch (documentType) {
            case BILL:
                return createForBill(documentJson, serialization, databaseAdapter, dataService);
            case BILL_WITH_TAX:
                return createForBillWithTax(documentJson, serialization, databaseAdapter, dataService);
            case ORDER:
                return createForOrder(documentJson, serialization, databaseAdapter);
            case REPORT:
                return createForReport(documentJson, serialization);
            case CALL_WAITER:
                return createForCallWaiter(documentJson, serialization);
            case WARM_UP:
                return createForWarmUp();
            case TEST:
                return createForTest();
            default:
                // Any type without a case above, such as one added to the enum later, fails here
                // instead of returning null.
                throw new IllegalStateException(String.format("unrecognized print job type: %s", documentType.name()));

        }
    }

    /**
     * Uses the caller's serializer and DataService instead of JSON and Main. Its type names differ
     * from PrintJob.Type, and warm-up has no case here.
     */
    public static List<JasperPrintBuilder> create(PrintDocument document, JasperPrintBuilder.DatabaseAdapter databaseAdapter, DataService dataService, Serialization serialization) throws SerializationException {
        switch (document.getType()) {
            case BILL:
                // singletonList is immutable, so callers cannot add builders to the returned list.
                return Collections.singletonList(createForBill(
                        serialization.deserialize(document.getDocument(), Order.class),
                        databaseAdapter,
                        dataService));
            case TAXED_BILL:
                return Collections.singletonList(createForBillWithTax(
                        serialization.deserialize(document.getDocument(), Order.class),
                        databaseAdapter,
                        dataService));
            case ORDER:
                return Collections.singletonList(createForOrder(
                        serialization.deserialize(document.getDocument(), Order.class), databaseAdapter));
            case REPORT:
                return Collections.singletonList(createForReport(
                        serialization.deserialize(document.getDocument(), BaseReportHolder.class)));
            case WAITER_CALL:
                return Collections.singletonList(createForWaiterCall(
                        serialization.deserialize(document.getDocument(), WaiterCall.class)));
            case MULTI_REPORT:
                // The only case that can return zero or several builders.
                return createMultiReport(
                        serialization.deserialize(document.getDocument(), MultiReportHolder.class));
            case TEST:
                return Collections.singletonList(createForTest());
            default:
                // Same fallback as the other create: any type without a case above throws.
                throw new IllegalStateException(String.format("unrecognized print job type: %s", document.getType().name()));

        }
    }
}
