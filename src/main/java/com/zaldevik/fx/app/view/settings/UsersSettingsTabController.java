/*
 * Runs the user-settings tab: it lists non-deleted users in a table of name, role and cash-drawer
 * checkbox, and edits the selected user's name, PIN, cost and role in a side pane. Clicking the
 * name or role label re-sorts the shared users list in place. Enter, focus loss or a role pick
 * calls updateItem, which validates the input, saves any changed fields through DataService, then
 * calls update() to reload the list and restore the selection. New users get a generated name and
 * PIN. Removal passes a yes/no popup and then a PIN popup that must match an Admin. If the
 * logged-in user is not an Admin, initialize shows a message instead and sets up nothing else.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.bl.model.BlProperty;
import com.zaldevik.bl.model.simple.SimpleBlProperty;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.api.exceptions.UniqueUserGenerationException;
import com.zaldevik.fx.app.controls.CustomizedNumberField;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.BlToFxProperty;
import com.zaldevik.fx.app.utils.CommonFx;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.Closeable;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.popups.ConfirmPopupController;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.Popup;
import javafx.util.Callback;

import javax.annotation.Nullable;

import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersSettingsTabController implements Initializable, Closeable{

	private static final Logger log = LoggerFactory.getLogger(UsersSettingsTabController.class);

	@FXML
	private GridPane root_gp;
	
	@FXML
	private TableView<User> tableView;

	@FXML
	private TextField txf_ttl;
	@FXML
	private CustomizedNumberField txf_pin;
	@FXML
	private CustomizedNumberField txf_user_cost;
	@FXML
	private Label label_user_currency;
	@FXML
	private Label lbl_save;
	
	@FXML
	private ComboBox<String> cmb_role;
	
	/**
	 * Set on the role combo's first popup showing; after that the hide-and-show in the onShown
	 * handler no longer runs.
	 */
	private boolean wasShown;
	
	/**
	 * User currently shown in the edit pane, or null when nothing is selected.
	 */
	private User selectedUser;

	/**
	 * Internal data structure that acts as a holder for data passed to {@link #tableView}.
	 */
	private ObservableList<User> users;

	/**
	 * While true, the next role-combo change is absorbed and the flag is reset instead of running
	 * updateItem; updateEditPane clears it.
	 */
	private boolean preventDoubleCmbRoleUpdate = false;

	/**
	 * Sort direction, shared by both label handlers; sortedByName picks the comparator, and
	 * update() re-sorts with it after each reload.
	 */
	private boolean ascendingSort = true;
	private boolean sortedByName = true;

	/**
	 * Taken from Main when the controller is constructed; every load, save and delete in this tab
	 * goes through it.
	 */
	private DataService dataService = Main.getDataService();

	@FXML
	private Label lbl_nme;
	@FXML
	private Label lbl_rle;

	/**
	 * Toast built on lbl_save in setupSaveAnimation; animationSave restarts it after each
	 * successful save or delete.
	 */
	private Animation animation;

	/**
	 * Upper bound for user cost in verifyDoubleInput; the error text shows it rounded as 10000.
	 */
	private static final double MAX_USER_COST = 10000.0d;
	
	private final static String ADMIN_ROLE = "Admin";
	private final static String MANAGER_ROLE = "Manager";
	private final static String USER_ROLE = "User";

	/**
	 * Order of the role combo's entries; the role sort uses alphabetical order instead (Admin,
	 * Manager, User ascending).
	 */
	private final static List<String> roles = Arrays.asList(USER_ROLE, MANAGER_ROLE, ADMIN_ROLE);

	/**
	 * The edit controls are enabled only while a user is selected; updateEditPane switches between
	 * this and disableFields.
	 */
	private void enableFields(){
		txf_user_cost.setDisable(false);
		txf_pin.setDisable(false);
		txf_ttl.setDisable(false);
		cmb_role.setDisable(false);
	}

	private void disableFields(){
		txf_user_cost.setDisable(true);
		txf_pin.setDisable(true);
		txf_ttl.setDisable(true);
		cmb_role.setDisable(true);
	}
	
	/**
	 * Saves as soon as the role changes, through the same updateItem path as the text fields, so a
	 * role pick is validated like the other edits.
	 */
	private final ChangeListener<String> roleComboBoxListener = new ChangeListener<String>() {
		@Override
		public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
			if (!preventDoubleCmbRoleUpdate){
				updateItem(null);
			} else {
				preventDoubleCmbRoleUpdate = false;
			}
		}
	};
	
	private void initializeRoleComboBox() {
		cmb_role.setItems(FXCollections.observableArrayList(roles));
		// Only on the first showing is the popup hidden and shown again, once; wasShown keeps
		// later showings untouched.
		cmb_role.setOnShown(new EventHandler<Event>() {
			
			@Override
			public void handle(Event event) {
				if (!wasShown){
					wasShown = true;
					cmb_role.hide();
					cmb_role.show();
				}
			}
		});
		// setRoleValueWithoutUpdate detaches this same listener instance, so the field must hold
		// it rather than a fresh one.
		cmb_role.valueProperty().addListener(roleComboBoxListener);
		cmb_role.hide();
		
		txf_pin.setSettingsFacade(SettingsStorage.getInstance());
		txf_user_cost.setSettingsFacade(SettingsStorage.getInstance());
	}

	/**
	 * Reusable method that allows to build TableColumn of required type
	 *
	 * @param widthInx - width of the TableColumn expressed as coefficient
	 * @param cellValueFactory - the cell value factory
	 * @return resulting TableColumn
	 */
	private TableColumn<User, String> createTableColumn(double widthInx,
														Callback<TableColumn.CellDataFeatures<User, String>, ObservableValue<String>> cellValueFactory){
		TableColumn<User, String> column = new TableColumn<>();
		// The width follows the table as a fraction of it; with fractions 0.6, 0.2, 0.2 a table
		// 800 wide gives columns of 480, 160 and 160.
		column.prefWidthProperty().bind(tableView.widthProperty().multiply(widthInx));
		column.setCellFactory(new Callback<TableColumn<User,String>, TableCell<User,String>>() {
			@Override
			public TableCell<User,String> call(TableColumn<User,String> userStringTableColumn) {
				TextFieldTableCell<User,String> cell = new TextFieldTableCell<>();
				List<String> styleClass = cell.getStyleClass();
				styleClass.add("table-cell-left");
				styleClass.add("font_roboto_cond");
				styleClass.add("txt_size_24");
				styleClass.add("label_padding_3");
				return cell;
			}
		});
		column.setCellValueFactory(cellValueFactory);
		column.setEditable(false);
		return column;
	}

	/**
	 * Reusable method that allows to build TableColumn of required type
	 * with associated CheckBox.
	 *
	 * @param widthInx - width of the TableColumn expressed as coefficient
	 * @return resulting TableColumn
	 */
	private TableColumn<User, Boolean> createCashDrawerColumn(double widthInx){
		TableColumn<User, Boolean> column = new TableColumn<>();
		column.prefWidthProperty().bind(tableView.widthProperty().multiply(widthInx));
		column.setCellFactory(new Callback<TableColumn<User,Boolean>, TableCell<User,Boolean>>() {
			@Override
			public TableCell<User,Boolean> call(TableColumn<User,Boolean> userBooleanTableColumn) {
				final UsersSettingsTabController.BooleanCell cell = new UsersSettingsTabController.BooleanCell();
				List<String> styleClass = cell.getStyleClass();
				styleClass.add("table-cell-right");
				styleClass.add("font_roboto_cond");
				styleClass.add("txt_size_24");
				styleClass.add("label_padding_3");
				return cell;
			}
		});
		column.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<User, Boolean>, ObservableValue<Boolean>>() {
			@Override
			public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<User, Boolean> userBooleanCellDataFeatures) {
				// Wraps the user's BlProperty so the cell observes it; initialize and update
				// attach save listeners to that same property.
				return new BlToFxProperty<Boolean>(userBooleanCellDataFeatures.getValue().canOpenCashDrawerProperty());
			}
		});
		// Column and table must both be editable for BooleanCell.startEdit to enable its checkbox.
		column.setEditable(true);
		return column;
	}

	@SuppressWarnings("unchecked")
	private void initializeTableView(){
		// The name column takes 0.6 of the width and role and cash drawer 0.2 each, so the three
		// fill the table exactly.
		tableView.getColumns().setAll(
			createTableColumn(0.6d, new Callback<TableColumn.CellDataFeatures<User, String>, ObservableValue<String>>() {
				@Override
				public ObservableValue<String> call(TableColumn.CellDataFeatures<User,String> userStringCellDataFeatures) {
					return new BlToFxProperty<>(userStringCellDataFeatures.getValue().nameProperty());
				}
			}),
			createTableColumn(0.2d, new Callback<TableColumn.CellDataFeatures<User, String>, ObservableValue<String>>() {
				@Override
				public ObservableValue<String> call(TableColumn.CellDataFeatures<User,String> userStringCellDataFeatures) {
					return new BlToFxProperty<>(userStringCellDataFeatures.getValue().roleProperty());
				}
			}),
			createCashDrawerColumn(0.2d)
		);
		tableView.setEditable(true);
		// Selection is read on every click, including clicks on empty rows, where it can yield
		// null and clear the edit pane.
		tableView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				selectedUser = tableView.getSelectionModel().getSelectedItem();
				updateEditPane();
			}
		});
		// The header is looked up by style class after each width change; it exists only once the
		// skin is built, and once collapsed it is invisible, so later calls skip it.
		tableView.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
				Pane header = (Pane)tableView.lookup("TableHeaderRow");
				if (header!=null && header.isVisible()){
					header.setMaxHeight(0d);
					header.setMinHeight(0d);
					header.setPrefHeight(0d);
					header.setVisible(false);
					header.setManaged(false);
				}
			}
		});
	}

	private void initializeTextFields(){
		// Fires on both gain and loss of focus; only the loss (newValue false) commits the edit.
		final ChangeListener<Boolean> updateOnFocusLost = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
				if (!newValue){
					updateItem(null);
				}
			}
		};
		final EventHandler<KeyEvent> updateOnEnterPressed = new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ENTER){
					updateItem(null);
				}
			}
		};
		txf_ttl.focusedProperty().addListener(updateOnFocusLost);
		txf_ttl.setOnKeyReleased(updateOnEnterPressed);

		txf_pin.focusedProperty().addListener(updateOnFocusLost);
		txf_pin.setOnKeyReleased(updateOnEnterPressed);

		txf_user_cost.focusedProperty().addListener(updateOnFocusLost);
		txf_user_cost.setOnKeyReleased(updateOnEnterPressed);
		CommonFx.installPriceTextFormatter(txf_user_cost);
	}

	/**
	 * Case-insensitive name order; the shared ascendingSort flag reverses it, so the same instance
	 * serves both directions.
	 */
	private final java.util.Comparator<User> nameComparator = new java.util.Comparator<User>() {
		@Override
		public int compare(User o1, User o2) {
			String o1Name = o1.getName();
			String o2Name = o2.getName();
			return ascendingSort ? o1Name.compareToIgnoreCase(o2Name) : o2Name.compareToIgnoreCase(o1Name);
		}
	};

	/**
	 * Orders by role, case-insensitively, and breaks ties by name, always ascending, whatever the
	 * sort direction.
	 */
	private final java.util.Comparator<User> roleComparator = new java.util.Comparator<User>() {
		@Override
		public int compare(User o1, User o2) {
			String o1Name = o1.getName();
			String o1Role = o1.getRole();
			String o2Name = o2.getName();
			String o2Role = o2.getRole();
			// Equal roles fall through to the name, e.g. two Managers "bob" and "Alice" come out
			// Alice, bob in either direction.
			if (o1Role.equalsIgnoreCase(o2Role)){
				return o1Name.compareToIgnoreCase(o2Name);
			}
			return ascendingSort ? o1Role.compareToIgnoreCase(o2Role) : o2Role.compareToIgnoreCase(o1Role);
		}
	};

	/**
	 * Sorts the list the table shows in place, so the table reorders without setItems being called
	 * again.
	 */
	private void sortTable(boolean sortByName){
		Collections.sort(users, sortByName ? nameComparator : roleComparator);
	}

	private void initializeLabels(){
		lbl_nme.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// A second click on the active label flips the direction; switching from the role
				// sort starts the name sort ascending.
				if (sortedByName) {
					ascendingSort = !ascendingSort;
				} else {
					sortedByName = true;
					ascendingSort = true;
				}
				sortTable(true);
			}
		});
		lbl_rle.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				if (!sortedByName) {
					ascendingSort = !ascendingSort;
				} else {
					sortedByName = false;
					ascendingSort = true;
				}
				sortTable(false);
			}
		});
	}
	
	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		long t0 = System.currentTimeMillis();
		// The fields start disabled, so they stay unusable in the early-return path for non-Admin
		// users.
		disableFields();

		final User currentUser = SettingsStorage.getInstance().getCurrentlyLoggedUser();
		// With no one logged in the tab stays fully editable; only a logged-in non-Admin gets the
		// message, and users stays null.
		boolean isRegularUserLoggedIn = currentUser != null && !ADMIN_ROLE.equals(currentUser.getRole());
		if (isRegularUserLoggedIn) {
			forbidTabEdit();
			return;
		}

		initializeRoleComboBox();
		initializeTableView();
		initializeTextFields();
		initializeLabels();
		setupSaveAnimation();

		// Get all not deleted records
		try {
			// Only records the service reports as live are loaded; deleted users never appear in
			// the table.
			users = FXCollections.observableArrayList(dataService.getLiveUsers());
		} catch (ServiceException e) {
			throw new TemporaryRethrow(e);
		}
		// Sorted before being handed to the table, so the first row selected below follows the
		// current sort.
		sortTable(sortedByName);
		tableView.setItems(users);

		// Each checkbox toggle saves that user's card at once and plays the toast; no other edit
		// step is involved.
		for (final User user : users){
			user.canOpenCashDrawerProperty().addListener(new BlProperty.ChangeListener<Boolean>() {
				@Override
				public void valueChanged(Boolean value) {
					try {
						dataService.saveUserCard(user);
					} catch (ServiceException e) {
						throw new TemporaryRethrow(e);
					}
					animationSave();
				}
			});
		}

		// Preselects the first row so the edit pane opens filled; with an empty list selectedUser
		// stays null and the pane is cleared and disabled.
		if (tableView.getItems().size() > 0) {
			tableView.getSelectionModel().select(0);
			selectedUser = tableView.getSelectionModel().getSelectedItem();
		}
		updateEditPane();
		log.debug("UsersSettingsTabController init took " + (System.currentTimeMillis() - t0) + "ms");
	}

	private void setupSaveAnimation(){
		animation = Utils.createToast(lbl_save);
	}

	private void animationSave(){
		animation.playFromStart();
	}

	
	/**
	 * Reloads users after any change and keeps the table bound to the same list; every save, add
	 * and delete path ends here.
	 */
	public void update(){
		// Get all not deleted records
		try {
			// setAll replaces the contents of the existing list, so the table keeps the same items
			// list and the sort applies to it.
			users.setAll(FXCollections.observableArrayList(dataService.getLiveUsers()));
		} catch (ServiceException e) {
			throw new TemporaryRethrow(e);
		}
		
		// Passes a copy, so that receiver works on its own list rather than on this table's
		// backing list.
		PopupsFactory.getInstance().updateUsersInFilterusersPopupDialog(new ArrayList<User>(users));
		
		sortTable(sortedByName);

		// The reloaded users get the same save-on-toggle listener as in initialize.
		for (final User user : users){
			user.canOpenCashDrawerProperty().addListener(new BlProperty.ChangeListener<Boolean>() {
				@Override
				public void valueChanged(Boolean value) {
					try {
						dataService.saveUserCard(user);
					} catch (ServiceException e) {
						throw new TemporaryRethrow(e);
					}
					animationSave();
				}
			});
		}
		
		if (selectedUser==null){
			tableView.getSelectionModel().clearSelection();
		} else {
			// The prior selection is found again by case-insensitive name, not by identity; if
			// that name is gone the pane is cleared.
			final int index = getUserIndex(selectedUser, users);
			if (index > -1){
				tableView.getSelectionModel().select(index);
				selectedUser = tableView.getSelectionModel().getSelectedItem();
			} else {
				tableView.getSelectionModel().clearSelection();
				selectedUser = null;
			}
		}

		updateEditPane();
	}
	
	/**
	 * Returns the first position whose name equals the user's, ignoring case, or -1 when none
	 * does; both arguments must be non-null.
	 */
	private int getUserIndex(final User user, List<User> usersPassed){
		Objects.requireNonNull(user);
		Objects.requireNonNull(usersPassed);
		return Iterables.indexOf(usersPassed, new Predicate<User>() {
			@Override
			public boolean apply(@Nullable User input) {
				return user.getName().equalsIgnoreCase(input.getName());
			}
		});
	}

	/**
	 * Sets the role without firing updateItem, which would otherwise save while the pane is only
	 * being filled.
	 */
	private void setRoleValueWithoutUpdate(String value){
		cmb_role.valueProperty().removeListener(roleComboBoxListener);
		cmb_role.setValue(value);
		cmb_role.valueProperty().addListener(roleComboBoxListener);
	}
	
	private void updateEditPane(){
		if(selectedUser == null){
			txf_ttl.setText(null);
			txf_pin.setText(null);
			txf_user_cost.setText(null);
			label_user_currency.setText(null);

			// Cleared before the reset to USER_ROLE. The listener is detached during that set, so
			// no change event needs absorbing and the user's next role pick is saved.
			preventDoubleCmbRoleUpdate = false;
			setRoleValueWithoutUpdate(USER_ROLE);
			disableFields();
		}else{
			txf_ttl.setText(selectedUser.getName());
			// Left-pads to four digits: PIN 42 gives "000042", whose last four characters are
			// "0042".
			final String userPin = "0000".concat(String.valueOf(selectedUser.getPin()));
			final int userPinLength = userPin.length();
			txf_pin.setText(userPin.substring(userPinLength - 4, userPinLength));
			txf_user_cost.setText(String.valueOf(selectedUser.getUserCost()));
			label_user_currency.setText(FormatterUtils.getCurrencySymbol(SettingsStorage.getInstance()));

			setRoleValueWithoutUpdate(selectedUser.getRole());
			enableFields();
		}
	}

	/**
	 * Builds an unsaved user: the first user in the tab is an Admin with PIN 0 and cash-drawer
	 * access; later ones are plain Users with a random PIN and no cash-drawer access.
	 */
	private User getGeneratedUser(boolean isFirstUser){
		long numericId = DateTimeUtils.currentTimeMillis();
		BlProperty<String> role = new SimpleBlProperty<>(isFirstUser ? ADMIN_ROLE : USER_ROLE);
		// Math.random() lies in [0,1), so the cast gives 0..899 and the suffix 100..999, always
		// three digits.
		int nameSuffix = 100 + (int)(Math.random()*900d);
		BlProperty<String> name = new SimpleBlProperty<>(R.string("sett_users_default_user_name") + nameSuffix);
		// Non-first PINs lie in 0..9998; updateEditPane shows them padded, e.g. 7 as "0007".
		int pin = isFirstUser ? 0 : (int)(Math.random()*9999d);
		BlProperty<Boolean> canOpenCashDrawer = new SimpleBlProperty<>(role.get().equals(ADMIN_ROLE));
		return new User(numericId, role, name, 0L, 0L, 0, 0L, pin, canOpenCashDrawer);
	}

	/**
	 * Returns generated user double unique.
	 * When cannot generate unique user - throws exception
	 *
	 * @return New User instance
	 * @throws UniqueUserGenerationException
	 */
	private User getUniqueUser() throws UniqueUserGenerationException{
		// Each attempt draws a new random name and PIN, checked without popups; ten clashes in a
		// row raise UniqueUserGenerationException.
		final int MAX_ATTEMPTS = 10;
		User user = null;
		for (int i=0;i<MAX_ATTEMPTS;i++){
			// users.isEmpty() decides the first-user case, so only a tab with no live users
			// produces an Admin.
			user = getGeneratedUser(users.isEmpty());
			if (verifyUnique(user, user.getName(), user.getPin(), false)){
				break;
			} else {
				user = null;
			}
		}

		if (user==null){
			throw new UniqueUserGenerationException();
		}

		return user;
	}
	
	@FXML
	private void newItemBtnPressed(MouseEvent mouseEvent) throws UniqueUserGenerationException{
		try{
			User user = getUniqueUser();
			Objects.requireNonNull(user);

			try {
				dataService.saveUserCard(user);
			} catch (ServiceException e) {
				throw new TemporaryRethrow(e);
			}
			animationSave();
			selectedUser = user;
			// Added locally before update() reloads from the service, which then finds the new
			// user by name and reselects it.
			users.add(selectedUser);
			tableView.getSelectionModel().select(selectedUser);
			update();
			
		} catch (NullPointerException d) {
			
		}
	}

	/**
	 *  in form we check following cases :
	 *		1) pin is not empty ;
	 *		2) pin is  exactly 4 digits ;
	 *      3) pin has only digits - letters are not allowed ;
	 *      4) name cannot be empty ;
	 */
	private boolean verifyInput(){
		// Checks run in order and stop at the first failure: PIN present, PIN length, PIN numeric,
		// then name; the name is checked only once the PIN passes.
		if (!txf_pin.getText().isEmpty()){
			if(txf_pin.getText().length() != SettingsStorage.PIN_LENGTH){
				showErrorPopup(R.string("sett_users_msg_error_pin"), txf_pin);
				return false;
			}
			try{
				Long.parseLong(txf_pin.getText());
			} catch (NumberFormatException l){
				showErrorPopup(R.string("sett_users_msg_error_pin"), txf_pin);
				return false;
			}
			
			// matches needs the whole string to match, so this rejects names made only of
			// whitespace, e.g. "   ".
			if (txf_ttl.getText().isEmpty() || txf_ttl.getText().matches("^\\s*")){
				showErrorPopup(R.string("keyboard_error_empty"), txf_ttl);
				return false;
			}
			
		} else {
			showErrorPopup(R.string("keyboard_error_empty"), txf_pin);
			return false;
		}
		return true;
	}

	/**
	 * Verify if user can has cost correct value. If no - printing errors to screen
	 * @return true if the cost is a number not above the maximum, false otherwise
	 */
	private boolean verifyDoubleInput(){
		try{
			// A non-number such as "abc" or a value above 10000 shows a popup and resets the field
			// to "0" before returning false.
			double num = Double.parseDouble(txf_user_cost.getText());
			if (num > MAX_USER_COST){
				showErrorPopup(R.string("sett_users_headers_cost_error") + " " + Math.round(MAX_USER_COST), txf_user_cost);
				txf_user_cost.setText("0");
				return false;
			}
		} catch (NumberFormatException d) {
			showErrorPopup(R.string("sett_users_msg_error_price"), txf_user_cost);
			txf_user_cost.setText("0");
			return false;
		}
		return true;
	}
	
	/** This function works with home coded errors on GUI
	 *	in form we check following cases :
	 *		1) username isn't unique ;
	 *		2) pin isn't unique.
	 *
	 * @param shouldShowGUIErrors if true = show error popup
	 * @return true if unique, false otherwise
	 */
	private boolean verifyUnique(
			User userPassed,
			String name, int pin,
			boolean shouldShowGUIErrors){
		
		Objects.requireNonNull(userPassed);
		
		// Works on a copy without the edited user, so a user never clashes with its own current
		// name or PIN.
		final ArrayList<User> usersCheck = new ArrayList<>();
		usersCheck.addAll(users);
		if (usersCheck.contains(userPassed)){
			usersCheck.remove(userPassed);
		}
		
		
		for (User user : usersCheck){
			// Users flagged deleted are ignored, so their names and PINs can be reused.
			if (user.isDeleted()){
				continue;
			}
			// The name is checked before the PIN; the first clash returns false, and with popups
			// on it also restores that field to the user's saved value.
			if(user.getName().equalsIgnoreCase(name)){
				if (shouldShowGUIErrors){
					showErrorPopup(R.string("sett_users_msg_error_nme_u"), txf_ttl);
					txf_ttl.setText(userPassed.getName());
				}

				return false;
			}
			if(user.getPin() == pin){
				if (shouldShowGUIErrors){
					showErrorPopup(R.string("sett_users_msg_error_pin_u"), txf_pin);
					txf_pin.setText(String.valueOf(userPassed.getPin()));
				}
				return false;
			}
		}
		return true;
	}
	
	@FXML
	private void updateItem(MouseEvent mouseEvent) {
		if (selectedUser == null) {
			return;
		}
		// The && chain runs left to right, so Integer.parseInt only runs after verifyInput has
		// accepted the PIN as four digits.
		if (verifyInput() && verifyDoubleInput() && verifyUnique(selectedUser, txf_ttl.getText(), Integer.parseInt(txf_pin.getText()), true)) {
			// The last Admin user must keep the Admin role.
			if (selectedUser.getRole().equals(ADMIN_ROLE) && countAdmins() == 1 && !cmb_role.getValue().equals(ADMIN_ROLE)) {
				showErrorPopup(R.string("sett_users_one_admin_required"), cmb_role);
				return;
			}
			// Each field is compared with the stored value, and the card is written once only if
			// at least one differs, so a plain focus change saves nothing.
			boolean doSave = false;
			if (!selectedUser.getName().equals(txf_ttl.getText())) {
				selectedUser.setName(txf_ttl.getText());
				doSave = true;
			}
			if (selectedUser.getPin() != Integer.parseInt(txf_pin.getText())) {
				selectedUser.setPin(Integer.parseInt(txf_pin.getText()));
				doSave = true;
			}
			if (!selectedUser.getRole().equals(cmb_role.getValue())) {
				selectedUser.setRole(cmb_role.getValue());
				doSave = true;
			}
			// Any cost text that reaches here has already been parsed by verifyDoubleInput.
			if (selectedUser.getUserCost() != Double.valueOf(txf_user_cost.getText())) {
				selectedUser.setUserCost(Double.valueOf(txf_user_cost.getText()));
				doSave = true;
			}

			if (doSave) {
				try {
					dataService.updateUserCard(selectedUser);
				} catch (ServiceException e) {
					throw new TemporaryRethrow(e);
				}
				animationSave();
			}
			// Runs even with nothing saved, so the pane is refilled from the reloaded data.
			update();
		}
	}

	/**
	 * Shows message describing that current settings tab is not
	 * available for this user.
	 */
	private void forbidTabEdit() {
		// Replaces the whole grid with one red message, so none of the table or edit controls
		// remain in this tab.
		final Label label = new Label(R.string("sett_users_not_permitted_msg"));
		label.getStyleClass().add("lbl_txred");
		label.getStyleClass().add("txt_very_big");
		// Column 1, row 0 of root_gp, which is centred just below.
		GridPane.setConstraints(label, 1, 0);
		root_gp.setAlignment(Pos.CENTER);
		root_gp.getChildren().clear();
		root_gp.getChildren().add(label);
	}

	private void removeUser() {
		// Deletes the table's selected item, which showConfirmRemovePopup required to be non-null
		// before this flow could start.
		User user = tableView.getSelectionModel().getSelectedItem();
		try {
			dataService.deleteUser(user);
		} catch (ServiceException e) {
			throw new TemporaryRethrow(e);
		}
		animationSave();
		selectedUser = null;
		// Selection and selectedUser are cleared first, so update() leaves the pane empty instead
		// of looking for the deleted name.
		tableView.getSelectionModel().select(null);
		update();
	}
	
	private final DialogCallback<String> passwordToRemoveUserCallback = new DialogCallback<String>(){
		
		@Override
		public void onInputFinish(String value) {
			User currentUser;
			
			// Input of any other length only changes the popup's message; the numpad stays open
			// for another try.
			if (value != null && value.length() == SettingsStorage.PIN_LENGTH){
				try {
					currentUser = dataService.getUserByPIN(value);
				} catch (ServiceException e) {
					throw new TemporaryRethrow(e);
				}
				
				// Deletion needs the entered PIN to match an existing user whose role is Admin;
				// any other result only updates the popup text.
				if (currentUser != null && currentUser.getPin() == Integer.parseInt(value)){
					if (currentUser.getRole().equals(ADMIN_ROLE)){
						Utils.hidePopupIfNotNull(numpadPopupToRemoveUser);
						removeUser();
					} else {
						PopupsFactory.getInstance().updatePasswordPopup(R.string("nmpd_error_wrongRole"), null, null, null, null, null, null, null);
					}
				} else {
					PopupsFactory.getInstance().updatePasswordPopup(R.string("nmpd_error_wrongPassword"), null, null, null, null, null, null, null);
				}
			} else {
				PopupsFactory.getInstance().updatePasswordPopup(R.string("sett_users_auth_err_message"), null, null, null, null, null, null, null);
			}
		}
		
		@Override
		public void onInputCancel() {
			Utils.hidePopupIfNotNull(numpadPopupToRemoveUser);
		}
	};
	private Popup confirmRemovePopup;
	private Popup numpadPopupToRemoveUser;
	

	/**
	 * Built anew on each removal request; the field keeps the latest one so the callback and
	 * onClose can hide it.
	 */
	private void showNumpadPopupToRemoveUser(){
		numpadPopupToRemoveUser = PopupsFactory.getInstance().getPasswordPopup(passwordToRemoveUserCallback);
		numpadPopupToRemoveUser.show(Main.getInstance().getMainStage(), numpadPopupToRemoveUser.getX(), numpadPopupToRemoveUser.getY());
	}
	
	
	public final DialogCallback<Integer> removeUserCallback = new DialogCallback<Integer>(){
		
		@Override
		public void onInputFinish(Integer value) {
			Utils.hidePopupIfNotNull(confirmRemovePopup);
			// Only the confirm result opens the PIN step; other values just close the
			// confirmation.
			if (value.intValue() == ConfirmPopupController.CONFIRM_CALLBACK){
				showNumpadPopupToRemoveUser();
			}
		}

		@Override
		public void onInputCancel() {
			Utils.hidePopupIfNotNull(confirmRemovePopup);
		}
	};

	/**
	 * Counts Admins in the loaded list, which holds live users only.
	 */
	private long countAdmins() {
		return Iterables.size(Iterables.filter(users, new Predicate<User>() {
			@Override
			public boolean apply(@Nullable User input) {
				return ADMIN_ROLE.equals(input.getRole());
			}
		}));
	}
	
	@FXML
	private void showConfirmRemovePopup(){
		// Needs a selected user still in the list and a table selection, because removeUser acts
		// on the table selection.
		if (selectedUser != null && users.contains(selectedUser) && tableView.getSelectionModel().getSelectedItem()!= null){

			// The sole Admin cannot be removed while other users exist; when it is the only user
			// left, removal is allowed.
			if (selectedUser.getRole().equals(ADMIN_ROLE) && countAdmins() == 1 && users.size() > 1) {
				showErrorPopup(R.string("sett_users_delete_users_err"),null);
				return;
			}

			String message = R.string("sett_users_remove_message", tableView.getSelectionModel().getSelectedItem().getName());
			List<UserTimeSheet> sheets = null;
			try {
				sheets = dataService.getUserTimeSheets(selectedUser.getNumericId());
			} catch (ServiceException e) {
				throw new TemporaryRethrow(e);
			}
			// Only the last timesheet is checked; if it is clocked in, a warning goes before the
			// confirmation text.
			if(!sheets.isEmpty()){
				UserTimeSheet lastTimeSheet = Iterables.getLast(sheets);
				if(lastTimeSheet != null && lastTimeSheet.getIsClockedIn()){
					message = R.string("sett_users_are_online") + "\n\n" +message;
				}
			}
			
			confirmRemovePopup = PopupsFactory.getInstance().getYesNoConfirmDialog(message, R.string("sett_remarks_remove_conf_btn_title"), R.string("sett_remarks_cancel_conf_btn_title"), removeUserCallback);
			confirmRemovePopup.show(Main.getInstance().getMainStage(), confirmRemovePopup.getX(), confirmRemovePopup.getY());
		}
	}
	
	private void showErrorPopup(String text, Node objectWhichProduceError){
		// With no anchor node the popup is centred in the tab: a width of 1200 gives half, 600,
		// capped to 500, at x = (1200 - 500) / 2 = 350.
		double height = 50d;
		double width = root_gp.getWidth()*0.5d;
		if (width > 500d)
			width = 500d;
		
		double x = (root_gp.getWidth() - width)/2d;
		double y = (root_gp.getHeight() - height)/2d;
		
		// With an anchor node the popup takes its size, 5 narrower, and sits immediately left of
		// it in scene coordinates.
		if (objectWhichProduceError != null){
			height = objectWhichProduceError.getBoundsInParent().getHeight();
			width = objectWhichProduceError.getBoundsInParent().getWidth() - 5d;
			Point2D pointOfNode = objectWhichProduceError.localToScene(0d, 0d);
			x = pointOfNode.getX() - width;
			y = pointOfNode.getY();
		}
		
		Popup errorPopup = PopupsFactory.getInstance().getErrorPopUpLabel(text, width, height);
		errorPopup.setWidth(width);
		errorPopup.setHeight(height);
		errorPopup.show(Main.getInstance().getMainStage(), x, y);
	}


	@Override
	public void onClose() {
		// Hides whichever removal popups are open so none outlive the tab.
		Utils.hidePopupIfNotNull(confirmRemovePopup);
		Utils.hidePopupIfNotNull(numpadPopupToRemoveUser);
	}

	/**
	 * Table cell showing a CheckBox.
	 */
	private static class BooleanCell extends TableCell<User, Boolean> {
		/**
		 * One checkbox per cell, kept across item updates and reattached as the graphic by
		 * updateItem.
		 */
		private CheckBox checkBox;

		public BooleanCell() {
			checkBox = new CheckBox();
			// Disabled outside editing, so the checkbox only shows the value until an edit starts.
			checkBox.setDisable(true);
			checkBox.selectedProperty().addListener(
					new ChangeListener<Boolean>() {
						@Override
						public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
							// Clicks are committed only during an edit; setSelected calls from
							// updateItem happen outside editing and commit nothing.
							if (isEditing()) {
								commitEdit(newValue == null ? false : newValue);
							}
						}
					});
		}

		public void startEdit() {
			super.startEdit();
			if (isEmpty()) {
				return;
			}
			// Admin cannot deny Admin to open Cash drawer.
			User user = getTableRow().getItem();
			// Admin rows keep the checkbox disabled even though the edit has started.
			if (user != null && ADMIN_ROLE.equals(user.getRole())) {
				return;
			}
			checkBox.setDisable(false);
			checkBox.requestFocus();
		}

		public void cancelEdit() {
			super.cancelEdit();
			// Cancel and commit both lock the checkbox again, so only one edit at a time can
			// change it.
			checkBox.setDisable(true);
		}

		public void commitEdit(Boolean value) {
			super.commitEdit(value);
			checkBox.setDisable(true);
		}

		/**
		 * Filled cells show only the checkbox with the current value; empty cells drop text and
		 * graphic so reused cells show nothing.
		 */
		public void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);
			if (!isEmpty()) {
				setGraphic(checkBox);
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				setEditable(true);
				checkBox.setSelected(item);
			} else {
				setText(null);
				setGraphic(null);
			}
		}
	}
}
