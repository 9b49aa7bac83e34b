/*
 * Builds the application's top bar. The constructor loads the layout from top_bar.fxml with this
 * pane as its root, looks up the child controls by id, wires their handlers, starts a clock that
 * updates once per second, and queues the restaurant icon load. These steps run in that order
 * because the lookups need the loaded layout and the handlers need the looked-up fields. The
 * finished bar is stored in a static field so other code can reach it. That code then drives the
 * bar through setters for the user count, the restaurant name and icon, the disconnect icon, a
 * blinking notifications button and a connectivity indicator that fades at a set rate.
 */
package com.zaldevik.fx.app.view.customviews;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.util.threading.RunOnExecutor;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.TasksManager;
import com.zaldevik.fx.app.api.services.CouchFileService;
import com.zaldevik.fx.app.initialization.dialogs.FxConnectivityIndicator;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.FileCache;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javafx.animation.FadeTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;
import javafx.util.Duration;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopBarView extends BoxyGridPane {

    private static final Logger log = LoggerFactory.getLogger(TopBarView.class);

    private Label lblRestaurantName;

    private Label lblTimeLabel;

    private Label live_user_label;

    private Label new_version_label;

    private Button helpButton;

    private Button logoutButton;

    private Button minimizeButton;

    private Button notificationsButton;

    private ImageView restaurant_icon;

    private ImageView repl_serv_na_icon;

    private ImageView connectivityIndicatorView;

    private Button getPinCodeButton;
    /**
     * Assigned as the last step of the constructor, so it stays null until a bar has been fully
     * built, and each later construction replaces it.
     */
    @Getter
    private static TopBarView instance;

    /**
     * Replaced by a fresh Timer on each call to setupActiveNotificationsView, because a cancelled
     * Timer cannot schedule new tasks.
     */
    private Timer notificationsTimer = new Timer();

    /**
     * Records which of the two notification style classes is currently on the button, so the blink
     * task knows which one to swap out and the reset path knows whether a reset is needed.
     */
    private boolean notificationButtonIsBlack = true;


    /**
     * Taken from Main once, at construction, and used both for the restaurant details and for the
     * server pin shown on demand.
     */
    private DataService dataService = Main.getDataService();



    public TopBarView() {

        loadFxml();

        lookupControls();

        // The steps above are order-dependent: initControls dereferences fields that
        // lookupControls fills, and those lookups find nothing until loadFxml has built the
        // children.
        initControls();

        // Schedule interval tasks
        TasksManager.getInstance().getScheduledExecutorService()
                .scheduleAtFixedRate(
                        new RunOnExecutor(new Runnable(){
                            @Override
                            public void run() {
                                // Scheduled with no initial delay and a one-second period, so the
                                // label shows the time at once and then refreshes every second.
                                // The update is wrapped in RunOnExecutor with a PlatformExecutor
                                // instead of running bare on the scheduler thread.
                                lblTimeLabel.setText(FormatterUtils.buildFullTimeString(System.currentTimeMillis()));
                            }
                        }, new PlatformExecutor()), 0, 1, TimeUnit.SECONDS);

        initRestaurantIcon();

        // Published only after every control is initialised, so getInstance never returns a
        // half-built bar.
        instance = this;
    }

    private void loadFxml(){
        // Resolved relative to this class's package, so the fxml must sit beside the class in the
        // same resource folder.
        final URL location = getClass().getResource("top_bar.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader(location);
        fxmlLoader.setResources(ResManager.getInstance().getResources());
        // With this pane set as the root, the fxml must use an fx:root element, and the loaded
        // children are added to this pane.
        fxmlLoader.setRoot(this);

        try {
            fxmlLoader.load();
            // The CSS directory from the settings is inserted between the resources folder and the
            // file name, so each theme supplies its own top_bar.css.
            getStylesheets().setAll("/com/zaldevik/fx/app/resources/" + SettingsStorage.getInstance().getCssPath() + "top_bar.css");

        } catch (IOException exception) {
            // Turns a failed load into an unchecked exception, so construction of the bar fails at
            // once.
            throw new RuntimeException(exception);
        }
    }

    /**
     * lookup returns the first node matching the id selector. An id absent from the fxml leaves
     * its field null, and the first use of that field then throws NullPointerException.
     */
    private void lookupControls(){
        lblRestaurantName = (Label)this.lookup("#restaurant_name");
        lblTimeLabel = (Label)this.lookup("#time_label");
        helpButton = (Button)this.lookup("#btn_help");
        logoutButton = (Button)this.lookup("#logout");
        minimizeButton = (Button)this.lookup("#minimize");
        notificationsButton = (Button)this.lookup("#notifications_button");
        new_version_label = (Label)this.lookup("#newversion");
        repl_serv_na_icon=(ImageView) this.lookup("#repl_serv_na_icon");
        restaurant_icon = (ImageView)this.lookup("#restaurant_icon");
        live_user_label = (Label)this.lookup("#live_user_label");
        connectivityIndicatorView = (ImageView)this.lookup("#connectivityIndicator");
        getPinCodeButton = (Button)this.lookup("#getPinCodeButton");
    }

    private void initControls(){
        // Clicking the live-user area switches the main controller to the hours tab. handle cannot
        // throw checked exceptions, so a ServiceException is rethrown wrapped in TemporaryRethrow.
        Node n = this.lookup("#live_user_number_holder");
        n.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                try {
                    Main.getInstance().getMainController().displayHoursTab();
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
            }
        });


        minimizeButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                Main.getInstance().getMainStage().setIconified(true);
            }
        });

        helpButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                Popup helpPopup = PopupsFactory.getInstance().getHelpPopup();
                helpPopup.show(Main.getInstance().getMainStage());
            }
        });

        notificationsButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                PopupsFactory.getInstance().getNotificationsPopupDialog().show(Main.getInstance().getMainStage());
            }
        });

        // The details are fetched synchronously during construction. A ServiceException here
        // aborts the constructor through TemporaryRethrow.
        RestaurantDetails restaurantDetails = null;
        try {
            restaurantDetails = dataService.getRestaurantDetails();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        lblRestaurantName.setText(restaurantDetails.getName());


        // The image is scaled into a 40 by 40 box, keeping its aspect ratio and using smooth
        // filtering.
        connectivityIndicatorView.setImage(new Image(
                getClass().getResourceAsStream("/com/zaldevik/fx/app/resources/icons/connectivity_indicator_icon.png"), 40, 40, true, true));

        // The pin is requested on every click, so the alert always shows the current value. If
        // that request fails, the alert is never shown and only the stack trace is printed.
        getPinCodeButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                ResourcesFacade resources = ResManager.getInstance();

                try {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle(resources.string("pincode.title"));

                    alert.setHeaderText(String.format("%s %s", resources.string("pincode.label"), dataService.getServerPin()));
                    alert.setContentText(resources.string("pincode.content"));

                    alert.showAndWait();
                } catch (ServiceException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * runLater runs the download later on the JavaFX thread, after the constructor has returned. A
     * null result leaves the icon view as the fxml set it.
     */
    private void initRestaurantIcon() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Image image = downloadIcon();

                if (image != null) {
                    setRestaurantIcon(image);
                }
            }
        });
    }

    /**
     * Returns null when the restaurant has no icon, or when fetching or decoding the icon throws;
     * in both cases only a warning is logged. A ServiceException from loading the details still
     * propagates as TemporaryRethrow.
     */
    private Image downloadIcon(){
        RestaurantDetails restaurantDetails = null;
        try {
            restaurantDetails = dataService.getRestaurantDetails();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        Image image = null;

        if(restaurantDetails.getIcon() != null){
            try {
                File iconFile = Utils.getCouchFileFromFileCache(restaurantDetails.getIcon(),
                        new CouchFileService( dataService), FileCache.getInstance());
                image = new Image(iconFile.toURI().toString());
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }

        return image;
    }

    /**
     * Sets the label directly, with no runLater, so callers must already be on the JavaFX thread
     * once the bar is on screen.
     */
    public void setLiveUserCount(int liveUserCount) {
        live_user_label.setText(String.valueOf(liveUserCount));
    }

    /**
     * One handler is shared by the logout button and the new-version label, and it replaces any
     * earlier mouse-click handler on both.
     */
    public void setLogOutListener(EventHandler eventHandler) {
        logoutButton.setOnMouseClicked(eventHandler);
        new_version_label.setOnMouseClicked(eventHandler);
    }


    /**
     * Deferred with runLater, so this can be called from any thread.
     */
    public void setRestaurantName(final String name) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                lblRestaurantName.setText(name);
            }
        });
    }

    /**
     * Scales the icon to a fixed 50-pixel height with its ratio kept. For example, a 200 by 100
     * image is shown at 100 by 50.
     */
    public void setRestaurantIcon(final Image icon) {
        restaurant_icon.setImage(icon);
        restaurant_icon.setSmooth(true);

        final double height = 50.0;
        if(Double.isNaN(height)){
            log.warn("Calculation of restaurant icon size failed: height of top bar is NaN.");
        }else{
            restaurant_icon.setPreserveRatio(true);
            restaurant_icon.setFitHeight(height);
        }
    }

    public void setTestResolutionMode() {
    }

    public void setDisconnectIconVisible( boolean value){
        repl_serv_na_icon.setVisible(value);
    }

    public boolean isDisconnectIconVisible(){
        return repl_serv_na_icon.isVisible();
    }

    /**
     * Each call cancels the previous blink timer first, so at most one blink task runs at a time.
     * When notifications are active, the task fires after 500 ms and then every 500 ms, and on the
     * JavaFX thread it swaps between the black and red style classes. When they are not active, a
     * button left red is set back to black on the caller's thread.
     */
    public void setupActiveNotificationsView(boolean isThereActiveNotifications) {
        if (notificationsTimer != null) {
            notificationsTimer.cancel();
            notificationsTimer = new Timer();
        }

        if (isThereActiveNotifications) {
            notificationsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (notificationsButton) {
                                if (notificationButtonIsBlack) {
                                    notificationsButton.getStyleClass().remove("notificationsButton_black");
                                    notificationsButton.getStyleClass().add("notificationsButton_red");
                                } else {
                                    notificationsButton.getStyleClass().remove("notificationsButton_red");
                                    notificationsButton.getStyleClass().add("notificationsButton_black");
                                }

                                // The flag flips after each swap, so consecutive ticks alternate
                                // black, red, black.
                                notificationButtonIsBlack = !notificationButtonIsBlack;
                            }
                        }
                    });
                }
            }, 500, 500);
        } else {
            if (!notificationButtonIsBlack) {
                notificationsButton.getStyleClass().remove("notificationsButton_red");
                notificationsButton.getStyleClass().add("notificationsButton_black");
                notificationButtonIsBlack = true;
            }
        }
    }

    /**
     * Saturation -1 removes all colour and brightness -0.5 darkens the icon.
     * colorizeDisconnectIcon applies the opposite values.
     */
    public void greyOutDisconnectIcon() {
        ColorAdjust adjust = new ColorAdjust();
        adjust.setSaturation(-1);
        adjust.setBrightness(-.5);
        repl_serv_na_icon.setEffect(adjust);
    }

    /**
     * Fades the indicator from fully transparent to opaque and back, without end, at the
     * indicator's blink rate. A rate of 500 gives 500 ms fading in and 500 ms fading out.
     */
    public void bindConnectivityIndicator(FxConnectivityIndicator connectivityIndicator) {


        final FadeTransition transition = new FadeTransition(Duration.seconds(1), connectivityIndicatorView);
        transition.setCycleCount(Timeline.INDEFINITE);
        transition.setAutoReverse(true);
        transition.setFromValue(0);
        transition.setToValue(1);

        ChangeListener<Number> changeListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // A null or zero rate stops the blinking: the fade is paused and the opacity
                // forced back to 1, so the icon is not left half-faded.
                if(newValue != null && newValue.longValue() != 0) {
                    transition.setDuration(Duration.millis(newValue.longValue()));
                    transition.play();
                }else{
                    transition.pause();
                    connectivityIndicatorView.setOpacity(1);
                }
            }
        };
        connectivityIndicator.blinkRateMsProperty().addListener(changeListener);
        // Calls the listener once with the current rate, so the initial state is applied without
        // waiting for the first change.
        changeListener.changed(null, 0, connectivityIndicator.blinkRateMsProperty().get());


        // Visibility is bound to the indicator, so calling setVisible on this view afterwards
        // would throw, because a bound property cannot be set.
        connectivityIndicatorView.visibleProperty().bind(connectivityIndicator.visibleProperty());
    }

    public void colorizeDisconnectIcon() {
        ColorAdjust adjust = new ColorAdjust();
        adjust.setSaturation(1);
        adjust.setBrightness(.5);
        repl_serv_na_icon.setEffect(adjust);
    }
}
