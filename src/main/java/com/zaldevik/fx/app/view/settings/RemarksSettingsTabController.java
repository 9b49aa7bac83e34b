/*
 * Drives the settings tab for default remarks: a list of remarks beside an edit pane with title,
 * tags, an add-text checkbox and a color picker. Selecting a row copies that remark into the pane
 * through updateEditpane. Leaving a text field, pressing Enter, clicking the checkbox or picking a
 * color writes the pane back into the selected remark via updateItem. Every change, whether an
 * edit, move, addition or removal, sends the whole defRemarks list to dataService.updateRemarks.
 * selRemark is the shared pointer to the remark being edited, and move, edit and remove do nothing
 * while it is null.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.ColorManager;
import com.zaldevik.bl.beans.Remark;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.ColorPicker;
import com.zaldevik.fx.app.view.Closeable;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.popups.ConfirmPopupController;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;

import java.net.URL;
import java.util.Collections;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemarksSettingsTabController implements Initializable, Closeable {

    private static final Logger log = LoggerFactory.getLogger(RemarksSettingsTabController.class);

    @FXML private ListView<Remark> listView;
    @FXML private TextField txf_ttl;
    @FXML private TextField tags;
    @FXML private GridPane vb_crutch;
    @FXML private CheckBox chk_add_text;
    @FXML private Label lbl_save;


    /**
     * Plays a toast on lbl_save after each successful edit.
     */
    private Saving saving;
    /**
     * Observable copy of the service's remarks; the list view shows it, and every write sends it
     * back whole.
     */
    private ObservableList<Remark> defRemarks;
    private ColorPicker colorPicker;

    /**
     * Remark being edited, set from the clicked cell or from the selection after a reload, and
     * null when nothing is selected.
     */
    private Remark selRemark;
    /**
     * Latest remove-confirmation popup, kept so the callback and onClose can hide it.
     */
    private Popup confirmPopup;

    private DataService dataService = Main.getDataService();

    @Override public void initialize(URL url, ResourceBundle resourceBundle) {
        long startTime = System.currentTimeMillis();

        saving = new Saving(lbl_save);

        colorPicker = new ColorPicker(vb_crutch);

        // A color click counts as an edit and is saved at once.
        colorPicker.setMouseClickCallbackHandler(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                updateItem(mouseEvent);
            }
        });
        // prepare list view for showing data in
        listView.setCellFactory(new Callback<ListView<Remark>, ListCell<Remark>>() {
            @Override
            public ListCell<Remark> call(ListView<Remark> list) {
                ListCell<Remark> listCellRemark = new ListCell<Remark>() {
                    @Override
                    protected void updateItem(Remark item, boolean empty) {
                        super.updateItem(item, empty);
                        setContentDisplay(ContentDisplay.LEFT);
                        maxWidth(Double.MAX_VALUE);
                        // Cells are reused, so the style classes are removed before being added
                        // again; otherwise each update would stack duplicates.
                        getStyleClass().removeAll("font_roboto_cond","txt_size_24","list_thin_border");
                        // Empty rows carry null user data, so clicking one sets selRemark to null
                        // and clears the edit pane.
                        if (empty  || (item == null) ) {
                            setUserData(null);
                            setText(null);
                            setGraphic(null);

                        } else {
                            setUserData(item);
                            setText(item.getTitle());
                            Label colorMark = new Label();

                            // Four spaces give the label a width, so its background color shows as
                            // a swatch.
                            colorMark.setText("    ");
                            colorMark.getStyleClass().addAll("font_roboto_cond","txt_size_24","icon_position_2");
                            colorMark.setStyle("    -fx-background-color:" +ColorManager.getCustomColor(item.getColor()) + " ; -fx-border-color :  #cccccc; -fx-border-width : 1 1 1 1; -fx-background-radius:4px");
                            setGraphic(colorMark);

                            getStyleClass().addAll("font_roboto_cond","txt_size_24","list_thin_border");
                        }
                    }
                };
                listCellRemark.setOnMouseClicked(new EventHandler<MouseEvent>() {

                    @Override public void handle(MouseEvent mouseEvent) {
                        // The remark is read from the cell's user data, which updateItem above
                        // sets.
                        selRemark = (Remark) (((ListCell)mouseEvent.getSource()).getUserData());
                        updateEditpane(selRemark);
                    }
                });
                return listCellRemark;
            }
        });

        ChangeListener<Boolean> focusListener = new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean focused) {
                // Only losing focus saves; gaining focus is ignored.
                if (!focused) {
                    updateItem(null);
                }
            }
        };

        EventHandler<KeyEvent> keyEventEventHandler = new EventHandler<KeyEvent>() {
            @Override public void handle(KeyEvent event) {
                // Handled on key release, so Enter saves the field without leaving it.
                if (event.getCode() == KeyCode.ENTER) {
                    updateItem(null);
                }
            }
        };

        // set named event triggers for handling the changing of data in text fields
        txf_ttl.focusedProperty().addListener(focusListener);
        // Title and tags share the same focus and Enter handlers.
        txf_ttl.setOnKeyReleased(keyEventEventHandler);
        tags.focusedProperty().addListener(focusListener);
        tags.setOnKeyReleased(keyEventEventHandler);
        tags.setPromptText(resourceBundle.getString("enter.tags.here.separated.by"));

        chk_add_text.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                updateItem(mouseEvent);
            }
        });

        // read data from data source
        update();
        // On first open the selected index is -1, so update leaves the pane empty; this picks the
        // first remark when there is one.
        if (listView.getItems().size() > 0) {
            listView.getSelectionModel().select(0);
            selRemark = listView.getSelectionModel().getSelectedItem();
            updateEditpane(selRemark);
        }
        log.debug("RemarksSettingsTabController init took " + (System.currentTimeMillis() - startTime) + "ms");
    }

    public void update() {
        // Read before setItems so the same row position can be selected again on the new list; for
        // example, if row 2 was selected, row 2 is selected after the reload.
        int selected = listView.getSelectionModel().getSelectedIndex();
        try {
            defRemarks = FXCollections.observableArrayList(dataService.getDefaultRemarks());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        listView.setItems(defRemarks);
        listView.getSelectionModel().select(selected);
        // With no selected item, selRemark becomes null and the edit pane is cleared.
        if(listView.getSelectionModel().getSelectedItem() != null) {
            selRemark = listView.getSelectionModel().getSelectedItem();
        } else {
            selRemark = null;
        }
        updateEditpane(selRemark);
    }

    /**
     * Null clears every field and passes null to the color picker.
     */
    private void updateEditpane(Remark remark) {
        if (remark == null) {
            txf_ttl.setText("");
            tags.setText("");
            chk_add_text.setSelected(false);
            colorPicker.setWebColorStr(null);
        } else {
            txf_ttl.setText(remark.getTitle());
            tags.setText(remark.getTags());
            chk_add_text.setSelected(remark.isAddText());
            colorPicker.setWebColorStr(remark.getColor());
        }
    }

    // Move button pressed
    @FXML
    private void posBtnPressed(MouseEvent mouseEvent) {
        if (selRemark != null) {
            // Both move buttons share this handler, and the pressed node's id picks the direction;
            // any id other than btn_up moves down.
            boolean moveUp = ((Node)mouseEvent.getSource()).getId().equals("btn_up");
            int selectedRemarkIndex = defRemarks.indexOf(selRemark);
            if (moveUp) {
                // move the selected remark up first check if it is the first position
                if ( (selectedRemarkIndex > 0)  && ((selectedRemarkIndex - 1) >=0) ) {
                    // Example: at index 2 the remark swaps with index 1 and the selection moves to
                    // 1; at index 0 nothing moves.
                    Collections.swap(defRemarks, defRemarks.indexOf(selRemark), defRemarks.indexOf(selRemark) - 1);
                    listView.getSelectionModel().select(listView.getSelectionModel().getSelectedIndex() - 1);
                }
             } else {
                // moveDown the selected remark down first check if it have last position
                 if ( (selectedRemarkIndex < defRemarks.size() - 1)  && ((selectedRemarkIndex + 1) <= (defRemarks.size() - 1) )) {
                    // Example: in a list of 5, index 3 swaps with 4, while index 4 is last and
                    // stays.
                    Collections.swap(defRemarks, defRemarks.indexOf(selRemark), defRemarks.indexOf(selRemark) + 1);
                    listView.getSelectionModel().select(listView.getSelectionModel().getSelectedIndex() + 1);
                }
            }
            // The list is written back even when no swap happened, as at either end.
            try {
                dataService.updateRemarks(defRemarks);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }
    }

    // create new default Item
    @FXML
    private void newItemBtnPressed(MouseEvent mouseEvent) {
        // The new remark goes at the end, built from the bundle's default title and fixed values,
        // and is selected before being saved.
        defRemarks.add(new Remark(ResManager.getInstance().getResources().getString("sett_remarks_def_remark_text"),false,"#4b78a6",""));
        listView.getSelectionModel().select(defRemarks.size() - 1);
        try {
            dataService.updateRemarks(defRemarks);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        // update reloads from the service and selects again the last position chosen above.
        update();
    }


    // Receive data from the txf, chk and update selected Item with new data
    private void updateItem(MouseEvent mouseEvent) {
        if (selRemark != null) {
            // Nothing is written while the title is blank; verifyStringInput shows the error popup
            // instead.
            if (verifyStringInput()) {
                // All four fields are copied together, so any single trigger saves the whole pane.
                selRemark.setTitle(String.valueOf(txf_ttl.getText()));
                selRemark.setAddText(chk_add_text.isSelected());
                selRemark.setColor(colorPicker.getWebColorStr());
                selRemark.setTags(tags.getText());
                // refresh redraws the cells so the new title and color swatch appear.
                listView.refresh();
                try {
                    dataService.updateRemarks(defRemarks);
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
                saving.animationSave();
            }
        }
    }

    // remove selected Default Item
    @FXML
    private void removeItemBtnPressed(MouseEvent mouseEvent) {
        if (selRemark != null) {
            // The prompt is the bundle text, a space, the remark title and a question mark.
            String message =
                    ResManager.getInstance().getResources().getString("sett_remarks_remove_confirm") +
                            " " +
                            selRemark.getTitle() +
                            "?";
            confirmPopup = PopupsFactory.getInstance().getYesNoConfirmDialog(
                    message,
                    ResManager.getInstance().getResources().getString("sett_remarks_remove_btn_title"),
                    ResManager.getInstance().getResources().getString("sett_remarks_cancel_btn_title"),
                    removeRemarkCallback);

            confirmPopup.show(Main.getInstance().getMainStage(), confirmPopup
                    .getX(), confirmPopup.getY());

        }
    }

    // react on the result of the popup
    private final DialogCallback<Integer> removeRemarkCallback = new DialogCallback<Integer>() {
        @Override
        public void onInputFinish(Integer value) {
            // Hidden first, so a failing save does not leave the dialog open.
            confirmPopup.hide();
            if (value == ConfirmPopupController.CONFIRM_CALLBACK) {
                // Removes the remark that selRemark holds when the answer arrives, then saves the
                // shorter list and reloads it, selecting again by the old index.
                defRemarks.remove(selRemark);
                try {
                    dataService.updateRemarks(defRemarks);
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
                update();
            }
        }

        @Override public void onInputCancel() {
            confirmPopup.hide();
        }
    };

    // hide the remove confirmation popup if one was shown
    @Override public void onClose() {
        // Null until a removal has been requested.
        if (confirmPopup != null) {
            confirmPopup.hide();
        }
    }

    // verify that the title is neither empty nor only spaces
    private boolean verifyStringInput() {
        // matches needs the whole text to fit, so ^\s* is true only for text made entirely of
        // whitespace; "  " is rejected and " a" passes.
        if ((!txf_ttl.getText().isEmpty()) && (!txf_ttl.getText().matches("^\\s*"))) {
            return true;
        }
        showErrorPopup(ResManager.getInstance().getResources().getString("sett_remarks_error_empty"), txf_ttl);
        return false;
    }




// function to generate the popup control, that gives a message in red that the user input have to be verified

    private void showErrorPopup(String text, Node objectWhichProduceError) {
        // The popup takes the field's height and a width 5 less than the field, and sits with its
        // bottom edge on the field's top: a field at scene y 200 with height 30 puts it at y 170.
        double height = objectWhichProduceError.getBoundsInParent().getHeight();
        double width = objectWhichProduceError.getBoundsInParent().getWidth() - 5;
        Point2D pointOfNode = objectWhichProduceError.localToScene(0d, 0d);
        double x = pointOfNode.getX();
        double y = pointOfNode.getY() - height;

        // A new popup is made on each failed check.
        Popup errorPopup = PopupsFactory.getInstance().getErrorPopUpLabel(text, width, height);
        errorPopup.setWidth(width);
        errorPopup.setHeight(height);
        errorPopup.show(Main.getInstance().getMainStage(), x, y);
    }


}
