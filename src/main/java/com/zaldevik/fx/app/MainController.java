/*
 * Drives the main window: a tab pane whose tabs are addressed by fixed indexes 0 to 5 (tables,
 * products, tickets, reports, hours, settings), plus a top bar with logout, a disconnect icon and
 * a clocked-in user count. One index listener handles every tab switch. It blocks leaving a tab
 * with unsaved changes, restyles the tab icons and, when any admin user exists, asks for a PIN
 * before the reports or settings tab opens, putting the selection back until the PIN is accepted.
 * Accepted switches go through onTabChanged, which updates the new tab, closes the old one and
 * notifies TabSecurityHandler. The fields lastVisitedTab, destinationTab and isUserEnterPassword
 * carry state between that listener and pinCallback, while the public display, update and
 * disconnect-icon methods let other code steer the window.
 */
package com.zaldevik.fx.app;

import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.api.VersionChecker;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.Closeable;
import com.zaldevik.fx.app.view.ForceUpdatable;
import com.zaldevik.fx.app.view.ProductsTabView;
import com.zaldevik.fx.app.view.ReportsTabView;
import com.zaldevik.fx.app.view.TablesTabView;
import com.zaldevik.fx.app.view.TicketsTabView;
import com.zaldevik.fx.app.view.Updatable;
import com.zaldevik.fx.app.view.customviews.TopBarView;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.popups.ConfirmPopupController;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.zaldevik.fx.app.view.settings.AllmenuSettingsTabView;
import com.zaldevik.fx.app.view.settings.Preservable;
import com.zaldevik.fx.app.view.settings.SettingsTabView;

import java.awt.Rectangle;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for main view
 */
public class MainController implements Initializable
{
    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * Tab indexes guarded by a PIN: index 5 (settings) accepts only an admin PIN, and index 3
     * (reports) accepts an admin or a manager PIN, as checked in pinCallback.
     */
    private static final List<Integer> TAB_INDEXES_WHICH_REQUIRED_ADMIN_PASSWORD = Arrays.asList(5);
    private static final List<Integer> TAB_INDEXES_WHICH_REQUIRED_MANAGER_PASSWORD = Arrays.asList(3);
    /**
     * Fixed positions of the tabs in mainTabPane; the getters and display methods cast the content
     * found at these indexes, so the tab order in the FXML must match them.
     */
    private static final int TABLES_TAB_INDEX = 0;
    private static final int PRODUCTS_TAB_INDEX = 1;
    private static final int TICKETS_TAB_INDEX = 2;
    private static final int REPORTS_TAB_INDEX = 3;
    private static final int HOURS_TAB_INDEX = 4;
    private static final int SETTINGS_TAB_INDEX = 5;
    /**
     * Sub-tab indexes passed to SettingsTabView.openTab by the one-shot settings listeners further
     * down.
     */
    private static final int SETTINGS_TECHNICAL_SUBTAB_INDEX = 4;
    private static final int SETTINGS_PRINTING_SUBTAB_INDEX = 2;

    /**
     * Pixels kept free on each side of the tab header row when the screen width is shared out
     * among the tabs.
     */
    private static final int PADDING_FOR_HEADERS_REGION = 40;
    /**
     * Index whose icon currently carries the pressed style; updateTabIcon reads it to give the
     * outgoing tab back its normal style.
     */
    private int lastSelectedTab = 0;

    /**
     * Pressed and normal icon style classes, indexed by tab position, so each array needs one
     * entry per tab, in tab order.
     */
    private final String[] pressedStylesForImages = {"tables_image_down", "products_image_down", "tickets_image_down", "reports_image_down", "hours_image_down", "settings_image_down"};
    private final String[] normalStylesForImages = {"tables_image_up", "products_image_up", "tickets_image_up", "reports_image_up", "hours_image_up","settings_image_up"};
    @FXML
    private GridPane root;
    @FXML
    private TopBarView topBar;
    @FXML
    private TabPane mainTabPane;
    @FXML
    private TicketsTabView tiketsTab;

