/*
 * Returns the screen to the tables tab after a per-tab idle delay. onTabChanged records the index
 * of the tab now shown. refreshTimer reads that tab's delay from the security settings and either
 * restarts a one-shot daemon timer or cancels it. When the timer fires, the tab switch runs on the
 * JavaFX thread. At most one timer is live, because each start cancels the previous one.
 */
package com.zaldevik.fx.app;

import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

public class TabSecurityHandler {

  public final static String TAB_SETTINGS = "SettingsTab";
  public final static String TAB_REPORTS  = "RepotsTab";
  public final static String TAB_TICKETS  = "TicketsTab";
  public final static String TAB_PRODUCTS = "ProductsTab";
  public final static String TAB_TABLES   = "TablesTab";
  public final static String TAB_HOURS    = "HoursTab";

  /**
   * The array order must match the tab indexes passed to onTabChanged, because the index selects
   * the delay key by name here.
   */
  static final String[] ALL_TABS = {
      TAB_TABLES, TAB_PRODUCTS, TAB_TICKETS, TAB_REPORTS, TAB_HOURS, TAB_SETTINGS};

  private Optional<Timer> securityTimer = Optional.absent();
  /**
   * Starts at 0, which is the tables tab in the array.
   */
  private int currentTabIndex;
  private final DataService dataService;

  private static TabSecurityHandler instance;
  public static TabSecurityHandler getInstance() {
    if (instance == null) {
      instance = new TabSecurityHandler(Main.getDataService());
    }
    return instance;
  }

  public TabSecurityHandler(DataService dataService) {
    this.dataService = dataService;
  }

  private void startTimer(long delayInSeconds) {

    cancelTimerIfPresent();
    // A daemon timer does not keep the JVM alive on exit; the previous timer is cancelled first,
    // so only the newest schedule can fire.
    final Timer newTimer = new Timer(true);

    newTimer.schedule(new TimerTask() {

      @Override
      public void run() {
        // Timer threads are not the FX thread, so the tab switch is handed to Platform.runLater.
        Platform.runLater(new Runnable() {
          @Override
          public void run() {
            try {
              Main.getInstance().getMainController().displayTablesTab();
            } catch (ServiceException e) {
              // run cannot throw checked exceptions, so ServiceException is wrapped in
              // TemporaryRethrow.
              throw new TemporaryRethrow(e);
            }
          }
        });

      }
    }, delayInSeconds * 1000L);

    securityTimer = Optional.of(newTimer);
  }

  private void cancelTimerIfPresent() {
    if (securityTimer.isPresent()) {
      securityTimer.get().cancel();
    }
  }

  public void refreshTimer() {
    final SecuritySettingsStorage securitySettingsStorage;
    try {
      securitySettingsStorage = dataService.getSecuritySettingsStorage();
    } catch (ServiceException e) {
      throw new TemporaryRethrow(e);
    }
    // A tab with no entry in the delay map counts as 0, which cancels any running timer instead of
    // scheduling one.
    long tabDelay = Optional.fromNullable(
        securitySettingsStorage.getTabDelays().get(ALL_TABS[currentTabIndex])).or(0);

    if (tabDelay != 0) {
      startTimer(tabDelay);
    } else {
      cancelTimerIfPresent();
    }
  }

  public void onTabChanged(int newIndex) {
    // Reselecting the current tab is ignored and leaves a running timer untouched.
    if (newIndex != currentTabIndex) {
      currentTabIndex = newIndex;
      refreshTimer();
    }
  }

  public boolean isDisplayedTab(String tab) {
    int indexOfTab = Arrays.asList(ALL_TABS).indexOf(tab);
    // An unknown tab name gives -1, so it is never reported as displayed.
    return (indexOfTab >= 0) && (indexOfTab == currentTabIndex);
  }
}
