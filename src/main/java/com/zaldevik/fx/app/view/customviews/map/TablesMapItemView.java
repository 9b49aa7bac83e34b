/*
 * Draws one table on a floor map as a JavaFX group holding the table's shape and an info label,
 * with the label's position bound to its position strategy. It holds observable table state, such
 * as a waiter call, a bill request, the ticket total, names and an inactivity alert, that other
 * code can set or bind to. A mouse press schedules a 1500 ms task on the shared executor. A
 * release before that task runs counts as a click: it selects the table and notifies the click
 * listener. Otherwise the task fires a LongPressEvent on the JavaFX thread. Selection swaps the
 * shape's fill to a theme-dependent colour and back to the fill captured at construction.
 */
package com.zaldevik.fx.app.view.customviews.map;

import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.fx.app.TasksManager;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.view.customviews.DesksView;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.event.EventType;
import javafx.scene.Group;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;

public class TablesMapItemView extends Group {

  /**
   * Evaluated once when the class loads, so a theme change after that does not alter the selected
   * colour of any table view.
   */
  private static final String SELECTED_FILL_COLOR = SettingsStorage.getInstance().getTheme() == SettingsFacade.LIGHT_THEME
      ? "linear-gradient(#003330, #008880)" : "#2ebade";

  private int tableNumber;
  private Shape fxShape;
  private InfoLabel infoLabel;

  /**
   * Taken from the shape before any selection, so deselecting restores exactly what the shape had
   * when it was passed in.
   */
  private final Paint originalFill;

  /**
   * NONE is fully transparent (alpha 0), while GREEN, YELLOW and RED are opaque pure channel
   * colours.
   */
  public static enum InactivityAlert {
    NONE(new Color(0, 0, 0, 0)),
    GREEN(new Color(0, 1, 0, 1)),
    YELLOW(new Color(1, 1, 0, 1)),
    RED(new Color(1, 0, 0, 1));

    private final Color color;
    InactivityAlert(Color color) {
      this.color = color;
    }
    public Color getColor() {
      return color;
    }
  }

  private final BooleanProperty filled = new SimpleBooleanProperty(this, "filled", false);
  private final BooleanProperty callForWaiter = new SimpleBooleanProperty(this, "callForWaiter", false);
  private final BooleanProperty askForBill = new SimpleBooleanProperty(this, "askForBill", false);
  private final BooleanProperty selectedProperty = new SimpleBooleanProperty(this, "selected", false);

  private final BooleanProperty selfService = new SimpleBooleanProperty(this, "selfService", false);
  private final BooleanProperty live = new SimpleBooleanProperty(this, "live", false);
  private final StringProperty ticketsTotal = new SimpleStringProperty(this, "ticketsTotal", "");
  private final StringProperty tableName = new SimpleStringProperty(this, "tableName", "");
  private final StringProperty username = new SimpleStringProperty(this, "username", "");
  private final StringProperty tableLabel = new SimpleStringProperty(this, "tableLabel", "");
  private final ObjectProperty<InactivityAlert> inactivityAlert = new SimpleObjectProperty(this, "inactivityAlertColor", InactivityAlert.NONE);
  private final BooleanProperty pencilIconVisible = new SimpleBooleanProperty(this, "pencilIconVisible", false);

  /**
   * True from a press until either the release handler or the long-press task clears it. Whichever
   * clears it first decides whether the gesture is a click or a long press. It is written from
   * both the JavaFX thread and the executor thread.
   */
  private boolean mousePressed = false;
  private long mousePressedTs = 0;
  private long mouseReleasedTs = 0;
  /**
   * The pending long-press task from the most recent press; a release cancels it.
   */
  private Future longPressFuture = null;


  private DesksView.OnTableClickListener tableClickListener;

  public void setTableClickListener(DesksView.OnTableClickListener tableClickListener) {
    this.tableClickListener = tableClickListener;
  }