    /**
     * Last tab the selection listener accepted; a PIN prompt puts the selection back to this tab.
     */
    private int lastVisitedTab;
    /**
     * Protected tab the user tried to open, kept until pinCallback has checked a PIN.
     */
    private int destinationTab;
    private boolean isUserEnterPassword; //тру, если пользователь вводил парль. Нужно чтоб не запрашивать повторно

    /**
     * Initializes the controller class.
     *
     * @param url
     * @param resourceBundle
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle)
    {
        //Tabs css
        root.getStylesheets().setAll("/com/zaldevik/fx/app/resources/" + SettingsStorage.getInstance().getCssPath() + "tab_icons/tabs.css");

        // Top bar
        initializeTopBar();

        // Tabs
        initializeTabPane();

        // Closes the outgoing Tab object itself when it implements Closeable, apart from
        // onTabChanged, which closes the outgoing tab's content.
        mainTabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>(){
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) {

	            if (oldValue instanceof Closeable)
	            {
	                Closeable closeable = (Closeable) oldValue;
	                closeable.onClose();
	            }
            }
        });
    }

    private void initializeTabPane()
    {
        // Gate for every tab switch, whether it comes from a click or from a select call in this
        // class; the select calls made inside it run it again with old and new indexes swapped.
        mainTabPane.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>()
            {
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
                {
	                Tab leaveTab = mainTabPane.getTabs().get(oldValue.intValue());
	                // Leaving a tab whose content is an unsaved Preservable: the selection is put
	                // back and the content decides through leave whether to go on, its callback
	                // selecting the target index, which runs this listener again.
	                if (leaveTab.getContent() instanceof Preservable)
	                {
		                Preservable preservable = (Preservable) leaveTab.getContent();
		                if (!preservable.isSaved())
		                {
			                mainTabPane.getSelectionModel().select(oldValue.intValue());
			                preservable.leave(newValue.intValue(), new Callback<Integer, Void>()
				            {
					            @Override
					            public Void call(Integer param)
					            {
						            mainTabPane.getSelectionModel().select((int) param);
						            return null;
					            }
				            });
			                // Returning here skips icon and password handling for the blocked
			                // switch.
			                return;
		                }
	                }

                    int selectedTabIndex = newValue.intValue();
                    Tab oldTab = mainTabPane.getTabs().get(oldValue.intValue());
                    Tab newTab = mainTabPane.getTabs().get(newValue.intValue());
	                // Stops the re-entry caused by the select above, where the unsaved tab is now
	                // the new one. Example: unsaved settings tab 5, click tab 0; select(5) runs
	                // the listener with old 0 and new 5, and it returns here.
	                if (newTab.getContent() instanceof Preservable && !((Preservable) newTab.getContent()).isSaved())
		                return;
                    // Icons are restyled before the lastVisitedTab check, so a selection put back
                    // after a PIN prompt also restores the pressed icon of the tab it returns to.
                    updateTabIcon(oldTab, newTab);
                    // Reached when the selection comes back to the last accepted tab, for example
                    // after the PIN prompt puts it back, so onTabChanged does not run again for
                    // that tab.
                    if (selectedTabIndex == lastVisitedTab)
                    {
                        return;
                    }
	                List<User> adminUsers = null;
	                try {
		                // Admin users are fetched on each switch that gets this far; a
		                // ServiceException is rethrown unchecked as TemporaryRethrow, since the
		                // listener cannot throw checked exceptions.
		                adminUsers = Main.getDataService().getAdminUsers();
	                } catch (ServiceException e) {
		                throw new TemporaryRethrow(e);
	                }
	                // With no admin users at all, the protected tabs open without a PIN.
	                boolean adminExists = !adminUsers.isEmpty();
                    // Если есть администраторы и пользователь заходит на вкладку требующую пароль администратора
                    if (lastVisitedTab != selectedTabIndex &&
                            (TAB_INDEXES_WHICH_REQUIRED_ADMIN_PASSWORD.contains(selectedTabIndex) ||
                             TAB_INDEXES_WHICH_REQUIRED_MANAGER_PASSWORD.contains(selectedTabIndex)))
                    {
                        // Stored even when no PIN will be asked, so pinCallback always checks
                        // against the latest protected target.
                        destinationTab = selectedTabIndex;
                    }
                    // switchToTabAndHideDialogue sets isUserEnterPassword just before its own
                    // select, so that select goes straight to the else branch.
                    if (adminExists &&
                        !isUserEnterPassword && (TAB_INDEXES_WHICH_REQUIRED_ADMIN_PASSWORD.contains(selectedTabIndex) ||
                                                 TAB_INDEXES_WHICH_REQUIRED_MANAGER_PASSWORD.contains(selectedTabIndex)))
                    {
                        log.debug("+=+=+=+=+=+=+  selectedTabIndex = " + selectedTabIndex + ", destinationTab = " + selectedTabIndex + ", lastVisitedTab = " + lastVisitedTab);
                        // The selection is put back before the popup shows; that nested call
                        // returns at the lastVisitedTab check.
                        mainTabPane.getSelectionModel().select(lastVisitedTab);
                        // Show popup asking for password
                        passwordPopup = PopupsFactory.getInstance()
                                                                         .getPasswordPopup(pinCallback);
                        // The popup is kept in passwordPopup so pinCallback can hide it.
                        passwordPopup.show(Main.getInstance()
                                                             .getMainStage());
                    }
                    else
                    {
                        // Taken from the selection model, not from newTab; clearing
                        // isUserEnterPassword makes the next protected tab ask again.
                        lastVisitedTab = mainTabPane.getSelectionModel()
                                                    .getSelectedIndex();
                        isUserEnterPassword = false;

	                    try {
		                    onTabChanged(oldTab, newTab);
	                    }
	                    catch (ServiceException e) {
		                    throw new TemporaryRethrow(e);
	                    }
                    }
                }
            });
        // The width depends on the tab count, so it is set once the FXML has added the tabs.
        configureTabMinWidth();
        // When index 0 is already selected, selecting it alone fires no change, so going through
        // products first makes the listener run for the tables tab at startup, setting its icon,
        // update and lastVisitedTab. The stop on products also runs the products branch of
        // onTabChanged.
        mainTabPane.getSelectionModel().select(PRODUCTS_TAB_INDEX);
        mainTabPane.getSelectionModel().select(TABLES_TAB_INDEX);
    }

    /**
     * Swaps style classes instead of replacing them: the old tab's graphic goes from the pressed
     * to the normal class of lastSelectedTab and its label from white to black text, and the new
     * tab the other way round. The contains checks keep a class from being added twice. Each tab
     * graphic must hold nodes with ids tab_image and tab_label, or lookup returns null.
     */
    private void updateTabIcon(Tab oldTab, Tab newTab){

        if(oldTab!= null){
            Node oldTabGraphic =oldTab.getGraphic().lookup("#tab_image");
            Label oldTabLabel = (Label) oldTab.getGraphic().lookup("#tab_label");
            if(oldTabGraphic.getStyleClass().contains(pressedStylesForImages[lastSelectedTab])){
                oldTabGraphic.getStyleClass().remove(pressedStylesForImages[lastSelectedTab]);
            }
            if(!oldTabGraphic.getStyleClass().contains(normalStylesForImages[lastSelectedTab])){
                oldTabGraphic.getStyleClass().add(normalStylesForImages[lastSelectedTab]);
            }
            if(oldTabLabel.getStyleClass().contains("txt_fill_white_tabs_imp")){
                oldTabLabel.getStyleClass().remove("txt_fill_white_tabs_imp");
            }
            if(!oldTabLabel.getStyleClass().contains("txt_fill_black_tabs_imp")){
                oldTabLabel.getStyleClass().add("txt_fill_black_tabs_imp");
            }
        }

        Node newTabGraphic =newTab.getGraphic().lookup("#tab_image");
        Label newTabLabel = (Label) newTab.getGraphic().lookup("#tab_label");
        // Example: going from tickets (2) to tables (0) swaps tickets_image_down for
        // tickets_image_up on tab 2, then sets lastSelectedTab to 0 and adds tables_image_down to
        // tab 0.
        lastSelectedTab = mainTabPane.getSelectionModel().getSelectedIndex();
        if(newTabGraphic.getStyleClass().contains(normalStylesForImages[lastSelectedTab])){
            newTabGraphic.getStyleClass().remove(normalStylesForImages[lastSelectedTab]);
        }
        if(!newTabGraphic.getStyleClass().contains(pressedStylesForImages[lastSelectedTab])){
            newTabGraphic.getStyleClass().add(pressedStylesForImages[lastSelectedTab]);
        }

        if(newTabLabel.getStyleClass().contains("txt_fill_black_tabs_imp")){
            newTabLabel.getStyleClass().remove("txt_fill_black_tabs_imp");
        }
        if(!newTabLabel.getStyleClass().contains("txt_fill_white_tabs_imp")){
            newTabLabel.getStyleClass().add("txt_fill_white_tabs_imp");
        }
    }

