/*
 * Edits the security settings: three per-tab delay values and a list of tabs with a PIN-protected
 * flag each, loaded from and saved back through the DataService's SecuritySettingsStorage. A
 * Pending object listens to the three delay fields and to every list checkbox, so any edit marks
 * the tab unsaved. Its save callback runs applyBtnPressed and its discard callback reloads through
 * update. update disables Pending while it rewrites the controls, so a reload is not counted as an
 * edit. Each list cell registers its checkbox in chkTable under the tab key, and applyBtnPressed
 * reads the states back from that table.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.TabSecurityHandler;
import com.zaldevik.fx.app.controls.CustomizedNumberField;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.view.Updatable;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.google.common.base.Optional;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Popup;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecuritySettingsTabController implements Updatable,Initializable,Preservable {

    private static final Logger log = LoggerFactory.getLogger(SecuritySettingsTabController.class);

    /**
     * Sentinel returned by getInt for refused input; it cannot clash with an accepted value,
     * because getInt only accepts 30 or more.
     */
    private static final int ERROR_CODE = -1;
    @FXML
    private CustomizedNumberField reports_time_delay;
    @FXML
    private CustomizedNumberField tickets_time_delay;
    @FXML
    private CustomizedNumberField settings_time_delay;
    @FXML
    private Label lbl_pending;

    @FXML
    private ListView<Map.Entry<String, Boolean>> list;

    /**
     * Created first in initialize, because both setListeners and update hand it to controls or
     * toggle it.
     */
    private Pending pending;

    /**
     * Each load and each save calls getSecuritySettingsStorage on this service.
     */
    private DataService dataService = Main.getDataService();
    public void initialize(URL location, ResourceBundle resources) {
        // Saving from the pending prompt goes through the same validation as the Save button, and
        // discarding reloads the stored values.
        pending = new Pending(lbl_pending, new Pending.IPending() {
            @Override
            public void save() {
                applyBtnPressed();
            }

            @Override
            public void discard() {
                update();
            }
        });

        long t0 = System.currentTimeMillis();
        setListeners();
        update();
        reports_time_delay.setSettingsFacade(SettingsStorage.getInstance());
        tickets_time_delay.setSettingsFacade(SettingsStorage.getInstance());
        settings_time_delay.setSettingsFacade(SettingsStorage.getInstance());
        log.debug("SecuritySettingsTabController init took "+(System.currentTimeMillis()-t0)+"ms");
    }

    private void setListeners()
    {
        reports_time_delay.textProperty().addListener(pending);
        tickets_time_delay.textProperty().addListener(pending);
        settings_time_delay.textProperty().addListener(pending);
    }

    /**
     * Maps each tab key to the checkbox most recently built for it by UserListCell, so a later
     * cell for the same key replaces the entry. It is static, so every instance of this controller
     * shares it.
     */
    static final Map<String,CheckBox> chkTable=new Hashtable<String, CheckBox>();
    /**
     * The documents argument is ignored, and every call reloads all values. A ServiceException is
     * rethrown unchecked as TemporaryRethrow before Pending is enabled again.
     */
    public void update(String... documents) {
        pending.setEnable(false);
        SecuritySettingsStorage securitySettingsStorage = null;
        try {
            securitySettingsStorage = dataService.getSecuritySettingsStorage();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        reports_time_delay.setVisible(false);
        // A missing key shows 0. For example, a delays map without a RepotsTab entry makes the
        // field read "0".
        reports_time_delay.setText(String.valueOf(Optional.fromNullable(securitySettingsStorage.getTabDelays().get("RepotsTab")).or(0)));
        reports_time_delay.setVisible(true);

        tickets_time_delay.setVisible(false);
        tickets_time_delay.setText(String.valueOf(Optional.fromNullable(securitySettingsStorage.getTabDelays().get("TicketsTab")).or(0)));
        tickets_time_delay.setVisible(true);

        settings_time_delay.setVisible(false);
        settings_time_delay.setText(String.valueOf(Optional.fromNullable(securitySettingsStorage.getTabDelays().get("SettingsTab")).or(0)));
        settings_time_delay.setVisible(true);

        // The list holds the entries of getPinProtectedTabs in that map's iteration order, and
        // applyBtnPressed later sets values on these same entries.
        ArrayList<Map.Entry<String,Boolean>> tmpList=new ArrayList<Map.Entry<String, Boolean>>(securitySettingsStorage.getPinProtectedTabs().entrySet());
        list.setItems(FXCollections.observableList(tmpList));
        // Each cell builds its own checkbox for its entry and records it in chkTable.
        list.setCellFactory(new Callback<ListView<Map.Entry<String, Boolean>>, ListCell<Map.Entry<String, Boolean>>>() {
            public ListCell<Map.Entry<String, Boolean>> call(ListView<Map.Entry<String, Boolean>> entryListView) {
                return new UserListCell();
            }
        });

        // Only edits made after this point reach Pending as changes.
        pending.setEnable(true);
    }

    /*
    * checks if TexField content can be converted to int and if value is >=30
    * */
    public int getInt(TextField field) {
        Integer result;
        try {
            result = Integer.valueOf(field.getText());
            // Values below 30 are refused with a popup under the field. For example, "29" and "-5"
            // yield ERROR_CODE, while "30" is returned as 30.
            if(result<30) {
                showErrorPopup(R.string("sett_security_time_err_min_value"),field);
                result=ERROR_CODE;
            }
        } catch (NumberFormatException ex) {
            // Empty or non-numeric text lands here. For example, "" or "abc" shows the
            // numeric-value popup and yields ERROR_CODE.
            log.debug("Wrong input");
            ex.printStackTrace(System.out);
            showErrorPopup(R.string("sett_security_time_err_numeric_value"),field);
            result=ERROR_CODE;
        }
        return result;
    }

    /*
    * showes black popup in pattern {ERROR.chevron} below chosen node
    * */
    private void showErrorPopup(String text, Node objectWhichProduceError)
    {
        // The popup is three times the node's width and as tall as the node.
        double height=objectWhichProduceError.getBoundsInParent().getHeight();
        double width=objectWhichProduceError.getBoundsInParent().getWidth()*3;

        Point2D pointOfNode = objectWhichProduceError.localToScene(0, 0);
        // The popup's left edge sits one popup width left of the node's scene origin, and its top
        // is 7 pixels above the node's bottom. For example, a 100x40 field at scene (500,200)
        // gives a 300x40 popup shown at (200,233).
        double x = pointOfNode.getX() - width;
        double y = pointOfNode.getY() + height - 7;

        Popup errorPopup=PopupsFactory.getInstance().getErrorPopUpLabel(text,width,height);
        errorPopup.setWidth(width);
        errorPopup.setHeight(height);
        errorPopup.show(Main.getInstance().getMainStage(),x,y);
    }

    /**
     * Runs from the Save button and from Pending's save callback. All three fields are validated
     * first, and each refused field shows its own popup. Checkbox states are always written, but
     * the delays are written only when all three pass. The storage is saved in either case.
     */
    @FXML
    private void applyBtnPressed()
    {
        int reportsDelay=getInt(reports_time_delay);
        int ticketsDelay=getInt(tickets_time_delay);
        int settingsDelay=getInt(settings_time_delay);


        SecuritySettingsStorage securitySettingsStorage = null;
        try {
            securitySettingsStorage = dataService.getSecuritySettingsStorage();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        //getting fields content which represent states for every checkbox,and then
        //put theis state in securitySettings.pinProtectedTabs HashTable
        for(Map.Entry<String,Boolean> item:list.getItems())
        {
            // Every listed key needs a checkbox in chkTable, which means each item must have been
            // shown in a cell at least once.
            item.setValue(chkTable.get(item.getKey()).isSelected());
            securitySettingsStorage.getPinProtectedTabs().put(item.getKey(), item.getValue());
        }

        //if tabs delays values are correct -> put them in securitySettings.tabsDelay HashTable
        if(!(reportsDelay==ERROR_CODE || ticketsDelay==ERROR_CODE || settingsDelay==ERROR_CODE))
        {
            // These keys must match the ones update reads back.
            securitySettingsStorage.getTabDelays().put("RepotsTab",reportsDelay);
            securitySettingsStorage.getTabDelays().put("SettingsTab",settingsDelay);
            securitySettingsStorage.getTabDelays().put("TicketsTab",ticketsDelay);

        }
        try {
            // Saved even when a delay was refused, so checkbox changes still persist.
            dataService.saveSecuritySettingsStorage(securitySettingsStorage);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        // Restarts the security timer so the new delays take effect. Delays that were refused are
        // not stored, so the tab is marked as saved only when all three were taken.
        if(!(reportsDelay==ERROR_CODE || ticketsDelay==ERROR_CODE || settingsDelay==ERROR_CODE))
        {
            pending.saved();
        }
        TabSecurityHandler.getInstance().refreshTimer();
    }

    @Override
    public boolean isSaved() {
        // Pending tracks whether any listened control changed since the last load or save.
        return pending.isSaved();
    }

    @Override
    public void leave(Integer newPage, Callback<Integer, Void> callback) {
        // Pending receives the target page and the callback that SettingsTabController uses to
        // select that page later.
        pending.leaveToPage(newPage, callback);
    }

    /**
     * Each updateItem call with an item builds a new checkbox, adds Pending as its listener and
     * replaces the chkTable entry for the item's key.
     */
    private class UserListCell extends ListCell<Map.Entry<String, Boolean>>
    {

        @Override
        protected void updateItem(Map.Entry<String, Boolean> item, boolean empty) {
            super.updateItem(item, empty);

            if(item != null)
            {
                setText(item.getKey());

                CheckBox chkBox=new CheckBox();
                // The initial state is set before the listener is added, so loading it does not
                // count as an edit.
                chkBox.setSelected(item.getValue());
                chkBox.selectedProperty().addListener(pending);

                setGraphic(chkBox);

                chkTable.put(item.getKey(),chkBox);
            }
        }
    }
}
