/*
 * Popup listing the live users from the data service, sorted by name, each with a checkbox for
 * building a user filter. The users list first serves as the source while the rows are built, and
 * is then emptied to hold the last confirmed selection. OK fills that list from the checked rows
 * and hands it to the callback. Cancel and resetUsers restore the checkbox states from it by
 * numeric id. Check states live in plain UserHolder fields, so every change re-sets the list items
 * to make the cells redraw.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

public class FilterusersPopupController implements Initializable {

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // dataService comes from a field initializer, which runs before FXMLLoader calls
        // initialize. TemporaryRethrow must be unchecked, since initialize declares no checked
        // exceptions.
        this.userHolders = FXCollections.observableArrayList();
        try {
            this.users = new ArrayList<>(dataService.getLiveUsers());
        } catch (ServiceException cause) {
            throw new TemporaryRethrow(cause);
        }
        setupUsers();
        listView.getSelectionModel().select(0);
        listView.setCellFactory(new Callback<ListView<UserHolder>, ListCell<UserHolder>>() {

            @Override
            public ListCell<UserHolder> call(ListView<UserHolder> list) {
                return new UserListCell();
            }
        });
        // A click toggles the selected row. Setting the items to null and back forces the cells to
        // rebuild, because isSelected is a plain field the ListView cannot observe.
        listView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                FilterusersPopupController.UserHolder selectedItem = listView.getSelectionModel().getSelectedItem();
                if (selectedItem != null) {
                    selectedItem.isSelected = !selectedItem.isSelected;
                    listView.setItems(null);
                    listView.setItems(userHolders);
                }
            }
        });
    }

    /**
     * Sorts users in place by name, ignoring case, and wraps each in an unchecked holder whose
     * numberInList is its sorted index. It then empties users so the list can hold the confirmed
     * selection.
     */
    private void setupUsers() {

        userHolders.clear();

        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User left, User right) {
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });

        // prepare the list
        for (User user : users) {
            // indexOf returns the loop position unless an earlier element is equal to this user.
            userHolders.add(new UserHolder(user, false, users.indexOf(user)));
        }
        users.clear();

        // show the list
        listView.setItems(userHolders);
    }

    private DialogCallback callback;

    @FXML
    private ListView<UserHolder> listView;
    private List<User> users;
    private ObservableList<UserHolder> userHolders;
    @FXML
    private GridPane rootGP;
    @FXML
    private CheckBox chk_all;
    /**
     * Applies the state of the 'all' checkbox to every row, then forces a redraw.
     */
    @FXML
    private void checkallBtnPressed() {
        for (FilterusersPopupController.UserHolder userHolder : userHolders) {
            userHolder.isSelected = chk_all.isSelected();
        }
        listView.setItems(null);
        listView.setItems(userHolders);
    }

    /**
     * State of the 'all' checkbox at the last OK; resetPopup puts it back, so unconfirmed changes
     * to it are dropped.
     */
    private boolean chkInitialState = false;
    private DataService dataService = Main.getDataService();

    @FXML
    private void okBtnPressed() {
        // Rebuilds users from the checked rows and passes that same list object to the callback.
        users.clear();
        for (FilterusersPopupController.UserHolder userHolder : userHolders) {
            if (userHolder.isSelected) {
                users.add(userHolder.user);
            }
        }
        chkInitialState = chk_all.isSelected();
        callback.onInputFinish(users);
    }

    private void restoreSelection() {
        for (FilterusersPopupController.UserHolder userHolder : userHolders) {
            // A row is checked only if a user with the same numeric id is in the last confirmed
            // selection.
            userHolder.isSelected = User.findUserById(users, userHolder.user.getNumericId()) != null;
        }
    }

    @FXML
    private void cancelBtnPressed() {
        // Cancel discards unconfirmed check changes before notifying the callback.
        restoreSelection();
        callback.onInputCancel();
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    /**
     * On each update, shows the user's name with a new checkbox that reflects the holder's flag.
     */
    public static class UserListCell extends ListCell<UserHolder> {
        protected UserHolder userHolder;
        protected String name;
        protected boolean isSelected;

        @Override
        protected void updateItem(UserHolder item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null) {
                setText(item.user.getName());
                CheckBox chkBox = new CheckBox();
                chkBox.setSelected(item.isSelected);
                chkBox.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        // Selects this row by numberInList, which equals the row index because
                        // holders are added in sorted order. It then reuses the list's click
                        // handler to toggle; that handler ignores its event argument, so null is
                        // passed.
                        getListView().getSelectionModel().select(getItem().numberInList);
                        getListView().getOnMouseClicked().handle(null);
                    }
                });
                setGraphic(chkBox);
                setGraphicTextGap(40.0);
                chkBox.setStyle("-fx-padding: 0 0 0 .75em;");
            } else {
                // reused empty cells must not keep a previous user
                setText(null);
                setGraphic(null);
            }
        }

    }

    public static class UserHolder {
        public final User user;
        public boolean isSelected;
        public final int numberInList;

        public UserHolder(User user, boolean isSelected, int numberInList) {
            this.user = user; this.isSelected = isSelected; this.numberInList = numberInList;
        }
    }

    public void resetPopup() {
        listView.setItems(null);
        listView.setItems(userHolders);
        chk_all.setSelected(chkInitialState);
    }

    /**
     * Swaps in a new source list, rebuilds the rows, then reapplies the previous confirmed
     * selection by id; the passed list itself is sorted and then emptied by setupUsers.
     */
    public void resetUsers(List<User> user) {
        List<User> lastSelection = new ArrayList<>(users);
        users = user;
        setupUsers();
        users = lastSelection;
        restoreSelection();
    }
}