    /**
     * Updates the newly shown tab, closes the previous one and notifies the security handler.
     * Switching to the products tab selects or creates an order.
     */
    private void onTabChanged(Tab oldTab, Tab newTab) throws ServiceException {

        // The new tab is updated before the old one is closed.
        if (newTab.getContent() instanceof Updatable)
        {
            ((Updatable) newTab.getContent()).update();
        }

        // Skipped when the same tab is passed as both old and new.
        if (newTab != oldTab && oldTab.getContent() instanceof Closeable)
        {
            ((Closeable) oldTab.getContent()).onClose();
        }

		// The security handler receives the position of newTab, found with indexOf in the tab
		// list.
		int tabIndex = mainTabPane.getTabs().indexOf(newTab);
		TabSecurityHandler.getInstance().onTabChanged(tabIndex);
        // Entering products from another tab makes the tables controller pick the current order or
        // start a new one; then, if the seating-prompt setting is on, the products tab asks for a
        // table name.
        if (oldTab != newTab && tabIndex == PRODUCTS_TAB_INDEX)
        {
			getTablesTab().getController().selectOrderOrCreateNew();
	        if (SettingsStorage.getInstance().isShowTableSeatingPrompt())
	        {
		        getProductsTab().getController().showChangeTableNamePopup();
	        }
        }
    }

