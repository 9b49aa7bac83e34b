/*
 * Runs the hours tab: a list of live users with today's totals, clock in and out by PIN, and
 * PIN-gated "my hours", "my sales" and manual-hours views. A daemon timer and external update
 * calls queue the update task on the update executor. That task rebuilds displayedUsers off the FX
 * thread and then posts updateUI, which copies the list into the table's observable list on the FX
 * thread. Clicks open a password popup whose callback writes time sheets and then triggers another
 * update. The view toggles drive switchView through the toggle-group listener, and deselecting
 * every toggle returns to the full list.
 */
package com.zaldevik.fx.app.view;

import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.SynchronizedRunnable;
import com.zaldevik.fx.app.TabSecurityHandler;
import com.zaldevik.fx.app.TasksManager;
import com.zaldevik.fx.app.api.reports.CommonReportSource;
import com.zaldevik.fx.app.api.reports.ReportBuilder;
import com.zaldevik.fx.app.api.reports.ReportFactory;
import com.zaldevik.fx.app.api.reports.ReportRunnable;
import com.zaldevik.fx.app.api.time.WorkingTimeTimerTask;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.customviews.MyHoursView;
import com.zaldevik.fx.app.view.customviews.MyReportView;
import com.zaldevik.fx.app.view.customviews.listitemviews.ListCellClocksView;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;
import javafx.util.Callback;

