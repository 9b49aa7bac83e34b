/*
 * Shows a report table with header labels above it and a print button. It loads
 * my_report_view.fxml with this object as both root and controller, so the @FXML fields are
 * injected during construction. setData hands the TableView to a ReportBuilder, fills the header
 * box and enables printing. clearData empties the header and columns and disables printing. print
 * sends the builder's print holder to each printer reference registered for reports and attaches
 * an error-dialog callback to each job.
 */
package com.zaldevik.fx.app.view.customviews;

import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.service.printing.PrintService;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.api.reports.HeaderLine;
import com.zaldevik.fx.app.api.reports.ReportBuilder;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.view.dialogs.ErrorDialog;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

public class MyReportView extends VBox {
	
	@FXML private TableView report;
	@FXML private VBox hld_info;
	@FXML private ButtonBase printButton;
	
	/**
	 * Stays null until setData is called; print does nothing while it is null.
	 */
	private ReportBuilder reportBuilder;
	
	public MyReportView() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("my_report_view.fxml"));
		fxmlLoader.setResources(ResManager.getInstance().getResources());
	    fxmlLoader.setRoot(this);
	    // Making this object the controller is what lets printButton be used right after load.
	    fxmlLoader.setController(this);
	    
	    try {
			fxmlLoader.load();
			getStylesheets().setAll("/com/zaldevik/fx/app/resources/" + SettingsStorage.getInstance().getCssPath() + "app.css");
			printButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					print();
				}
			});
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes the header labels and table columns and disables printing, leaving the stored
	 * builder in place.
	 */
	public void clearData() {
		hld_info.getChildren().clear();
		report.getColumns().clear();
		printButton.setDisable(true);
	}
	
	/**
	 * Header labels are appended to hld_info, not replaced, so a second call without clearData
	 * adds a second set of labels below the first.
	 */
	public void setData(ReportBuilder reportBuilder) {
		this.reportBuilder = reportBuilder;
		reportBuilder.setTableView(report);
		setHeager(reportBuilder);
		printButton.setDisable(false);
	}

	/**
	 * Initialize method for all static info in the report.
	 */
	private void setHeager(ReportBuilder reportBuilder) {
		// Eight header lines, shown top to bottom in this order; only NAME gets the larger text
		// style.
		List<HeaderLine> keys = new ArrayList<HeaderLine>(Arrays.asList(HeaderLine.NAME,
									HeaderLine.PRINTED, HeaderLine.REPORT_TYPE, HeaderLine.CURRENCY, HeaderLine.RANGE,
									HeaderLine.FIRST, HeaderLine.LAST, HeaderLine.COUNT));
		for (final HeaderLine key : keys) {
			final Label lb = new Label(reportBuilder.getHeader().get(key));
			if (key == HeaderLine.NAME) {
				lb.getStyleClass().addAll("txt_size_22");
			} else {
				lb.getStyleClass().addAll("txt_size_18");
			}
			hld_info.getChildren().add(lb);
		}
	}

	private void print() {
		if (reportBuilder != null) {
		    // The print holder is fetched once, and the same holder goes to every printer.
		    final BaseReportHolder reportPrintHolder = reportBuilder.getPrintHolder();
		    // ExceptionRunnable.run may throw checked exceptions, so lookup and print errors go to
		    // DevExceptionHandler.safeRun instead of the button handler.
		    DevExceptionHandler.safeRun(new DevExceptionHandler.ExceptionRunnable() {
				@Override
				public void run() throws Exception {
					PrintService printService = Main.getPrintService();
					// Starts one job per printer reference registered for REPORT; if there are
					// none, nothing is printed and no message is shown.
					for (PrinterReference printerReference : Main.getDataService().getPrinterReferences().
							getForDocumentTypes(PrintDocumentType.REPORT)) {
						ListenableFuture<Void> printFuture = printService.print(reportPrintHolder, PrintDocumentType.REPORT, printerReference);
						// Each future gets its own callback, and its failure message names that
						// printer. The callback runs through a PlatformExecutor.
						Futures.addCallback(printFuture, ErrorDialog.callback("print.error.title").
								message(Exception.class, R.string("print.error.failed.report", printerReference.getName())).build(), new PlatformExecutor());
					}
				}
		    });
		}
	}
}