    /**
     * Configure minimal width of tabs. Should be called on hardware resolution change
     */
	private void configureTabMinWidth() {
		Rectangle primaryScreenBounds;
		primaryScreenBounds = Main.getInstance().getPrimaryScreenBounds();
		// Example: a 1920-pixel-wide screen with six tabs gives (1920 - 2 * 40) / 6, about 306.7
		// pixels per tab.
		double minWidth = (primaryScreenBounds.getWidth() - PADDING_FOR_HEADERS_REGION * 2) / mainTabPane.getTabs().size();
		mainTabPane.setTabMinWidth(minWidth);
	}

	/**
	 * Each getter casts the content at a fixed index; any other content type there throws
	 * ClassCastException.
	 */
	public TablesTabView getTablesTab()
	{
		Tab tablesTab = mainTabPane.getTabs().get(TABLES_TAB_INDEX);
		return  (TablesTabView)tablesTab.getContent() ;
	}

    public ProductsTabView getProductsTab()
    {
        Tab productsTab = mainTabPane.getTabs().get(PRODUCTS_TAB_INDEX);
        return (ProductsTabView) productsTab.getContent();
    }

    public ReportsTabView getReportsTab()
    {
        return (ReportsTabView) mainTabPane.getTabs().get(REPORTS_TAB_INDEX).getContent();
    }