import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClocksTabController implements Initializable, Updatable {

	private static final Logger log = LoggerFactory.getLogger(ClocksTabController.class);
	
	/**
	 * Milliseconds between timer-driven refreshes.
	 */
	private static final long UPDATE_SCREEN_PERIOD = 5000;

	@FXML
	GridPane root;

	@FXML
	public TableView tableView;
	@FXML
	private GridPane top_header_labels;

	/**
	 * Last list fetched by the update task; pinCallback looks up the clicked user in it again
	 * before writing time sheets.
	 */
	private List<User> users = new ArrayList<User>();
	/**
	 * User of the clicked row; set by the mouse handler, read by listCellPressed and pinCallback,
	 * cleared after a successful PIN.
	 */
	private User selUser;

	/**
	 * Password popup
	 */
	private Popup passwordPopup;

	/**
	 * Manual Hours popup
	 */
	private Popup manHoursPopup;

	/**
	 * Inform that no users in the system, myhours etc cannot be used.
	 */
	private Popup noUsersMessageDialog = null;
	
	@FXML
	private ToggleButton btn_myhours;
	
	@FXML
	private ToggleButton btn_mysales;
	
	@FXML
	private MyHoursView myHoursView;
	
	@FXML
	private MyReportView myReportView;
	
	@FXML
	private ToggleGroup view_group;
	
	private TimerTask task;

	private Timer t;

	private CommonReportSource reportSource;

	private ReportFactory reportFactory;
	
	/**
	 * Pages that switchView can show; the view toggle buttons carry MY_HOURS and MY_SALES as user
	 * data.
	 */
	private enum Pages { ALL_HOURS, MY_HOURS, MY_SALES };

	
	private  void startUpdateTimer()
	{
		log.debug("UserClock update time launched!");
		// The daemon flag stops this timer's thread from keeping the JVM alive.
		t = new Timer(true);
		task = new TimerTask() {
			public void run() {
				Thread.currentThread().setName("UserClockUpdateThread");

				// The refresh is skipped while the hours tab is not displayed, but the timer keeps
				// firing every period.
				if(TabSecurityHandler.getInstance().isDisplayedTab("HoursTab"))
					update();
			}
		};
		// Initial delay 0, then every UPDATE_SCREEN_PERIOD ms, so with 5000 ticks fall at 0, 5000,
		// 10000 ms and so on.
		t.schedule(task, 0, UPDATE_SCREEN_PERIOD);
	}


	private DataService dataService = Main.getDataService();
	/**
	 * Built by the update task on a worker thread; the table never reads it directly.
	 */
	private final List<ListCellClocksView.ClocksItem> displayedUsers = new ArrayList<ListCellClocksView.ClocksItem>();
	/**
	 * Bound to the table in initialize and changed only inside updateUI, which runs through
	 * Platform.runLater.
	 */
	private final ObservableList<ListCellClocksView.ClocksItem> displayedUsersUI = FXCollections.observableArrayList();
	private final SynchronizedRunnable updateUI = new SynchronizedRunnable(new Runnable() {
		public void run() {
			// The selected index is saved before the list is cleared and restored afterwards,
			// because clearing drops the selection.
			TableView.TableViewSelectionModel selectionModel = tableView.getSelectionModel();
			int selectionItem = selectionModel.getSelectedIndex();
			
			displayedUsersUI.clear();
			displayedUsersUI.addAll(displayedUsers);

			selectionModel.select(selectionItem);

			// countClockedIn was set by the update task before it posted this runnable.
			Main.getInstance().getMainController().updateClockedInUsersCount(countClockedIn);
		}
	});
	
	/**
	 * Keeps the number of users clocked IN. Updated in {@link #update} and
	 * consumed in {@link #updateUI}.
	 */
	private int countClockedIn = 0;
	
	private final SynchronizedRunnable update = new SynchronizedRunnable(new Runnable() {
		public void run() {
			Thread.currentThread().setName("UpdateClocksTask");

			try {
				// ServiceException is checked, so it is wrapped in the unchecked TemporaryRethrow
				// to leave run(); the same wrapping is used throughout.
				users = dataService.getLiveUsers();
			} catch (ServiceException e) {
				throw new TemporaryRethrow(e);
			}
			// A null result leaves the previous rows and count untouched and posts no UI update.
			if (users == null)
				return;
			List<UserTimeSheet> timeSheets = null;
			try {
				timeSheets = dataService.getAllTimeSheets();
			} catch (ServiceException e) {
				throw new TemporaryRethrow(e);
			}
			
			displayedUsers.clear();
			for (User us : users) {
				// Each user gets only their own sheets, sorted by the clocked-in comparator; the
				// click handler reads the last sheet of this list as the current state.
				List<UserTimeSheet> sheets = UserTimeSheet.filterTimeSheetsByUser(us, timeSheets);
				Collections.sort(sheets, UserTimeSheet.getClockedInComparator());
				ListCellClocksView.ClocksItem item = new ListCellClocksView.ClocksItem(us, Utils.getTotalByTodayInMillis(sheets), sheets);
				displayedUsers.add(item);
			}
			// Rows are ordered with the clocked-in comparator before being handed to the UI.
			Collections.sort(displayedUsers, ListCellClocksView.ClocksItem.getClockedInOrderComparator());

			try {
			// If counting fails, the previous count is kept and the rows are still shown.
			countClockedIn = dataService.getClockedUsersCount();
			} catch(Exception e) {
				// ignore
				log.warn("Ignore failing to count active users", e);
			}

			Platform.runLater(updateUI);
		}
	});
	
	/**
	 * Only queues the task, so it returns at once from any thread.
	 */
	public void update() {
		TasksManager.getInstance().executeOnUpdateExecutorService(update);
	}

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		
		long t0 = System.currentTimeMillis();
		
		/**
		 * Load CSS path
		 */
		root.getStylesheets().setAll("/com/zaldevik/fx/app/resources/"
				+ SettingsStorage.getInstance().getCssPath()
				+ "clocks_tab/clocks_tab.css");
		
		final TableColumn tc2 = new TableColumn();
		// The single column fills the table width less 55 pixels and follows resizes through the
		// binding.
		tc2.prefWidthProperty().bind(tableView.widthProperty().subtract(55));
		tc2.setCellFactory(new Callback<TableColumn, ListCellClocksView>() {
			@Override
			public ListCellClocksView call(TableColumn tableColumn) {
				return new ListCellClocksView();
			}
		});
		tableView.autosize();
		tableView.getColumns().add(tc2);
		// The table shows the FX-thread list, never the worker-built one.
		tableView.setItems(displayedUsersUI);
		tableView.getStylesheets()
				.addAll(R.class.getResource(
						SettingsStorage.getInstance().getCssPath()
								+ "hidden-tableview-headers.css").toExternalForm());

		/**
		 * Watch for events, select user
		 */
		tableView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
					
					ListCellClocksView.ClocksItem item = (ListCellClocksView.ClocksItem) tableView.getSelectionModel().getSelectedItem();
					if (item != null) {
						selUser = item.getUser();
					tableView.getSelectionModel().getSelectedIndex();
					// A row counts as clocked in only if it has sheets and the last one is flagged
					// clocked in; null or empty sheets mean clocked out.
					boolean isClocked = item.getTimeSheets() != null && item.getTimeSheets().size() > 0
							&& item.getTimeSheets().get(item.getTimeSheets().size() - 1).getIsClockedIn();
					listCellPressed(isClocked);
					}
			}
		});
		
		myHoursView.setCallback(new DialogCallback<Void>() {
			@Override
			public void onInputFinish(Void value) {
			}

			@Override
			public void onInputCancel() {
				closeMyHours();
			}
		});
		// These user-data values let the toggle listener pick the destination page.
		btn_myhours.setUserData(Pages.MY_HOURS);
		btn_mysales.setUserData(Pages.MY_SALES);

		/**
		 * Toggle button listener
		 */
		view_group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {

			@Override
			public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
				// A null toggle means both buttons were deselected, which brings back the user
				// list; closeMyHours and the no-users dialog rely on this.
				if(newValue == null) {
					switchView(Pages.ALL_HOURS);
				}
				else {
					showPasswordPopup((Pages) newValue.getUserData());
				}
			}
		});
	
		reportSource = new CommonReportSource(dataService);
		reportFactory = new ReportFactory(reportSource, ResManager.getInstance().getResources());
		// The first refresh is queued before the timer starts, and the timer's own first tick at
		// delay 0 queues another.
		update();
		startUpdateTimer();
		log.debug("ClocksTabController initialize took " + (System.currentTimeMillis()-t0) + "ms");
	}

	/**
	 * User pressed list cell. Ask for password to clock in or out.
	 * 
	 * @param isClockedIn
	 */
	private void listCellPressed(boolean isClockedIn) {

		if (selUser != null) {

			
			// The popup comes from PopupsFactory and takes pinCallback; its labels are then
			// restyled through updatePasswordPopup.
			passwordPopup = PopupsFactory.getInstance().getPasswordPopup(pinCallback);
			
			// Auto-hiding the popup applies both colour styles in turn and clears the table
			// selection, as cancelling does.
			passwordPopup.setOnAutoHide(new EventHandler<Event>() {

				@Override
				public void handle(Event event) {
					PopupsFactory.getInstance().updatePasswordPopup(null, null,
							null, null, null, null, "lbl_txred", null);
					
					PopupsFactory
					.getInstance()
					.updatePasswordPopup(
							null,
							null,
							null,
							null,
							null,
							null,
							"lbl_txgreen",
							null);
					
					clearUserSelection();
				}
			 });
			
			// The popup title and colour follow the row's state: red "clock out" for a clocked-in
			// user, green "clock in" otherwise.
			if(isClockedIn) {
				PopupsFactory
				.getInstance()
				.updatePasswordPopup(null, null,
						ResManager.getInstance().getResources().getString("lcci_clock_out"),
						null, "lbl_txred", null, null,
						ResManager.getInstance().getResources().getString("lcci_usernsme") + " " + selUser.getName());
			
			}
			else {
				
				PopupsFactory
				.getInstance()
				.updatePasswordPopup(
						null,
						null,
						ResManager.getInstance().getResources().getString("lcci_clock_in"),
						null,
						"lbl_txgreen",
						null,
						null,
						ResManager.getInstance().getResources().getString("lcci_usernsme") + " " + selUser.getName());
				
			}

			passwordPopup.show(Main.getInstance().getMainStage(),
					passwordPopup.getX(), passwordPopup.getY());
			
		}

	}

	private final DialogCallback<String> pinCallback = new DialogCallback<String>() {

		@Override
		public void onInputFinish(String value) {

			try {
				// Non-numeric input makes parseInt throw; the NumberFormatException handler below
				// shows the wrong-password message.
				if ((selUser.getPin() == Integer.parseInt(value))) {

					PopupsFactory
							.getInstance()
							.updatePasswordPopup(
									null,
									null,
									null,
									null,
									null,
									null,
									"lbl_txred",
									null);
					
					PopupsFactory
					.getInstance()
					.updatePasswordPopup(
							null,
							null,
							null,
							null,
							null,
							null,
							"lbl_txgreen",
							null);
					

					// The user is looked up again in the latest fetched list, and their sheets are
					// reloaded from the service rather than taken from the row.
					User newUser = User.findUserById(users, selUser);
					List<UserTimeSheet> shts = null;
					if(newUser != null)
					{
						try {
							shts = dataService.getUserTimeSheets(newUser.getNumericId());
						} catch (ServiceException e) {
							throw new TemporaryRethrow(e);
						}
					}
					if (shts != null && shts.size() > 0) {

						UserTimeSheet sht = shts.get(shts.size() - 1);
						// If the last sheet is closed, a new sheet clocked in now is stored;
						// otherwise that sheet is closed.
						if (!sht.getIsClockedIn()) {

							UserTimeSheet sheet = new UserTimeSheet(DateTimeUtils.currentTimeMillis(), DateTimeUtils.currentTimeMillis(), true, newUser.getNumericId(), newUser.getUserCost(), newUser.getName());
							try {
								dataService.storeTimeSheet(sheet);
							} catch (ServiceException e) {
								throw new TemporaryRethrow(e);
							}
							tableView.scrollTo(0);
						} else {
							// The worked span is cut down to a whole number of MINUTE_IN_MILLIS
							// units from clock-in. With a unit of 60000, clock-in at 0 and now at
							// 150000, 150000 / 60000 = 2, so clock-out is 120000.
							long clockOutTime = sht.getClockedIn() + ((DateTimeUtils.currentTimeMillis() - sht.getClockedIn()) / Utils.MINUTE_IN_MILLIS * Utils.MINUTE_IN_MILLIS);
							sht.setClockedOut(clockOutTime);
							sht.setIsClockedIn(false);
							try {
								dataService.storeTimeSheet(sht);
							} catch (ServiceException e) {
								throw new TemporaryRethrow(e);
							}

							log.debug("Updating user" + newUser.getName());

							// Any other sheet of this user still flagged clocked in is unflagged
							// and stored, so none stays open.
							for (UserTimeSheet timeSheet : shts) {
								if (timeSheet.getIsClockedIn()) {
									timeSheet.setIsClockedIn(false);
									try {
										dataService.storeTimeSheet(timeSheet);
									} catch (ServiceException e) {
										throw new TemporaryRethrow(e);
									}
								}
							}

						}

					} else if(newUser != null) {

						UserTimeSheet sheet = new UserTimeSheet(DateTimeUtils.currentTimeMillis(), DateTimeUtils.currentTimeMillis(), true, newUser.getNumericId(), newUser.getUserCost(), newUser.getName());
						try {
							dataService.storeTimeSheet(sheet);
						} catch (ServiceException e) {
							throw new TemporaryRethrow(e);
						}

					}
					else {
						
						log.debug("Clocks tab controller: For some reasons user " + selUser.getName() + " was not found in list of users" );
					}
					
					// selUser is cleared before update() so the next click starts fresh; the
					// refresh shows the new state.
					selUser = null;
					
					passwordPopup.hide();

					update();

				} else {

					PopupsFactory
							.getInstance()
							.updatePasswordPopup(
									ResManager
											.getInstance()
											.getResources()
											.getString(
													"nmpd_error_wrongPassword"),
									null, null, null, null, null, null, null);
				}
			} catch (NumberFormatException ex) {
				PopupsFactory
						.getInstance()
						.updatePasswordPopup(
								ResManager.getInstance().getResources()
										.getString("nmpd_error_wrongPassword"),
								null, null, null, null, null, null, null);
			}

			// Runs after a match, a wrong PIN and non-numeric input alike, so the clicked row is
			// always deselected.
			clearUserSelection();
		}
		
		@Override
		public void onInputCancel() {
			
			PopupsFactory.getInstance().updatePasswordPopup(null, null, null, null, null, null, "lbl_txred", null);
			
			PopupsFactory.getInstance().updatePasswordPopup(null, null, null, null, null, null, "lbl_txgreen", null);
			
			passwordPopup.hide();
			
			clearUserSelection();
		}
	};

	private void clearUserSelection() {
		tableView.getSelectionModel().clearSelection();
	}

	private WorkingTimeTimerTask getDefaultWaiterTimerTask(final User user,
			long startTime, final UserTimeSheet sht) {
		return new WorkingTimeTimerTask(user, startTime, sht) {
			@Override
			public void run() {
				updateTime(getStored() + 1);
				try {
					dataService.storeTimeSheet(getUserTimeSheet());
				} catch (ServiceException e) {
					throw new TemporaryRethrow(e);
				}
				log.debug("Waiter timer task is running and now has "
						+ getStored() + " for " + getUser().getName());
			}
		};
	}

	
	private void showMyHours(User user) {
		
		myHoursView.setData(user);
		switchView(Pages.MY_HOURS);
	}
	
	/**
	 * Show authentication pop up.
	 *  
	 * 
	 * @param destinationPage
	 */
	private void showPasswordPopup(Pages destinationPage) {

		// Saved for pinMineCallback, which reads it once the PIN is accepted.
		this.destinationPage = destinationPage;
		
		List<User> liveUsers = null;
		try {
			liveUsers = dataService.getLiveUsers();
		} catch (ServiceException e) {
			throw new TemporaryRethrow(e);
		}
		
		// With no live users, the PIN popup is not shown; an OK dialog explains instead, and both
		// toggles are deselected on close, returning to the user list.
		if(liveUsers != null && !liveUsers.isEmpty()) {
			passwordPopup = PopupsFactory.getInstance().getPasswordPopup(pinMineCallback);
			passwordPopup.show(Main.getInstance().getMainStage(), passwordPopup.getX(), passwordPopup.getY());
			
		} else {
			noUsersMessageDialog = PopupsFactory.getInstance().getOkConfirmDialog(R.string("myhours_create_user_to_enable"), R.string("btn_ok"), new DialogCallback<Integer>() {

				@Override
				public void onInputFinish(Integer value) {
					noUsersMessageDialog.hide();
					btn_myhours.setSelected(false);
					btn_mysales.setSelected(false);
				}

				@Override
				public void onInputCancel() {
					noUsersMessageDialog.hide();
					btn_myhours.setSelected(false);
					btn_mysales.setSelected(false);
				}
			});
			noUsersMessageDialog.show(Main.getInstance().getMainStage(), noUsersMessageDialog.getX(), noUsersMessageDialog.getY());
			
		}
	}

	/**
	 * Asynchronously loads today's detailed sales report for one user into myReportView.
	 */
	private void showMySales(User user) {

		ReportRunnable reportRunnable = reportFactory.getSalesDetailedRunnable();
		reportRunnable.setCallback(new Callback<ReportBuilder, Void>() {

			@Override
			public Void call(final ReportBuilder reportBuilder) {

				// The report callback may run on the executor thread, so the view is filled on the
				// FX thread.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						myReportView.setData(reportBuilder);
					}
				});

				return null;
			}
		});
		
		// The shared report source must be set before the runnable is queued; both dates are the
		// current moment.
		reportSource.setUsers(new ArrayList<User>(Collections.singletonList(user)));
		reportSource.setFromDate(new Date());
		reportSource.setToDate(new Date());
		TasksManager.getInstance().getCommonExecutorService().execute(reportRunnable);
		// The report view is cleared at once so the previous result is not shown while the new one
		// loads.
		myReportView.clearData();
		switchView(Pages.MY_SALES);
	}

	private void switchView(Pages page) {

		// All three views are hidden and unmanaged first, which takes them out of layout, then
		// only the requested one is restored.
		myHoursView.setVisible(false);
		tableView.setVisible(false);
		myReportView.setVisible(false);

		myHoursView.setManaged(false);
		tableView.setManaged(false);
		myReportView.setManaged(false);
		
		switch(page) {

			case ALL_HOURS:
				tableView.setManaged(true);
				tableView.setVisible(true);
			break;
			case MY_HOURS:
				myHoursView.setManaged(true);
				myHoursView.setVisible(true);
			break;
			case MY_SALES:
				myReportView.setManaged(true);
				myReportView.setVisible(true);
			break;
		}
	}
	
	
	/**
	 * Deselecting both toggles makes the toggle listener switch back to the user list.
	 */
	public void closeMyHours()
	{	
		btn_myhours.setSelected(false);
		btn_mysales.setSelected(false);
	}

	private final DialogCallback<String> pinManHoursCallback = new DialogCallback<String>() {

		@Override
		public void onInputFinish(String value) {

			try {

				User user = null;
				try {
					user = dataService.getUserByPIN(value);
				} catch (ServiceException e) {
					throw new TemporaryRethrow(e);
				}
				
				// The role must equal "Admin" or "Manager" exactly; any other user, or no match,
				// gets the wrong-password message and the popup stays open.
				if (user != null && (user.getRole().equals("Admin") || (user.getRole().equals("Manager")))) {
					passwordPopup.hide();
					manHoursPopup = PopupsFactory.getInstance().getManualHoursPopup(manHoursPopupCallback, user);
					manHoursPopup.show(Main.getInstance().getMainStage(),
							manHoursPopup.getX(), manHoursPopup.getY());
				} else {

					PopupsFactory
							.getInstance()
							.updatePasswordPopup(
									ResManager
											.getInstance()
											.getResources()
											.getString(
													"nmpd_error_wrongPassword"),
									null, null, null, null, null, null, null);
				}
			} catch (NumberFormatException ex) {
				PopupsFactory
						.getInstance()
						.updatePasswordPopup(
								ResManager.getInstance().getResources()
										.getString("nmpd_error_wrongPassword"),
								null, null, null, null, null, null, null);
			}

		}

		@Override
		public void onInputCancel() {
			passwordPopup.hide();
		}
	};
	
	

	private final DialogCallback<String> manHoursPopupCallback = new DialogCallback<String>() {

		@Override
		public void onInputFinish(String value) {
			manHoursPopup.hide();
		}

		@Override
		public void onInputCancel() {
			// Cancelling is handled like finishing, and both only hide the popup.
			onInputFinish(null);
		}
	};
	
	/**
	 * Page requested by the last toggle; set in showPasswordPopup before any PIN check.
	 */
	private Pages destinationPage;
	

	@FXML
	private void manHoursPressed(MouseEvent event)
	{
		
		// Manual hours need at least one live user; otherwise an OK dialog explains and just
		// closes.
		List<User> liveUsers = null;
		try {
			liveUsers = dataService.getLiveUsers();
		} catch (ServiceException e) {
			throw new TemporaryRethrow(e);
		}
		

		
		if(liveUsers != null && !liveUsers.isEmpty()) {
			
			passwordPopup = PopupsFactory.getInstance().getPasswordPopup(pinManHoursCallback);
			passwordPopup.show(Main.getInstance().getMainStage(), passwordPopup.getX(), passwordPopup.getY());
		} else {
			
			noUsersMessageDialog = PopupsFactory.getInstance().getOkConfirmDialog(R.string("manhours_create_user_to_enable"), R.string("btn_ok"), new DialogCallback<Integer>() {

				@Override
				public void onInputFinish(Integer value) {
					noUsersMessageDialog.hide();
				}

				@Override
				public void onInputCancel() {
					noUsersMessageDialog.hide();
				}
			});
			noUsersMessageDialog.show(Main.getInstance().getMainStage(), noUsersMessageDialog.getX(), noUsersMessageDialog.getY());
			
		}
		
	}
	
	
	private final DialogCallback<String> pinMineCallback = new DialogCallback<String>() {

		@Override
		public void onInputFinish(String value) {

			try {
					User user = null; 
					try {
						user = dataService.getUserByPIN(value);
					} catch (ServiceException e) {
						throw new TemporaryRethrow(e);
					}
				
					if (user != null) {
					
						// Only MY_HOURS and MY_SALES open a view; for any other value the popup is
						// hidden and the current view stays.
						switch(destinationPage) {
							case MY_HOURS:
								showMyHours(user);
							break;
							case MY_SALES:
								showMySales(user);
							break;
						}
						
						passwordPopup.hide();
					} else {

					PopupsFactory
							.getInstance()
							.updatePasswordPopup(
									ResManager
											.getInstance()
											.getResources()
											.getString(
													"nmpd_error_wrongPassword"),
									null, null, null, null, null, null, null);
				}
			} catch (NumberFormatException ex) {
				PopupsFactory
						.getInstance()
						.updatePasswordPopup(
								ResManager.getInstance().getResources()
										.getString("nmpd_error_wrongPassword"),
								null, null, null, null, null, null, null);
			}


		}

		@Override
		public void onInputCancel() {
			
			// A toggle is reset only if its view is not already showing, so cancelling a switch
			// keeps the view that was open.
			if(!myHoursView.isVisible())
			btn_myhours.setSelected(false);

			if(!myReportView.isVisible())
			btn_mysales.setSelected(false);

			passwordPopup.hide();
		}
	};


	@Override
	public void update(String... documents) throws ServiceException {
		// Only changes announced as "timesheets" trigger a refresh; other document names are
		// ignored.
		if(Utils.arrayContains(documents, "timesheets"))
			update();
	}
}