  public TablesMapItemView(int tableNumber, Shape fxShape, SettingsFacade settingsFacade) {
    this.tableNumber = tableNumber;
    this.fxShape = fxShape;

    // Read before the selection listener is attached, so this is the unselected fill.
    this.originalFill = fxShape.getFill();

    getChildren().add(fxShape);

    // The settings choose the label type once; it is not swapped later if the setting changes.
    if(settingsFacade.isShowExtraInfoLabels()){
      infoLabel = new ExtraInfoLabel(this);
    }else {
      infoLabel = new TableNumberInfoLabel(this);
    }

    getChildren().add(infoLabel);

    // The label's translation is bound rather than set, so the strategy's bindings keep it placed
    // as their inputs change.
    LabelPositionStrategy.PointBinding pointBinding =  infoLabel.getLabelPositionStrategy().getPointBinding(infoLabel, this);
    infoLabel.translateXProperty().bind(pointBinding.xProperty());
    infoLabel.translateYProperty().bind(pointBinding.yProperty());

    layout();

    setOnMousePressed(new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent mouseEvent) {
        // The press only arms the gesture. Nothing is selected until release or until the
        // long-press delay ends.
        mousePressed = true;
        mousePressedTs = System.currentTimeMillis();

        //LONG PRESS LISTENER RUN TASK
        longPressFuture = TasksManager.getInstance().getScheduledExecutorService().schedule(new Runnable() {
          @Override
          public void run() {
            // Runs on the executor thread. Clearing the flag before notifying makes the later
            // mouse release do nothing, so a long press never also counts as a click.
            if(mousePressed){
              mousePressed = false;
              notifyLongPress();
            }
          }
        }, 1500, TimeUnit.MILLISECONDS);// //TODO move the value (time hold) to the settings

      }
    });

    setOnMouseReleased(new EventHandler<MouseEvent>(){
      @Override
      public void handle(MouseEvent event) {
        // A release after the long-press task already ran finds the flag cleared and is ignored.
        if(mousePressed) {
          mousePressed = false;

          //TODO resolve the conflict with user long press + confirm window (desenktop)
          mouseReleasedTs = System.currentTimeMillis();
          // Always sets the value to true and never toggles it, so clicking a selected table
          // leaves it selected; only deselect() or the property clears it.
          selectedProperty.setValue(true);

          //if user released - cancel long press scheduled future
          if(longPressFuture != null) {
            // cancel(false) does not interrupt a task that has already started; the mousePressed
            // check inside the task covers that case.
            longPressFuture.cancel(false);
          }

          if(TablesMapItemView.this.tableClickListener != null){
            // The listener receives the table number and a fixed true flag.
            TablesMapItemView.this.tableClickListener.onTableClick(TablesMapItemView.this.getTableNumber(), true); //TODO add permission check
          }
        }
      }
    });

    selectedProperty.addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        // The listener recolours the shape passed to the constructor. It does not use the fxShape
        // field, so setFxShape does not change which shape it recolours.
        if (newValue){
          fxShape.setFill(Paint.valueOf(SELECTED_FILL_COLOR));
        }else{
          fxShape.setFill(originalFill);
        }
      }
    });
  }

  /**
   * The event is fired with this view as both source and target, so handlers registered on this
   * view or its parents receive it. It is fired on the JavaFX thread, as handlers may touch the
   * scene or open dialogs.
   */
  private void notifyLongPress() {
    final LongPressEvent longPressEvent = new LongPressEvent(this, this);
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        fireEvent(longPressEvent);
      }
    });
  }

  /**
   * A waiter call forces selfService to true, but a false call never clears it. For example,
   * setCallWaiter(true, false) followed by setCallWaiter(false, false) leaves selfService true
   * while callForWaiter is false.
   */
  public void setCallWaiter(boolean isCall, boolean isBill){
    callForWaiter.set(isCall);
    askForBill.set(isBill);
    if(isCall){
      selfService.set(true);
    }
  }

  public int getTableNumber() {
    return tableNumber;
  }

  public void setTableNumber(int tableNumber) {
    this.tableNumber = tableNumber;
  }

  public Shape getFxShape() {
    return fxShape;
  }

  public void setFxShape(Shape fxShape) {
    this.fxShape = fxShape;
  }

  public boolean isSelected() {
    return selectedProperty.get();
  }

  public void deselect(){
    selectedProperty.setValue(false);
  }

  public void select(){
    selectedProperty.setValue(true);
  }

  public BooleanProperty selectedProperty() {
    return selectedProperty;
  }

  public String getTicketsTotal() {
    return ticketsTotal.get();
  }

  public StringProperty ticketsTotalProperty() {
    return ticketsTotal;
  }

  public void setTicketsTotal(String ticketsTotal) {
    this.ticketsTotal.set(ticketsTotal);
  }

  public String getTableName() {
    return tableName.get();
  }

  public StringProperty tableNameProperty() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName.set(tableName);
  }

  public String getUsername() {
    return username.get();
  }

  public StringProperty usernameProperty() {
    return username;
  }

  public void setUsername(String username) {
    this.username.set(username);
  }

  public InactivityAlert getInactivityAlert() {
    return inactivityAlert.get();
  }

  public ObjectProperty<InactivityAlert> inactivityAlertProperty() {
    return inactivityAlert;
  }

  public void setInactivityAlert(InactivityAlert inactivityAlert) {
    this.inactivityAlert.set(inactivityAlert);
  }

  public boolean getFilled() {
    return filled.get();
  }

  public BooleanProperty filledProperty() {
    return filled;
  }

  public void setFilled(boolean filled) {
    this.filled.set(filled);
  }

  public boolean getSelfService() {
    return selfService.get();
  }

  public BooleanProperty selfServiceProperty() {
    return selfService;
  }

  public void setSelfService(boolean selfService) {
    this.selfService.set(selfService);
  }

  public boolean getCallForWaiter() {
    return callForWaiter.get();
  }

  public BooleanProperty callForWaiterProperty() {
    return callForWaiter;
  }

  public void setCallForWaiter(boolean callForWaiter) {
    this.callForWaiter.set(callForWaiter);
  }

  public boolean getAskForBill() {
    return askForBill.get();
  }

  public BooleanProperty askForBillProperty() {
    return askForBill;
  }

  public void setAskForBill(boolean askForBill) {
    this.askForBill.set(askForBill);
  }

  public boolean getLive() {
    return live.get();
  }

  public BooleanProperty liveProperty() {
    return live;
  }

  public void setLive(boolean live) {
    this.live.set(live);
  }

  public String getTableLabel() {
    return tableLabel.get();
  }

  public StringProperty tableLabelProperty() {
    return tableLabel;
  }

  public void setTableLabel(String tableLabel) {
    this.tableLabel.set(tableLabel);
  }

  /**
   * LABEL POSITION STRATEGY
   */
  interface LabelPositionStrategy {

    /**
     * Returns the x and y bindings that the constructor binds the label's translateX and
     * translateY to.
     */
    PointBinding getPointBinding(InfoLabel infoLabel, TablesMapItemView targetShape);


    /**
     * A pair of live DoubleBindings. getX and getY return their current values, while the property
     * accessors return the bindings themselves for binding.
     */
    public static class PointBinding {

      private final DoubleBinding x;
      private final DoubleBinding y;

      public PointBinding(DoubleBinding x, DoubleBinding y){
        this.x = x;
        this.y = y;
      }

      public Number getX() {
        return x.get();
      }

      public DoubleBinding xProperty(){
        return x;
      }

      public Number getY() {
        return y.get();
      }

      public DoubleBinding yProperty(){
        return y;
      }
    }
  }

  /**
   * LONG_PRESS has Event.ANY as its supertype, so handlers registered for ANY also receive long
   * presses.
   */
  public static class LongPressEvent extends Event {

    /**
     * Leaves source and target to be filled in by whatever fires the event.
     */
    public LongPressEvent() {
      super(LONG_PRESS);
    }

    public LongPressEvent(Object source, EventTarget eventTarget) {
      super(source, eventTarget, LONG_PRESS);
    }

    public static final EventType<LongPressEvent> LONG_PRESS = new EventType(ANY, "LONG_PRESS");
  }
}