    public TicketsTabView getTicketsTab()
    {
        return (TicketsTabView) mainTabPane.getTabs().get(TICKETS_TAB_INDEX).getContent();
    }

    // Top bar

    private void initializeTopBar()
    {
        // The logout control opens the exit confirmation instead of leaving at once.
        topBar.setLogOutListener(new EventHandler()
		    {
			    @Override
			    public void handle(Event event)
			    {
				    showExitConfirmDialog();
			    }
		    });
	    // Applies a disconnect state that setDisconnectIconVisible stored before topBar was
	    // injected.
	    topBar.setDisconnectIconVisible(topBarDisconnectIconVisibleTemp);
	    try {
		    // The first clocked-in count comes from the data service; a failure ends
		    // initialization with TemporaryRethrow.
		    updateClockedInUsersCount(Main.getDataService().getClockedUsersCount());
	    } catch (ServiceException e) {
		    throw new TemporaryRethrow(e);
	    }
    }

    /**
     * Holds the disconnect flag until topBar exists; initializeTopBar reads it once.
     */
    private boolean topBarDisconnectIconVisibleTemp = false;


    /**
     * Latest popups shown; the callbacks hide them through these fields, so each new show replaces
     * the previous reference.
     */
    private Popup passwordPopup;
    private Popup confirmPopup;
    private void showExitConfirmDialog()
    {
		// When a new version is available, the dialog gets a third, checkable update option; both
		// variants report to confirmCallback.
		if (!VersionChecker.isNewVersionAvailable()) {
			String message = ResManager.getInstance()
			                           .getResources().getString("tv_title_numpad_exit");
			confirmPopup = PopupsFactory.getInstance()
			                            .getYesNoConfirmDialog(message, ResManager.getInstance()
			                                                                      .getResources()
			                                                                      .getString("conf_dialog_ok"), ResManager.getInstance()
			                                                                                                                        .getResources()
			                                                                                                                        .getString("conf_dialog_cancel"), confirmCallback);
		} else {
			String message = ResManager.getInstance()
			                           .getResources().getString("tv_title_numpad_exit");
			confirmPopup = PopupsFactory.getInstance().
			                                    getYesNoCheckDialog(message, ResManager.getInstance()
			                                                                           .getResources()
			                                                                           .getString("conf_dialog_ok"), ResManager.getInstance()
			                                                                                                                             .getResources()
			                                                                                                                             .getString("conf_dialog_cancel"), ResManager.getInstance()
			                                                                                                                                                                                 .getResources()
			                                                                                                                                                                                 .getString("conf_dialog_update"), confirmCallback);
		}
		// Shown on the main stage at the popup's own stored coordinates.
		confirmPopup.show(Main.getInstance().getMainStage(), confirmPopup.getX(),confirmPopup.getY());
    }


