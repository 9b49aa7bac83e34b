/*
 * Renders a list of hours rows in three forms: print rows, column lists for spreadsheet export,
 * and JavaFX table columns. Four private formatters turn one HolderResult into the login, logout,
 * hours and earned cell text, and all three outputs call them, so the forms stay in step. Each
 * formatter first blanks divider rows and rows with a userName, then branches on userModified, the
 * total labels and the group flag. The rows are used in the order given; nothing here sorts or
 * filters them.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.printing.BaseReportHolder;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.view.ReportsTabController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class HoursReportBuilder extends BaseReportBuilder {

    private final int HEADER_ROWS_COUNT = 0;
    /**
     * Rows in output order as given by the caller; the table view wraps this list rather than
     * copying it.
     */
    private List<HolderResult> holderResults;
    /**
     * Resource bundle for the column headings, read once when the builder is created.
     */
    private ResourceBundle resources = ResManager.getInstance().getResources();

    public HoursReportBuilder(List<HolderResult> holderResults, Map<HeaderLine, String> header, BaseReportHolder.ReportTypes reportType) {
        super(header, reportType);
        this.holderResults = holderResults;
    }

    /**
     * Logout cell: blank for dividers, rows with a userName and total rows, while rows with
     * userModified show userBy instead. A group row shows its logout day only when it differs from
     * its login day, and any other row shows the logout time of day.
     */
    private String getLogoutTime(HolderResult holder) {
        String result;
        if (holder.name.equals(TABLE_DIVIDER) || holder.userName != null)
            result = String.valueOf(" ");
        else if (holder.userModified != null) {
            result = holder.userBy;
        }
        else {
            if (holder.name.equals(TABLE_TOTAL) || holder.name.equals(TABLE_TOTAL_TOTAL))
                result = String.valueOf(" ");
            else {
                if (holder.isGroup()) {
                    String strLogin = FormatterUtils.buildDateDayString(holder.loginTime, SettingsStorage.getInstance());
                    String strLogout = FormatterUtils.buildDateDayString(holder.logoutTime, SettingsStorage.getInstance());
                    // Both times formatting to the same day gives an empty cell, so a same-day
                    // group shows its date only once, in the login column.
                    if (strLogin.equals(strLogout))
                        result = "";
                    else
                        result = strLogout;
                } else
                    result = FormatterUtils.buildDateHoursString(holder.logoutTime);
            }
        }
        return result;
    }

    /**
     * Login cell, mirroring getLogoutTime: userModified replaces the time when set, group rows
     * show the day and plain rows the time of day.
     */
    private String getLoginTime(HolderResult holder) {
        String result;
        if (holder.name.equals(TABLE_DIVIDER) || holder.userName != null)
            result = String.valueOf(" ");
        else if (holder.userModified != null) {
            result = holder.userModified;
        }
        else {
            if (holder.name.equals(TABLE_TOTAL) || holder.name.equals(TABLE_TOTAL_TOTAL))
                result = String.valueOf(" ");
            else if (holder.isGroup()) {
                return FormatterUtils.buildDateDayString(holder.loginTime, SettingsStorage.getInstance());
            } else
                return FormatterUtils.buildDateHoursString(holder.loginTime);
        }
        return result;
    }

    /**
     * Earned cell: blank for dividers, rows with a userName and group rows; every other row, total
     * or not, shows earned formatted as a price.
     */
    private String getEarned(HolderResult holder) {
        String result;
        if (holder.name.equals(TABLE_DIVIDER) || holder.userName != null || holder.isGroup())
            result = String.valueOf(" ");
        else {
            if (holder.name.equals(TABLE_TOTAL) || holder.name.equals(TABLE_TOTAL_TOTAL))
                result = FormatterUtils.formatPrice(holder.earned);
            else
                result = FormatterUtils.formatPrice(holder.earned);
        }
        return result;
    }

    /**
     * Hours cell: total rows pass their loginTime field to the total-hours formatter, and other
     * rows pass logoutTime minus loginTime, so a login 2 hours before logout yields a two-hour
     * duration.
     */
    private String getHours(HolderResult holder) {
        String result;
        if (holder.name.equals(TABLE_DIVIDER) || holder.userName != null || holder.isGroup())
            result = String.valueOf(" ");
        else {
            if (holder.name.equals(TABLE_TOTAL) || holder.name.equals(TABLE_TOTAL_TOTAL))
                result = FormatterUtils.buildTotalHoursFullString(holder.loginTime, ResManager.getInstance());
            else
                result = FormatterUtils.buildHoursShortestFullString(holder.logoutTime - holder.loginTime, ResManager.getInstance());
        }
        return result;
    }

    @Override
    public void setPrintHolder(BaseReportHolder reportPrintHolder) {
        // Row index i matches the holder's position; five cells are added in the same column order
        // as the table and the export, followed by padding from the nesting level.
        int i = 0;
        for (final HolderResult holder: holderResults) {
            reportPrintHolder.addStringToRowValues(i, holder.name);
            reportPrintHolder.addStringToRowValues(i, getLoginTime(holder));
            reportPrintHolder.addStringToRowValues(i, getLogoutTime(holder));
            reportPrintHolder.addStringToRowValues(i, getHours(holder));
            reportPrintHolder.addStringToRowValues(i, getEarned(holder));
            reportPrintHolder.setPaddingToRowValues(i, holder.nesting);
            i++;
        }
    }

    @Override
    public void setExportArray(List<List<String>> arraysForXls) {
        // Export is column-major: each list is one column, with its heading first and then one
        // value per holder, and the five lists are added in table column order.
        List<String> names = new ArrayList<>();
        List<String> logins = new ArrayList<>();
        List<String> logouts = new ArrayList<>();
        List<String> hours = new ArrayList<>();
        List<String> earneds = new ArrayList<>();

        names.add(resources.getString("tab_reports_table_name"));
        logins.add(resources.getString("tab_reports_table_login"));
        logouts.add(resources.getString("tab_reports_table_logout"));
        hours.add(resources.getString("tab_reports_table_hours"));
        earneds.add(resources.getString("tab_reports_table_earned"));
        for (final HolderResult holder: holderResults) {
            names.add(holder.name);
            logins.add(getLoginTime(holder));
            logouts.add(getLogoutTime(holder));
            hours.add(getHours(holder));
            earneds.add(getEarned(holder));
        }
        arraysForXls.add(names);
        arraysForXls.add(logins);
        arraysForXls.add(logouts);
        arraysForXls.add(hours);
        arraysForXls.add(earneds);
    }

    @Override
    public void setTableView(TableView reportView) {
        // The table shows the holder list directly, and every column is unsortable, so total and
        // divider rows stay where the list puts them.
        reportView.setItems(FXCollections.observableList(holderResults));
        //Name
        TableColumn tcName = new TableColumn(resources.getString("tab_reports_table_name"));
        tcName.getStyleClass().addAll("left-align");
        tcName.setSortable(false);
        // Widths are fractions of the table width: 0.15 here and 0.2 for each of the four other
        // columns, 0.95 in all.
        tcName.prefWidthProperty().bind(reportView.widthProperty().multiply(0.15));
        tcName.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                    public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                        final HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                        // Indents three spaces per nesting level, so nesting 2 puts six spaces
                        // before the name.
                        StringBuilder nesting = new StringBuilder();
                        for (int i = 0; i < holder.nesting; i++) {
                            nesting.append("   ");
                        }
                        return new SimpleStringProperty(nesting.toString() + holder.name);
                    }
                });
        tcName.setCellFactory(ReportsTabController.regularCellFactory);
        reportView.getColumns().add(tcName);

        //Login
        TableColumn tcLogin = new TableColumn(resources.getString("tab_reports_table_login"));
        // The other four columns go through manageTableCellsStyle instead of the left-align class
        // and the regularCellFactory used for the name column.
        ReportsTabController.manageTableCellsStyle(tcLogin);
        tcLogin.setSortable(false);
        tcLogin.prefWidthProperty().bind(reportView.widthProperty().multiply(0.2));
        tcLogin.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                    public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                        HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                        return new SimpleStringProperty(getLoginTime(holder));
                    }
                });
        reportView.getColumns().add(tcLogin);

        //Logout
        TableColumn tcLogout = new TableColumn(resources.getString("tab_reports_table_logout"));
        ReportsTabController.manageTableCellsStyle(tcLogout);
        tcLogout.setSortable(false);
        tcLogout.prefWidthProperty().bind(reportView.widthProperty().multiply(0.2));
        tcLogout.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                    public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                        HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                        return new SimpleStringProperty(getLogoutTime(holder));
                    }
                });
        reportView.getColumns().add(tcLogout);

        //Hours
        TableColumn tcHours = new TableColumn(resources.getString("tab_reports_table_hours"));
        ReportsTabController.manageTableCellsStyle(tcHours);
        tcHours.setSortable(false);
        tcHours.prefWidthProperty().bind(reportView.widthProperty().multiply(0.2));
        tcHours.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                    public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                        HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                        return new SimpleStringProperty(getHours(holder));
                    }
                });
        reportView.getColumns().add(tcHours);

        //Earned
        TableColumn tcEarned = new TableColumn(resources.getString("tab_reports_table_earned"));
        ReportsTabController.manageTableCellsStyle(tcEarned);
        tcEarned.setSortable(false);
        tcEarned.prefWidthProperty().bind(reportView.widthProperty().multiply(0.2));
        tcEarned.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures, ObservableValue>() {
                    public ObservableValue call(TableColumn.CellDataFeatures cellDataFeatures) {
                        HolderResult holder = (HolderResult) cellDataFeatures.getValue();
                        return new SimpleStringProperty(getEarned(holder));
                    }
                });
        reportView.getColumns().add(tcEarned);
    }
}
