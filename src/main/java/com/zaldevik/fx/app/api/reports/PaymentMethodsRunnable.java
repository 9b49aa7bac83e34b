/*
 * Builds the payment methods report. init keeps only filtered orders resolved as paid and passes
 * them, with the names of all payment methods from the data service, to
 * PaymentMethodsHolderResultsBuilder. The resulting ReportData is wrapped in the
 * SalesReportBuilder returned by getReportBuilder.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.PaymentMethod;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.api.reports.paymentmethods.PaymentMethodsHolderResultsBuilder;
import com.zaldevik.fx.app.utils.CommonPredicates;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

public class PaymentMethodsRunnable extends ReportRunnable {

    ReportData reportData = new ReportData();

    Collection<Order> ordersStream;

    SalesReportBuilder salesReportBuilder;

    public PaymentMethodsRunnable(ReportSource reportSource, ResourceBundle resources) {
        super(reportSource, resources);
    }


    @Override
    public void init() {
        try {
            setReportTypeName(resources.getString("tab_reports_payment_methods"));
    
    
            // Collections2.filter gives a live view, so the bill status check runs again on each
            // iteration.
            ordersStream = Collections2.filter(reportSource.getFilteredOrders(false),
                    CommonPredicates.orderBillStatus(BillStatus.RESOLVED_PAID));
            
            reportData = new PaymentMethodsHolderResultsBuilder()
                    .setOrders(ordersStream)
                    .setPaymentMethods(Collections2.transform(reportSource.getDataService().getPaymentMethods(),
                            new Function<PaymentMethod, String>() {
                                @Nullable
                                @Override
                                public String apply(@Nullable PaymentMethod input) {
                                    return input.getName();
                                }
                            }))
                    .build();
    
            // Both the header and the builder use the REPORT_SALES type.
            salesReportBuilder = new SalesReportBuilder(reportData, getHeader(reportData, getReportTypeName(), BaseReportHolder.ReportTypes.REPORT_SALES), BaseReportHolder.ReportTypes.REPORT_SALES);
        }catch (ServiceException e){
            // If getPaymentMethods fails, reportData and salesReportBuilder keep their previous
            // values and the failure leaves as the unchecked TemporaryRethrow.
            throw new TemporaryRethrow(e);
        }
    }

    @Override
    public ReportBuilder getReportBuilder() {
        return salesReportBuilder;
    }
}