    /**
     * A confirm closes the main stage and exits the FX platform. The checked variant, with an
     * update pending, first starts the downloaded installer with the /silent argument. An
     * IOException from starting it is only printed, and the exit still follows. Any other value
     * just hides the popup.
     */
    private final DialogCallback<Integer> confirmCallback = new DialogCallback<Integer>() {

	    @Override
	    public void onInputFinish(Integer value) {
		    confirmPopup.hide();
		    if (value == ConfirmPopupController.CONFIRM_CALLBACK || value == ConfirmPopupController.CONFIRM_CHECKED_CALLBACK) {
				if (value == ConfirmPopupController.CONFIRM_CHECKED_CALLBACK && VersionChecker.isNewVersionAvailable()) {
					Runtime rt = Runtime.getRuntime();
					String[] cmd = {VersionChecker.getDownloadPath(), "/silent" };
					try {
						rt.exec(cmd);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			    Main.getInstance().getMainStage().close();
			    Platform.exit();
		    }
	    }

	    @Override
	    public void onInputCancel() {
		    confirmPopup.hide();
	    }
    };

    /**
     * topBar is null before FXML injection; a count sent then is not kept.
     */
    public void updateClockedInUsersCount(int userCount)
    {
		if (topBar != null)
		{
			topBar.setLiveUserCount(userCount);
		}
    }

    /**
     * Reset minimum width for tabs to new corresponding values.
     */
    public void resetResolution()
    {
        // After a resolution change, the tab widths, the ticket order table and the icon heights
        // of the tables and tickets controllers are all recomputed.
        configureTabMinWidth();
	    tiketsTab.ResetOrderTable();

	    //update POS menu item sizes

	    TablesTabView tablesTab = getTablesTab();
		tablesTab.getController().initIconHeight();
	    TicketsTabView ticketsTab = getTicketsTab();
	    ticketsTab.getController().initIconHeight();

    }


	/**
	 * The order is handed to the products tab before select, so the tab already has it when the
	 * selection listener updates it; the home button is pressed only after the tab is shown.
	 */
	public void displayProductsTab(long orderId, boolean pressHomeButton)
			throws ServiceException {
    	log.info("Displaying products tab, order ID: {}", orderId);
		Tab productsTab = mainTabPane.getTabs().get(PRODUCTS_TAB_INDEX);
		ProductsTabView productsTabView = (ProductsTabView) productsTab.getContent();
		productsTabView.setOrderToListen(orderId);
		Tab oldTab = mainTabPane.getSelectionModel().getSelectedItem();
		mainTabPane.getSelectionModel().select(productsTab);
		if (pressHomeButton)
			productsTabView.pressHomeButton();
	}

	/**
	 * onTabChanged is also called directly, so the hours tab is updated even when it was already
	 * selected and the listener fires no change.
	 */
	public void displayHoursTab() throws ServiceException {
    	Tab hoursTab = mainTabPane.getTabs().get(HOURS_TAB_INDEX);
		Tab oldTab = mainTabPane.getSelectionModel().getSelectedItem();
 		mainTabPane.getSelectionModel().select(hoursTab);
		onTabChanged(oldTab, hoursTab);
	}

	public void displayTablesTab() throws ServiceException {
		Tab tablesTab = mainTabPane.getTabs().get(TABLES_TAB_INDEX);
		Tab oldTab = mainTabPane.getSelectionModel().getSelectedItem();
		mainTabPane.getSelectionModel().select(tablesTab);
		onTabChanged(oldTab, tablesTab);
	}

	/**
	 * The active table is set before the tab is shown, so the update that follows sees it.
	 */
	public void displayTablesTab(int activeTableNumber) throws ServiceException {
		TablesTabView tablesTab = (TablesTabView) mainTabPane.getTabs().get(TABLES_TAB_INDEX).getContent();
		tablesTab.setActiveTable(activeTableNumber);
		displayTablesTab();
	}

	public boolean isTablesTabDisplayed() {
		return mainTabPane.getSelectionModel().isSelected(TABLES_TAB_INDEX);
	}

    /**
     * Deferred with runLater; a one-shot listener on the settings tab's selected property opens
     * the printing sub-tab once the tab becomes selected.
     */
    public void displaySettingsTabPrintingSubTab() {
	    Platform.runLater(new Runnable() {
		    @Override
		    public void run() {
			    // The listener is attached before select so it sees the change to true.
			    mainTabPane.getTabs().get(SETTINGS_TAB_INDEX).selectedProperty().addListener(switchToPrintingTabOnSettingsTabTask);
			    mainTabPane.getSelectionModel().select(SETTINGS_TAB_INDEX);
		    }
	    });
    }

    /**
     * Opens settings, then its sub-tab 0, then the menu-display pane, all in one deferred step.
     */
    public void displaySettingsTabMenuDisplaySettings() {
	    Platform.runLater(new Runnable() {
		    @Override
		    public void run() {
			    mainTabPane.getSelectionModel().select(SETTINGS_TAB_INDEX);
			    SettingsTabView settingsTabView = getSettingsTabView();
			    settingsTabView.openTab(0);
			    final AllmenuSettingsTabView allmenuSettingsTabView = settingsTabView.getAllmenuSettingsTabView();
			    allmenuSettingsTabView.switchPanes(AllmenuSettingsTabView.Tab.MENU_DISPLAY);

		    }
	    });
    }

    /**
     * One-shot: opens the technical sub-tab when the settings tab becomes selected, and removes
     * itself on the first change, whether true or false; cancelling the PIN also removes it.
     */
    private final ChangeListener<Boolean> switchToTechnicalTabOnSettingsTabTask = new ChangeListener<Boolean>() {
	    @Override
	    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		    if (newValue)
		    {
			    SettingsTabView settingsTabView = (SettingsTabView) mainTabPane.getTabs().get(SETTINGS_TAB_INDEX).getContent();
			    settingsTabView.openTab(SETTINGS_TECHNICAL_SUBTAB_INDEX);
		    }
		    //remove listener
		    mainTabPane.getTabs().get(SETTINGS_TAB_INDEX).selectedProperty().removeListener(this);
	    }
    };

    /**
     * Same one-shot pattern as above, for the printing sub-tab.
     */
    private final ChangeListener<Boolean> switchToPrintingTabOnSettingsTabTask = new ChangeListener<Boolean>() {
	    @Override
	    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		    if (newValue)
		    {
			    SettingsTabView settingsTabView = (SettingsTabView) mainTabPane.getTabs().get(SETTINGS_TAB_INDEX).getContent();
			    settingsTabView.openTab(SETTINGS_PRINTING_SUBTAB_INDEX);
		    }
		    //remove listener
		    mainTabPane.getTabs().get(SETTINGS_TAB_INDEX).selectedProperty().removeListener(this);
	    }
    };

