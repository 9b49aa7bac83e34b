/*
 * Shows bill statuses in a popup list and reports the one the user clicks through a
 * DialogCallback. initialize builds the list from every BillStatus except LIVE and UNDO, using
 * localized names. After that, setBillStatus sets the header, preselects the current status and
 * installs the click handler. setCallback must be called before any click or cancel.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class BillstatusPopupController implements Initializable {

    @FXML private Label lbl_message;
    @FXML private VBox hld_listview;

    /**
     * statuses and statusesStringArray are filled in the same order, so a position in the names
     * list maps back to the matching status.
     */
    private ArrayList<BillStatus> statuses;
    private ObservableList<String> statusesStringArray;
    private DialogCallback callback;
    private ListView<String> listView;
    /**
     * Status last given to setBillStatus, starting as resolved and paid.
     */
    private BillStatus selStatus = BillStatus.RESOLVED_PAID;
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        listView = new ListView<>();
        statuses = new ArrayList<>(Arrays.asList(BillStatus.values()));
        //remove option 'live' from list as it only makes sense while starting up
        //a new order
        statuses.remove(BillStatus.LIVE);
        //remove option 'undo'
        statuses.remove(BillStatus.UNDO);
        statusesStringArray = FXCollections.observableArrayList();
        for (BillStatus stat : statuses){
            statusesStringArray.add(ResManager.getInstance().getBillStatusName(stat));
        }
        listView.setItems(statusesStringArray);
        hld_listview.getChildren().add(listView);
    }

    public void setCallback(DialogCallback callback){
        this.callback = callback;
    }

    public void setBillStatus(BillStatus selStatus){
        this.selStatus = selStatus;
        lbl_message.setText(ResManager.getInstance().getResources().getString("billstatus_dialog_header"));
        listView.getSelectionModel().select(ResManager.getInstance().getBillStatusName(this.selStatus));
        // A click maps the selected display name back to its status by position; clicks with
        // nothing selected are ignored.
        listView.setOnMouseClicked(new EventHandler<MouseEvent>(){
            @Override
            public void handle(MouseEvent event) {
                if (listView.getSelectionModel().getSelectedItem() != null){
                    callback.onInputFinish(statuses.get(statusesStringArray.indexOf(listView.getSelectionModel().getSelectedItem())));
                }
            }
        });
    }

    @FXML
    private void cancelPressed(){
        // Cancel is reported through the same callback as a selection.
        callback.onInputCancel();
    }

    public void resetPopup() {

    }
}