    public SettingsTabView getSettingsTabView() { return (SettingsTabView) mainTabPane.getTabs().get(SETTINGS_TAB_INDEX).getContent(); }

	/**
	 * ForceUpdatable tabs are updated whether shown or not, other Updatable tabs only while
	 * selected. The changed document names are passed on as given, and each update's time in
	 * milliseconds is logged at debug level.
	 */
	public void updateTabs(String... changedDocName) throws ServiceException {
		for (Tab t : mainTabPane.getTabs())
        {
            long t0 = System.currentTimeMillis();
            if (t.getContent() instanceof ForceUpdatable) {
				((ForceUpdatable) t.getContent()).update(changedDocName);
                log.debug("Force updating tab " + t.getContent().getClass() + " took " + (System.currentTimeMillis() - t0) + "ms");
            } else if (t.isSelected() && t.getContent() instanceof Updatable)
            {
                ((Updatable) t.getContent()).update(changedDocName);
                log.debug("Updating tab " + t.getContent().getClass() + " took " + (System.currentTimeMillis() - t0) + "ms");
            }
        }
	}

	/**
	 * Before injection the value is stored for initializeTopBar; after it, the change is posted to
	 * the FX thread, so this may be called from any thread.
	 */
	public void setDisconnectIconVisible(final boolean disconnectVisible) {
		if (topBar == null)
			topBarDisconnectIconVisibleTemp = disconnectVisible;
		else {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					topBar.setDisconnectIconVisible(disconnectVisible);
				}
			});
		}
	}

	/**
	 * These icon methods do nothing while topBar is null and otherwise post their change to the FX
	 * thread.
	 */
	public void showDisconnectedIcon() {
        if (topBar != null)
        {
	        Platform.runLater(new Runnable() {
		        @Override
		        public void run() {
			        topBar.setDisconnectIconVisible(true);
		        }
	        });
        }
    }

	public void showGreyDisconnectedIcon() {
		if (topBar != null)
		{
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					topBar.greyOutDisconnectIcon();
					topBar.setDisconnectIconVisible(true);
				}
			});
		}
	}

	/**
	 * The colored style is restored before hiding, so a later plain show is not grey.
	 */
	public void hideGreyDisconnectIcon() {
		if (topBar != null)
		{
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					topBar.colorizeDisconnectIcon();
					topBar.setDisconnectIconVisible(false);
				}
			});
		}
	}

	public void hideDisconnectedIcon() {
		if (topBar != null)
		{
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					topBar.setDisconnectIconVisible(false);
				}
			});
		}
	}

	public TopBarView getTopBar() {
		return topBar;
	}

	/**
	 * Receives the PIN typed into the popup opened by the selection listener and decides whether
	 * destinationTab may be opened.
	 */
	final private DialogCallback<String> pinCallback = new DialogCallback<String>()
    {
	    // isUserEnterPassword is set before select so the listener skips the prompt for this
	    // switch; onTabChanged then runs and the popup is hidden.
	    private void switchToTabAndHideDialogue() throws ServiceException {
		    isUserEnterPassword = true;
		    mainTabPane.getSelectionModel().select(destinationTab);
		    List<Tab> tabs = mainTabPane.getTabs();
		    onTabChanged(tabs.get(lastVisitedTab), tabs.get(destinationTab));
		    Utils.hidePopupIfNotNull(passwordPopup);
	    }

		@Override
        public void onInputFinish(String value)
        {
            // Empty input gets the same wrong-password message as a rejected PIN.
            if (!value.isEmpty())
            {
				User u;
				try {
					u = Main.getDataService().getUserByPIN(value);
				} catch (ServiceException e) {
					throw new TemporaryRethrow(e);
				}

                // A null user leaves both role flags false; valueOf throws
                // IllegalArgumentException for a role string that matches no UserRole constant.
                final boolean userIsAdmin = u != null && User.UserRole.valueOf(u.getRole()).equals(User.UserRole.Admin);
                final boolean userIsManager = u != null && User.UserRole.valueOf(u.getRole()).equals(User.UserRole.Manager);
                final boolean adminPermissionRequired = TAB_INDEXES_WHICH_REQUIRED_ADMIN_PASSWORD.contains(destinationTab);
                final boolean managerPermissionRequired = TAB_INDEXES_WHICH_REQUIRED_MANAGER_PASSWORD.contains(destinationTab);

                // Example: destinationTab 3 (reports) accepts a Manager or Admin PIN;
                // destinationTab 5 (settings) accepts only Admin, so a Manager PIN there shows the
                // wrong-password message.
                if(adminPermissionRequired && userIsAdmin || managerPermissionRequired && (userIsAdmin || userIsManager)){
	                try {
		                switchToTabAndHideDialogue();
	                }
	                catch(ServiceException e) {
		                throw new TemporaryRethrow(e);
	                }
                }
                else {
                    // The popup is not hidden, so the user can try again.
                    isUserEnterPassword = false;

                    PopupsFactory.getInstance()
                                                                     .updatePasswordPopup(R.string("nmpd_error_wrongPassword"), null,
                                                                                          null, null, null, null, null, null);
                }
            }
            else
            {
                isUserEnterPassword = false;
                PopupsFactory.getInstance()
				                                    .updatePasswordPopup(R.string("nmpd_error_wrongPassword"), null, null, null, null, null, null, null);
            }
        }

	    @Override
	    public void onInputCancel() {
		    isUserEnterPassword = false;
		    // Two updates that carry only a style class reset the popup's label styling before it
		    // is hidden.
		    PopupsFactory.getInstance().updatePasswordPopup(null, null, null, null, null, null, "lbl_txred", null);
		    PopupsFactory.getInstance().updatePasswordPopup(null, null, null, null, null, null, "lbl_txgreen", null);

		    // Also drops the technical sub-tab listener, so it cannot fire on a later visit to
		    // settings.
		    mainTabPane.getTabs().get(SETTINGS_TAB_INDEX).selectedProperty().removeListener(switchToTechnicalTabOnSettingsTabTask);
		    Utils.hidePopupIfNotNull(passwordPopup);
	    }
    };

}
