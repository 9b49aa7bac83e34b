/*
 * Builds, caches and reconfigures the JavaFX popups of the application, each defined by an FXML
 * layout on the classpath. The getters fetch a PopupHolder through getCachedPopup or
 * getCachedFullScreenPopup, which load a layout once per path and keep the popup with its
 * controller and a last position. The getter then pushes the caller's data and callback into that
 * controller and places the popup at the saved position; showing it is left to the caller. Both
 * loaders share the path-keyed cache, and every fetch reinstalls the hidden handler that saves the
 * position and reports cancellation to the current callback. The login dialog is instead a new
 * modal Stage on each call, and setAutohidePopup hides a popup after a fixed delay using a
 * scheduled executor.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Notification;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.PaymentMethod;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.PromotionItem;
import com.zaldevik.bl.beans.Question;
import com.zaldevik.bl.beans.Remark;
import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.printing.CashDrawer;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.functions.Consumer;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.initialization.Credentials;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * factory for creation of application dialogs
 */

public class PopupsFactory {
    /**
     * Only setAutohidePopup writes to this logger, at debug level.
     */
    private static final Logger log = LoggerFactory.getLogger(PopupsFactory.class);

    /**
     * Classpath locations of the FXML layouts, resolved through PopupsFactory.class.getResource.
     * Each path is also the key of its holder in popupsCache, so getters that name the same path
     * share one popup and one controller instance.
     */
    private static final String REMARKS_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/RemarkPopup.fxml";
    private static final String USER_INPUT_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/UserInputPopup.fxml";
    private static final String TABLE_NAME_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/TableNamePopup.fxml";
    private static final String PAY_METHOD_EDIT_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/PayMethodEdit.fxml";
    private static final String DISCOUNT_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/DiscountPopup.fxml";
    private static final String QUANTITY_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/NumpadPopup.fxml";
    private static final String PASSWORD_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/PasswordNumpadPopup.fxml";
    private static final String CONFIRMATION_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/ConfirmPopup.fxml";
    private static final String CUSTOM_FOOD_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/DotNumpadPopup.fxml";
    private static final String TIME_PICKER_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/TimepickerPopup.fxml";
    private static final String TIME_ONE_PICKER_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/TimepickerOnePopup.fxml";
    private static final String SUCCESS_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/SuccessPopup.fxml";
    private static final String ERROR_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/ErrorPopup.fxml";
    private static final String COLOR_PICKER_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/ColorpickerPopup.fxml";
    private static final String BILL_STATUS_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/BillstatusPopup.fxml";
    private static final String PAYMENT_METHOD_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/PaymentmethodPopup.fxml";
    private static final String FILTER_USER_METHOD_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/FilterusersPopup.fxml";
    private static final String BILL_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/BillPopup.fxml";
    private static final String PARENT_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/ParentPopup.fxml";
    private static final String OPEN_TICKET_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/OpenticketsPopup.fxml";
    private static final String MOVE_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/MoveDialogue.fxml";
    private static final String TABLE_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/DesksPopup.fxml";
    private static final String MANUAL_HOURS_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/ManualHoursPopup.fxml";
    private static final String CASH_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/CashPopup.fxml";
    private static final String PROMOTE_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/PromotePopup.fxml";
    private static final String SPLITPAY_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/SplitPayMethodPopup.fxml";
    private static final String LOGIN_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/Login.fxml";
    private static final String PASSWORD_RESET_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/PasswordResetPopup.fxml";
    private static final String ACCESERROR_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/AccessErrorPopup.fxml";
    private static final String EMAIL_CONFIRMATION_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/EmailConfirmationPopup.fxml";
    private static final String QUESTIONS_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/QuestionsPopup.fxml";
    private static final String LIST_QUEST_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/ListQuestion.fxml";
    private static final String QUEST_ACTION_POP_UP = "/com/zaldevik/fx/app/view/dialogs/popups/QuestActionPopup.fxml";
    private static final String NOTIFICATIONS_POPUP = "/com/zaldevik/fx/app/view/dialogs/popups/NotificationsDialog.fxml";
    private static final String NEW_NOTIFICATIONS_POPUP = "/com/zaldevik/fx/app/view/dialogs/popups/NewNotificationPopup.fxml";
    private static final String HELP_POPUP = "/com/zaldevik/fx/app/view/dialogs/popups/HelpPopup.fxml";
    private static final String CASH_DRAWER_CONFIG_POPUP = "/com/zaldevik/fx/app/view/dialogs/popups/CashDrawerPrinterInterfaceConfig.fxml";
    private static final String TABLE_FONT_SETTINGS = "/com/zaldevik/fx/app/view/dialogs/popups/TableFontSettings.fxml";
    private static final String QUESTION_TYPE_POPUP ="/com/zaldevik/fx/app/view/dialogs/popups/QuestionTypePopup.fxml";
    private static final String PRINTERS_LIST_POPUP ="/com/zaldevik/fx/app/view/dialogs/popups/PrintersList.fxml";


    // loaded popups keyed by their FXML path
    private final HashMap<String, PopupHolder> popupsCache = new HashMap<>();
    /**
     * Screen size read once through AWT when the factory is constructed. Only
     * getCenteredPopupCoord uses these two fields; compression and full-screen sizing read the
     * primary screen bounds from Main instead.
     */
    private double screenWidth = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
    private double screenHeight = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
    /**
     * Copy of the item last passed to getCustomPriceDialog. Each call replaces it, and
     * getCustomPriceItem returns it to whoever handles the entered price.
     */
    private Item customPriceItem;

    /**
     * Shared factory returned by getInstance. The popup cache is an instance field, so popups
     * cached by one instance are not reachable through a replacement set with setInstance.
     */
    private static PopupsFactory instance;

    /**
     * Delay in milliseconds between a setAutohidePopup call and the automatic hide.
     */
    public final static int AUTOHIDE_TIMER = 3000;
    /**
     * Runs the autohide timers. Its tasks execute on pool threads rather than the JavaFX
     * application thread, which is why the hide itself is posted with Platform.runLater.
     */
    private final ScheduledThreadPoolExecutor timedExecutor = new ScheduledThreadPoolExecutor(3);
    /**
     * Timer most recently scheduled by setAutohidePopup. Together with autohidePopup it lets a
     * repeat call for the same popup cancel the earlier timer.
     */
    private ScheduledFuture autoHideFutureTask;
    /**
     * Popup the latest timer belongs to, compared by identity against the next call's argument.
     */
    private Popup autohidePopup;


    /**
     * Creates the instance on the first call when none has been set, then returns the same object
     * on every later call.
     */
    public static PopupsFactory getInstance() {
        if (instance == null) {
            instance = new PopupsFactory();
        }
        return instance;
    }

    /**
     * Replaces the object returned by getInstance. The previous instance's cache, timers and
     * custom price item do not carry over.
     */
    public static void setInstance(PopupsFactory instance) {
        PopupsFactory.instance = instance;
    }

    /**
     * Centers the pane's preferred size on the AWT screen size. For a 1920 x 1080 screen and a 600
     * x 400 pane the result is ((1920 - 600) / 2, (1080 - 400) / 2) = (660, 340). A pane larger
     * than the screen yields negative coordinates.
     */
    private Point2D.Double getCenteredPopupCoord(Pane gp) {
        double width = gp.getPrefWidth();
        double height = gp.getPrefHeight();
        return new Point2D.Double((screenWidth - width) / 2.0d, (screenHeight - height) / 2.0d);
    }

    /**
     * creates popup to attach comments to bills
     *
     * @param callback - calback object
     */
    public Popup getRemarkPopup(DialogCallback<String> callback, List<Remark> defRemarks, String presetValue) {
        // The holder comes from the cache, so the same RemarkPopupController is reused across
        // calls, and each setter below overwrites what the previous caller left in it.
        final PopupHolder holder;
        final RemarkPopupController controller;
        holder = getCachedPopup(REMARKS_POP_UP, callback);
        controller = (RemarkPopupController) holder.getPopupController();
        controller.setCallback(callback);
        controller.setDefaultRemarks(defRemarks);
        controller.setPresetValue(presetValue);
        // updateFocus runs after the callback, default remarks and preset text are set, so it acts
        // on this call's content.
        controller.updateFocus();
        // Restores the position saved by the hidden handler in getCachedPopup. It starts as the
        // screen center and afterwards follows wherever the popup was when last hidden, for
        // example after the user dragged it.
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    /**
     * creates pop-up to get value of input from user
     *
     * @param callback           - callback object
     * @param header             - header text
     * @param text               - input value
     * @param isEmptyInputAllowed flag for empty values checking
     */
    public Popup getUserInputPopup(InputValidationDialogCallback<String> callback, String header,
                                         String text, boolean isEmptyInputAllowed) {
        // Delegates with password mode off.
        return getUserInputPopup(callback, header, text, isEmptyInputAllowed, false);
    }

    /**
     * creates pop-up to get value of input from user
     *
     * @param callback           - callback object
     * @param header             - header text
     * @param text               - input value
     * @param isEmptyInputAllowed flag for empty values checking
     * @param isPasswordMode password mode
     */
    public Popup getUserInputPopup(InputValidationDialogCallback<String> callback, String header,
                                         String text, boolean isEmptyInputAllowed, boolean isPasswordMode) {
        final PopupHolder holder;
        final UserInputPopupController controller;
        final Popup popup;
        // Cached with this callback, so any hide of the popup reports onInputCancel to it through
        // the handler getCachedPopup installs.
        holder = getCachedPopup(USER_INPUT_POP_UP, callback);
        controller = (UserInputPopupController) holder.getPopupController();
        controller.setPasswordMode(isPasswordMode);
        controller.setCallback(callback);
        controller.setHeaderValue(header);
        controller.setText(text);
        controller.setEmptyInputAllowed(isEmptyInputAllowed);
        // Runs after every setter, so it sees this call's header, text, password mode and
        // empty-input flag rather than those of an earlier use.
        controller.updateControlsState();
        popup=holder.getPopupDialog();
        popup.setX(holder.getPopupLastPosition().getX());
        popup.setY(holder.getPopupLastPosition().getY());
        return popup;
    }

    /**
     * creates pop-up to get tablename number input from user
     */
    public Popup getTableNamePopup(DialogCallback<TableProperty> callback, TableProperty tableProperty) {
        final PopupHolder holder;
        final TablesNamePopupController controller;
        final Popup popup;
        // Passes noCache false explicitly, so this popup is stored and reused like the others.
        holder = getCachedPopup(TABLE_NAME_POP_UP, callback, false);
        controller = (TablesNamePopupController) holder.getPopupController();
        // Focus is reset once here, before the new values arrive, and again by the one-shot
        // WINDOW_SHOWN handler once the window is actually shown.
        controller.resetFocus();
        controller.setValues(tableProperty);
        controller.setCallback(callback);
        popup = holder.getPopupDialog();
        popup.setX(holder.getPopupLastPosition().getX());
        popup.setY(holder.getPopupLastPosition().getY());
        // Added with addEventHandler rather than set, so it runs alongside other WINDOW_SHOWN
        // handlers. It refers to the controller and popup captured by this call.
        popup.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                controller.resetFocus();
                // The handler removes itself on its first run, so each call's handler fires at
                // most once instead of staying attached to the cached popup.
                popup.removeEventHandler(WindowEvent.WINDOW_SHOWN, this);
            }
        });
        return popup;
    }

    /* creates pop-up to get payment method data from user
     *
     * @param callback - callback object
     * @param header   - header text
     * @param payMethodEditData - PayMethodEditData object
     */
    public Popup getPayMethodEditPopup(InputValidationDialogCallback<PayMethodEditController.PayMethodEditData> callback,
                                       String header, PayMethodEditController.PayMethodEditData payMethodEditData) {
        final PopupHolder holder;
        final PayMethodEditController controller;
        final Popup popup;
        // Shares the cache and reuse pattern of the input popup; the callback validates the edited
        // PayMethodEditData.
        holder = getCachedPopup(PAY_METHOD_EDIT_POP_UP, callback);
        controller = (PayMethodEditController) holder.getPopupController();
        controller.setCallback(callback);
        controller.setHeaderValue(header);
        controller.setData(payMethodEditData);
        // Runs after the header and data are set, so the controls start from this call's values.
        controller.updateControlsState();
        popup = holder.getPopupDialog();
        popup.setX(holder.getPopupLastPosition().getX());
        popup.setY(holder.getPopupLastPosition().getY());
        return popup;
    }

    /**
     * get all questions to the user
     * @param callback
     * @param questions
     * @return
     */
    public Popup getListQuestionPopup(DialogCallback<Question> callback, List<Question> questions)
    {
        final PopupHolder holder;
        final Popup popup;
        final ListQuestionController controller;
        // Cached with this callback, so hiding the popup reports onInputCancel to it. The question
        // list replaces the one shown by any earlier caller.
        holder = getCachedPopup(LIST_QUEST_POP_UP, callback);
        controller = (ListQuestionController) holder.getPopupController();
        controller.setCallback(callback);
        controller.setTreeQuest(questions);
        popup = holder.getPopupDialog();
        popup.setX(holder.getPopupLastPosition().getX());
        popup.setY(holder.getPopupLastPosition().getY());
        return popup;
    }

    /**
     * some action with item from quest list
     * @param callback
     * @return
     */
    public Popup getQuestionActionPopup(DialogCallback<Integer> callback)
    {
        final PopupHolder holder;
        final Popup popup;
        final QuestActionPopupController controller;
        // Carries no data of its own; only the callback is refreshed, so the integer action choice
        // goes to the latest caller.
        holder = getCachedPopup(QUEST_ACTION_POP_UP, callback);
        controller = (QuestActionPopupController) holder.getPopupController();
        controller.setCallback(callback);
        popup = holder.getPopupDialog();
        popup.setX(holder.getPopupLastPosition().getX());
        popup.setY(holder.getPopupLastPosition().getY());
        return popup;
    }

    /**
     * get user discound form user
     *
     * @param callback callback object
     * @param discountValue   discount value (current)
     * @param billTotal current bill total
     * @return corresponding popup
     */
    public Popup getDiscountPopup(DiscountPopupController.DiscountCallBack callback, Double discountValue,
                                        Long billTotal, boolean isSettingsDiscount) {
        final PopupHolder holder;
        final DiscountPopupController controller;
        // resetPopup runs between the two setCallback calls, and the discount, bill total and
        // settings flag are applied last, after the reset.
        holder = getCachedPopup(DISCOUNT_POP_UP, callback);
        controller = (DiscountPopupController) holder.getPopupController();
        controller.setCallback(callback);
        controller.resetPopup();
        controller.setCallback(callback);
        controller.setInputValue(discountValue, billTotal, isSettingsDiscount);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    /**
     * get message about access error
     * @param callback
     * @return
     */
    public Popup getAccessErrorPopup(DialogCallback<String> callback, String textError) {
        final PopupHolder holder;
        final AccessErrorPopupController controller;
        // The error text replaces whatever message an earlier use of this shared popup displayed.
        holder = getCachedPopup(ACCESERROR_POP_UP, callback);
        controller = (AccessErrorPopupController) holder.getPopupController();
        controller.setCallback(callback);
        controller.setErrorMsg(textError);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }
    /**
     * get new qty form user
     *
     * @param callback callback object
     * @return corresponding popup
     */
    public Popup getQuantityPopup(DialogCallback<Integer> callback) {
        // No preset value and the default title, shown as a normal popup rather than as a virtual
        // keyboard.
        return getQuantityPopup(null, null,false, callback);
    }

    /**
     * get new qty form user
     *
     * @param value preset value
     * @param message header message
     * @param asVirtualKeyboard should popup be shown as virtual keyboard?
     * @param callback callback object
     * @return corresponding popup
     */
    public Popup getQuantityPopup(Integer value, String message,
                                  boolean asVirtualKeyboard, DialogCallback<Integer> callback) {
        final PopupHolder holder;
        final NumpadPopupController controller;
        holder = getCachedPopup(QUANTITY_POP_UP, callback);
        controller = (NumpadPopupController) holder.getPopupController();
        controller.resetPopup();
        //TODO:css refactoring
        if (!asVirtualKeyboard) controller.addFirstLevelTitleStyle("lbl_txred");
        // A null message falls back to the localized quantity title from the resource bundle.
        if (message == null) {
            controller.setFirstLevelTitle(ResManager.getInstance().getResources().getString("tv_title_numpad_qty"));
        } else {
            controller.setFirstLevelTitle(message);
        }
        // A null value leaves the input as resetPopup left it.
        if (value != null) {
            controller.setInputValue(String.valueOf(value));
        }
        controller.setVirtualNumpad(asVirtualKeyboard);
        // The shield is off here. The password popup uses the same controller class and turns it
        // on.
        controller.setInputShield(false);
        controller.setCallback(callback);
        controller.setQntPopup(true);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }
    /**
     * update qty number form user, may use null messages.
     * need if, than call
     * @param errorText error message
     * @param title1 first level title
     * @param title2 second level title
     * @param title1addcss css to add to first title
     * @param title2addcss css to add to second title
     * @param title1removecss css to remove from first title
     * @param title2removecss css to remove from second title
     */
    public void updateQuantityPopup(String errorText,
                                        String title1, String title2, String title1addcss, String title2addcss,
                                        String title1removecss, String title2removecss) {
        final PopupHolder holder;
        final NumpadPopupController controller;
        // Looks up the quantity popup with no callback. Because getCachedPopup reinstalls the
        // hidden handler on each fetch, after this call a hide no longer calls onInputCancel on
        // the callback given to getQuantityPopup. If the popup was never loaded, this loads it.
        holder = getCachedPopup(QUANTITY_POP_UP);

        controller = (NumpadPopupController) holder.getPopupController();
        // Each null argument leaves that part of the popup unchanged, so a caller can update only
        // the error text or only one title or style.
        if (errorText != null) controller.setErrorText(errorText);
        if (title1 != null) controller.setFirstLevelTitle(title1);
        if (title2 != null) controller.setSecondLevelTitle(title2);
        if (title1addcss != null) controller.addFirstLevelTitleStyle(title1addcss);
        if (title2addcss != null) controller.addSecondLevelTitleStyle(title2addcss);
        if (title1removecss != null) controller.removeFirstLevelTitleStyle(title1removecss);
        if (title2removecss != null) controller.removeSecondLevelTitleStyle(title2removecss);
    }


    /**
     * get password form user
     *
     * @param callback callback object
     * @return corresponding popup
     */
    public Popup getPasswordPopup(DialogCallback<String> callback) {
        final PopupHolder holder;
        final NumpadPopupController controller;
        // Same NumpadPopupController class as the quantity popup, but loaded from its own layout
        // and cached under its own path, so the two popups keep separate state.
        holder = getCachedPopup(PASSWORD_POP_UP, callback);
        controller = (NumpadPopupController) holder.getPopupController();
        controller.setCallback(callback);
        controller.resetPopup();
        //TODO:css refactoring
        controller.addFirstLevelTitleStyle("lbl_txred");
        controller.setFirstLevelTitle(ResManager.getInstance().getResources().getString("tv_title_numpad_password"));
        // The shield is turned on here, unlike in the quantity popup.
        controller.setInputShield(true);
        controller.setCallback(callback);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }
    /**
     * refresh controls of popup with null values to preserve default
     * usage - if errtext is not null and the rest = null  - than means just errtext outside
     * @param errorText error message
     */
    public void updatePasswordPopup(String errorText) {
        // Only the error text changes; titles, styles and the user name title stay as they are.
        updatePasswordPopup(errorText, null, null, null, null, null, null,null);
    }

    /**
     * refresh controls of popup with null values to preserve default.
     * usage - if some params not null - than parameterize controls.
     * @param errorText error message
     * @param title1  first title
     * @param title2  second title
     * @param title1addcss first title add css
     * @param title2addcss second title add css
     * @param title1removecss  first title remove css
     * @param title2removecss  second title remove css
     */
    public void updatePasswordPopup (String errorText,
                                         String title1, String title2, String title1addcss, String title2addcss,
                                         String title1removecss, String title2removecss, String userNameTitle) {
        final PopupHolder holder;
        final NumpadPopupController controller;
        // Like updateQuantityPopup, this reinstalls the hidden handler with no callback, so a
        // later hide no longer reports onInputCancel to the callback passed to getPasswordPopup.
        holder = getCachedPopup(PASSWORD_POP_UP);
        controller = (NumpadPopupController) holder.getPopupController();
        if (errorText != null) controller.setErrorText(errorText);
        if (title1 != null) controller.setFirstLevelTitle(title1);
        if (title2 != null) controller.setSecondLevelTitle(title2);
        if (title1addcss != null) controller.addFirstLevelTitleStyle(title1addcss);
        if (title2addcss != null) controller.addSecondLevelTitleStyle(title2addcss);
        if (title1removecss != null) controller.removeFirstLevelTitleStyle(title1removecss);
        if (title2removecss != null) controller.removeSecondLevelTitleStyle(title2removecss);
        if(userNameTitle!=null) controller.setUserNameTitle(userNameTitle);
    }

    public Popup getYesNoConfirmDialog(final String presetMessage, String confirm,
                                             String decline, DialogCallback<Integer> callback) {
        final PopupHolder holder;
        final ConfirmPopupController controller;
        // The three confirm variants share one cached popup and controller. Each call therefore
        // resets it and then sets every field, passing null for the parts its variant does not
        // use.
        holder = getCachedPopup(CONFIRMATION_POP_UP, callback);
        controller = (ConfirmPopupController) holder.getPopupController();
        controller.setCallback(callback);
        controller.resetPopup();
        // YesNo selects the two-button form; getOkConfirmDialog passes Ok for the single-button
        // form.
        controller.setDialogType("YesNo");
        controller.setCallback(callback);
        controller.setPresetMessage(presetMessage);
        controller.setConfirmBtn(confirm);
        controller.setDeclineBtn(decline);
        controller.setCheckBox(null);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

     public Popup getYesNoCheckDialog(final String presetMessage, String confirm,
                                            String decline, String checkboxText, DialogCallback<Integer> callback) {
        final PopupHolder holder;
        final ConfirmPopupController controller;
        holder = getCachedPopup(CONFIRMATION_POP_UP, callback);
        controller = (ConfirmPopupController) holder.getPopupController();
        controller.setCallback(callback);
        controller.resetPopup();
        controller.setDialogType("YesNo");
        controller.setCallback(callback);
        controller.setPresetMessage(presetMessage);
        controller.setConfirmBtn(confirm);
        controller.setDeclineBtn(decline);
        // Only this variant passes checkbox text; the other two pass null.
        controller.setCheckBox(checkboxText);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    public Popup getOkConfirmDialog(final String presetMessage, String confirm,
                                    DialogCallback<Integer> callback) {
        final PopupHolder holder;
        final ConfirmPopupController controller;
        holder = getCachedPopup(CONFIRMATION_POP_UP, callback);
        controller = (ConfirmPopupController) holder.getPopupController();
        controller.setCallback(callback);
        controller.resetPopup();
        controller.setDialogType("Ok");
        controller.setCallback(callback);
        controller.setPresetMessage(presetMessage);
        controller.setConfirmBtn(confirm);
        // Null decline text, matching the single-button Ok type set above.
        controller.setDeclineBtn(null);
        controller.setCheckBox(null);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    /**
     * creates popup to get item's custom price
     *
     * @return corresponding popup
     */
    public Popup getCustomPriceDialog(Item item, DialogCallback<Long> callback) {
        // Copies the item and replaces its inner item with a clone, so the copy later read through
        // getCustomPriceItem holds its own inner item instead of the object the caller still
        // holds.
        customPriceItem = new Item(item);
        customPriceItem.setItem(item.getItem().clone());
        // Shares the DotNumpad popup with getDoubleInputDialog, so resetPopup below clears the
        // state the other dialog left in the shared controller.
        final PopupHolder holder = getCachedPopup(CUSTOM_FOOD_POP_UP, callback);
        final DotNumpadPopupController controller = (DotNumpadPopupController) holder.getPopupController();
        controller.resetPopup();
        controller.setCallback(callback);
        controller.setFirstLevelTitle(ResManager.getInstance().getResources().getString("prd_products_custom_price_popup_header"));
        // The second title says whether the entered price includes tax, following the menu tax
        // setting read from SettingsStorage at call time.
        controller.setSecondLevelTitle(SettingsStorage.getInstance().isTaxIncludedInMenu()
                ? ResManager.getInstance().getResources().getString("prd_products_custom_price_include_tax")
                : ResManager.getInstance().getResources().getString("prd_products_custom_price_exclude_tax"));
        // The preset price is read from the caller's item, not from the copy.
        controller.setPresetItem(item.getItem().getPrice());
        controller.setClearOnTyping(true);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }


    /**
     * creates popup to get double input
     *
     * @param value   original value
     * @param message message header text
     * @return corresponding popup
     */
    public Popup getDoubleInputDialog(long value, String message,
                                            DialogCallback<Long> callback) {
        // Uses the same cached popup as getCustomPriceDialog but sets only the title, callback and
        // preset. The second title and the clear-on-typing flag are left as resetPopup leaves
        // them.
        final PopupHolder holder = getCachedPopup(CUSTOM_FOOD_POP_UP, callback);
        final DotNumpadPopupController controller = (DotNumpadPopupController) holder.getPopupController();
        controller.resetPopup();
        controller.setCallback(callback);
        controller.setFirstLevelTitle(message);
        controller.setPresetItem(value);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    public Popup getTimepickerPopupDialog(DialogCallback<List<Integer>> callback, List<Integer> values) {
        final PopupHolder holder;
        final TimepickerPopupController controller;
        // With null values the popup stays in its reset state; otherwise the list is loaded
        // through setData, in whatever element order the controller expects.
        holder = getCachedPopup(TIME_PICKER_POP_UP,callback);
        controller = (TimepickerPopupController)holder.getPopupController();
        controller.setCallback(callback);
        controller.resetPopup();
        controller.setCallback(callback);
        if (values == null) controller.resetPopup();
        else controller.setData(values);
        controller.setCallback(callback);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    /**
     * timepicker with fixed step minutes
     * @param callback
     * @param values
     * @param showButtons
     * @param minuteGranularity
     * @return
     */
    public Popup getTimepickerOnePopupDialog(DialogCallback<List<Integer>> callback,
                                                   List<Integer> values, boolean showButtons, int minuteGranularity) {
        final PopupHolder holder;
        final TimepickerOnePopupController controller;
        // The buttons and the minute step are set on every call because the controller is shared.
        // They are applied before setData or the second reset.
        holder = getCachedPopup(TIME_ONE_PICKER_POP_UP,callback);
        controller = (TimepickerOnePopupController)holder.getPopupController();
        controller.setCallback(callback);
        controller.resetPopup();
        controller.setCallback(callback);
        controller.showButtons(showButtons);
        controller.setMinuteGranularity(minuteGranularity);
        if (values == null) controller.resetPopup();
        else controller.setData(values);
        controller.setCallback(callback);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    public Item getCustomPriceItem() {
        // Returns the copy built by the latest getCustomPriceDialog call on this instance, or null
        // if none has run yet.
        return customPriceItem;
    }


    public Popup getSuccessPopUpLabel(String text,double width) {
        final PopupHolder holder;
        final SuccessPopupController controller;
        // No callback is passed, so hiding this popup only records its position.
        holder = getCachedPopup(SUCCESS_POP_UP);
        controller = (SuccessPopupController) holder.getPopupController();
        controller.setMessage(text);
        controller.setWidth(width);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    /**
     * error popup message
     * @param text
     * @param width
     * @param height
     * @return
     */
    public Popup getErrorPopUpLabel(String text,double width, double height) {
        final PopupHolder holder;
        final SuccessPopupController controller;
        // Loads the error layout but drives it through SuccessPopupController, whose message,
        // width and height setters serve both popups. It ignores the saved position and always
        // opens at the screen origin (0, 0).
        holder = getCachedPopup(ERROR_POP_UP);
        controller = (SuccessPopupController) holder.getPopupController();
        controller.setMessage(text);
        controller.setHeight(height);
        controller.setWidth(width);
        holder.getPopupDialog().setX(0);
        holder.getPopupDialog().setY(0);
        return holder.getPopupDialog();
    }

    public Popup getColorpickerPopupDialog(DialogCallback<String> callback,List<String> values, String selColor ) {
        final PopupHolder holder;
        final ColorpickerPopupController controller;
        holder = getCachedPopup(COLOR_PICKER_POP_UP,callback);
        controller = (ColorpickerPopupController)holder.getPopupController();
        controller.resetPopup();
        controller.setData(values, selColor);
        controller.setCallback(callback);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        // getCachedPopup sets autoHide only when it first creates a popup. This false therefore
        // stays on the cached color picker, which no longer closes on outside clicks for any later
        // use.
        holder.getPopupDialog().setAutoHide(false);
        return holder.getPopupDialog();
    }

    public Popup getCashDrawerPrinterInterfaceConfigPopup(PrinterReference printerReference,
                                                          Consumer<CashDrawer> okConsumer,
                                                          Runnable cancelConsumer) {
        final PopupHolder holder;
        final CashDrawerPrinterInterfaceConfigController controller;
        holder = getCachedPopup(CASH_DRAWER_CONFIG_POPUP);
        controller = (CashDrawerPrinterInterfaceConfigController) holder.getPopupController();
        // Reports through consumers instead of a DialogCallback and passes no callback to the
        // cache, so this factory's hidden handler never calls cancelConsumer.
        controller.setConsumer(okConsumer);
        controller.setCancelConsumer(cancelConsumer);
        controller.setPrinterReference(printerReference);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    public Popup getTableFontSettings( Callback<Void,Void> applyCallback) {
        final PopupHolder holder;
        final TableFontSettingsController controller;
        holder = getCachedPopup(TABLE_FONT_SETTINGS);
        controller = (TableFontSettingsController) holder.getPopupController();
        // The controller receives its own popup, and the apply callback is replaced on each call
        // before setData refreshes the controls.
        controller.setPopup(holder.getPopupDialog());
        controller.setApplyCallback(applyCallback);
        controller.setData();
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    public Popup getQuestionTypePopup( Consumer<Question.Type> choiceConsumer, Runnable cancelConsumer) {
        final PopupHolder holder;
        final QuestionTypePopupController controller;
        // Reports through consumers like the cash drawer popup. The cached hidden handler has no
        // callback and only saves the position.
        holder = getCachedPopup(QUESTION_TYPE_POPUP);
        controller = (QuestionTypePopupController) holder.getPopupController();
        controller.setChoiceConsumer(choiceConsumer);
        controller.setCancelConsumer(cancelConsumer);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    /**
     * Bill status popup
     * @param callback
     * @param curBillstatus
     * @return
     */
    public Popup getBillstatusPopupDialog(DialogCallback<BillStatus> callback, BillStatus curBillstatus) {
        final PopupHolder holder;
        final BillstatusPopupController controller;
        // resetPopup runs first, so the status and callback from this call are applied after the
        // reset.
        holder = getCachedPopup(BILL_STATUS_POP_UP, callback);
        controller = (BillstatusPopupController) holder.getPopupController();
        controller.resetPopup();
        controller.setBillStatus(curBillstatus);
        controller.setCallback(callback);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    /**
     * payment method popup
     * @param callback
     * @param paymentMethod
     * @return
     */
    public Popup getPaymentMethodPopupDialog(DialogCallback<Map<PaymentMethod,Long>> callback,
                                             PaymentMethod paymentMethod, long totalValue) {
        final PopupHolder holder;
        final PaymentMethodPopupController controller;
        // The result maps each payment method to a Long amount. The total is passed along with the
        // preselected method.
        holder = getCachedPopup(PAYMENT_METHOD_POP_UP, callback);
        controller = (PaymentMethodPopupController) holder.getPopupController();
        controller.resetPopup();
        controller.setPaymentMethod(paymentMethod,totalValue);
        controller.setCallback(callback);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    public Popup getSplitPayPopupDialog(DialogCallback<Map<PaymentMethod,Long>> callback,
                                             Map<PaymentMethod,Long> curPaymenmethod, long totalSum) {
        final PopupHolder holder;
        final SplitPayMethodPopupController controller;
        // Reports the same method-to-amount map as the single payment popup. The current split and
        // the total are passed in with it.
        holder = getCachedPopup(SPLITPAY_POP_UP, callback);
        controller = (SplitPayMethodPopupController ) holder.getPopupController();
        controller.resetPopup();
        controller.setPaymentMethods(curPaymenmethod, totalSum);
        controller.setCallback(callback);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }


    /**
     * filter people view popup
     * @param callback
     * @return
     */
    public Popup getFilterusersPopupDialog(DialogCallback<List<User>> callback) {
        final PopupHolder holder;
        final FilterusersPopupController controller;
        // Reset before the callback is set. The user list itself arrives later through
        // updateUsersInFilterusersPopupDialog.
        holder = getCachedPopup(FILTER_USER_METHOD_POP_UP,callback);
        controller = (FilterusersPopupController)holder.getPopupController();
        controller.resetPopup();
        controller.setCallback(callback);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    /**
     * update filter people pop-up users list
     * @param users
     */
    public void updateUsersInFilterusersPopupDialog(List<User> users) {
        final PopupHolder holder;
        final FilterusersPopupController controller;
        // Refreshes the user list of the cached filter popup in place. Like the other update
        // methods, it reinstalls the hidden handler without a callback, so a later hide no longer
        // calls onInputCancel for the callback from getFilterusersPopupDialog.
        holder = getCachedPopup(FILTER_USER_METHOD_POP_UP);
        controller = (FilterusersPopupController)holder.getPopupController();
        controller.resetUsers(users);
    }

    /**
     * bill popup
     * @param callback
     * @param selOrder
     * @return
     */
    public Popup getBillPopupDialog(final DialogCallback<Order> callback, Order selOrder) {
        final PopupHolder holder;
        final BillPopupController controller;
        holder = getCachedPopup(BILL_POP_UP, callback);
        controller = (BillPopupController) holder.getPopupController();
        controller.setCallback(callback);
        controller.setBill(selOrder);
        final Popup popupDialog = holder.getPopupDialog();
        popupDialog.setX(holder.getPopupLastPosition().getX());
        popupDialog.setY(holder.getPopupLastPosition().getY());
        // The handler is added, not set, so it runs alongside handlers added by earlier calls. On
        // ESCAPE it closes only an open child popup of the bill and consumes the key; with no
        // child open, the event continues as usual.
        holder.getPopupDialog().addEventHandler(KeyEvent.ANY, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ESCAPE) {
                    Popup openedPopup = controller.getOpenedChildPopup();
                    if (openedPopup != null) {
                        openedPopup.hide();
                        // only the child popup should close on this escape
                        event.consume();
                    }
                }
            }
        });
        // With autoHide off, clicks outside do not close the bill. The setting is made on the
        // cached popup, so it persists for later uses.
        popupDialog.setAutoHide(false);
        return popupDialog;
    }

    /**
     * category tree view popup
     * @param callback
     * @return
     */
    public Popup getParentPopupDialog(DialogCallback<ProductMenuItem> callback) {
        final PopupHolder holder;
        final ParentPopupController controller;
        // Reset first, then the callback, so the category result goes to this caller.
        holder = getCachedPopup(PARENT_POP_UP,callback);
        controller = (ParentPopupController)holder.getPopupController();
        controller.resetPopup();
        controller.setCallback(callback);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    /**
     * open tickets popup
     * @param callback
     * @param orders
     * @return
     */
    public Popup getOpenticketsPopupDialog(DialogCallback<Order> callback, List<Order> orders) {
        final PopupHolder holder;
        final OpenticketsPopupController controller;
        // Reset, callback and order list are applied in that order on the shared controller, so
        // the list shown is always this call's.
        holder = getCachedPopup(OPEN_TICKET_POP_UP,callback);
        controller = (OpenticketsPopupController)holder.getPopupController();
        controller.resetPopup();
        controller.setCallback(callback);
        controller.setData(orders);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    public Popup getQuestionsPopupDialog(List<Question> questions, DialogCallback<List<Answer>> callback) {
        // Both arguments are checked for null, and the question list for emptiness, before any
        // popup is loaded or changed.
        Utils.requireNonNull(questions, callback);
        Utils.requireNonEmpty(questions);
        final PopupHolder holder = getCachedPopup(QUESTIONS_POP_UP, callback);
        final QuestionsPopupController controller = (QuestionsPopupController) holder.getPopupController();
        controller.setCallback(callback);
        controller.setQuestions(questions);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    /**
     * make draggable popup
     * @param popup
     * @param byNode drag by...(node)
     */
    public void makeDraggable(final Popup popup, Node byNode) {
        final Point2D.Double dragDelta = new Point2D.Double();
        // setOnMousePressed and setOnMouseDragged replace any press or drag handlers the node
        // already had. The delta object is shared by both handlers: it is written on press and
        // read on drag.
        byNode.setOnMousePressed(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent mouseEvent) {
                // record a delta distance for the drag and drop operation.
                dragDelta.x = popup.getX() - mouseEvent.getScreenX();
                dragDelta.y = popup.getY() - mouseEvent.getScreenY();
            }
        });
        byNode.setOnMouseDragged(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent mouseEvent) {
                // Example: a popup at (100, 200) pressed at screen point (150, 230) gives delta
                // (-50, -30). Dragging the pointer to (400, 300) moves the popup to (350, 270),
                // keeping the grab point under the pointer.
                popup.setX(mouseEvent.getScreenX() + dragDelta.x);
                popup.setY(mouseEvent.getScreenY() + dragDelta.y);
            }
        });

    }

    /**
     * move bill to
     * @param callback
     * @param order
     * @return
     */
    public Popup getMovePopupDialog(DialogCallback callback, Order order) {
        final PopupHolder holder;
        final MovePopupController controller;
        // A full-screen popup that is not draggable. Unlike the centered popups, no X or Y is set
        // here.
        holder = getCachedFullScreenPopup(MOVE_POP_UP,callback);
        controller = (MovePopupController)holder.getPopupController();
        controller.setCallback(callback);
        controller.resetPopup();
        controller.setOrderFrom(order);
        return holder.getPopupDialog();
    }

    /**
     * table view popup
     * @param liveOrders
     * @param tableNames
     * @param users
     * @param title
     * @param callback
     * @param showOkButton true if need show ok button ( in action move bill to ) ,
     *                     false to handle selected table on card single click (like normal mode )
     * @return
     */
    public Popup getTablePopupDialog(List<Order> liveOrders,
                                           Map<Integer, TableProperty> tableNames,
                                           List<User> users, String title, DialogCallback<Integer> callback,
                                           boolean showOkButton) {
        final PopupHolder holder;
        final DesksPopupController controller;
        holder = getCachedFullScreenPopup(TABLE_POP_UP, callback);
        controller = (DesksPopupController)holder.getPopupController();
        controller.setCallback(callback);
        controller.setData(liveOrders, tableNames, users);
        controller.setTitle(title);
        controller.setOkButtonVisible(showOkButton);
        // Data, title and button visibility are pushed on every call because the cached controller
        // keeps the previous table view; no position is set.
        return holder.getPopupDialog();
    }

    /**
     * manual hours popup for the given user
     * @param user
     * @param callback callback object
     * @return corresponding popup
     */
    public Popup getManualHoursPopup(DialogCallback<String> callback, User user) {
        final PopupHolder holder;
        final ManualHoursPopupController controller;
        // The callback is set before and after the reset, and setEditor then loads the user whose
        // hours are edited.
        holder = getCachedPopup(MANUAL_HOURS_POP_UP, callback);
        controller = (ManualHoursPopupController) holder.getPopupController();
        controller.setCallback(callback);
        controller.resetPopup();
        controller.setCallback(callback);
        controller.setEditor(user);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    /**
     * get popup from cache
     * @param path  popup path
     * @return  corresponding popup
     */
    private PopupHolder getCachedPopup(String path) {
        // No callback, so the hidden handler installed for this fetch only saves the position.
        return getCachedPopup(path, null);
    }

    /**
     * get popup from cache
     * @param path  popup path
     * @param dialogCallback - dialog callback to set onDismiss handler
     * @return  corresponding popup
     */
    private PopupHolder getCachedPopup(String path, DialogCallback dialogCallback) {
        // Cached by default.
        return getCachedPopup(path, dialogCallback, false);
    }

    /**
     * get popup from cache
     * @param path  popup path
     * @param dialogCallback - dialog callback to set onDismiss handler
     * @param noCache - turn off caching
     * @return  corresponding popup
     */
    private PopupHolder getCachedPopup(String path, DialogCallback dialogCallback, boolean noCache) {
        // Cache lookup by layout path. On a miss, the layout is loaded and wrapped once; on a hit,
        // all of that is skipped and only the hidden handler below is refreshed.
        PopupHolder holder = popupsCache.get(path);
        if (holder == null) {
            holder = new PopupHolder();
            // The resource bundle is set before load, so %key references in the FXML resolve to
            // localized text.
            FXMLLoader loader = new FXMLLoader(PopupsFactory.class.getResource(path));
            loader.setResources(ResManager.getInstance().getResources());
            Pane gp = null;
            try {
                gp = loader.load();
            } catch (IOException e) {
                // A load failure goes to DevExceptionHandler and leaves gp null, which the check
                // below meets.
                DevExceptionHandler.handle(e);
            }
            Utils.requireNonNull(gp);
            // Stylesheets are applied by Utils.manageCss from the application and the settings,
            // before any resize.
            Utils.manageCss(gp.getStylesheets(), Main.getInstance(), SettingsStorage.getInstance());
            // Only a pane wider or taller than the primary screen is scaled. Both preferred sizes
            // are multiplied by one factor, so the aspect ratio is kept.
            if (gp.getPrefHeight()>Main.getInstance().getPrimaryScreenBounds().getHeight() ||
                    gp.getPrefWidth()>Main.getInstance().getPrimaryScreenBounds().getWidth()) {
                double cpRate = getompressRate(gp);
                gp.setPrefWidth(gp.getPrefWidth()*cpRate);
                gp.setPrefHeight(gp.getPrefHeight()*cpRate);
            }
            Popup popupDialog = new Popup();
            // The drag handlers sit on the root pane, so dragging anywhere on the popup surface
            // moves it.
            makeDraggable(popupDialog,gp);
            popupDialog.getContent().add(gp);
            // Set only here, at creation. Getters that turn autoHide off change it for every later
            // use of that cached popup.
            popupDialog.setAutoHide(true);
            holder.setPopupDialog(popupDialog);
            // Computed after any scaling, so centering uses the reduced size. The point object is
            // shared with the hidden handler, which overwrites it in place so the next getter call
            // reopens the popup there.
            Point2D.Double lastPoint = getCenteredPopupCoord(gp);
            holder.setPopupLastPosition(lastPoint);
            // The controller declared in the layout. Each getter casts it to the concrete class it
            // expects for that path.
            holder.setPopupController(loader.<Initializable>getController());
            // With noCache the holder is returned but not stored, so the next call for that path
            // loads the layout again and creates a new popup and controller.
            if (!noCache) {
                popupsCache.put(path, holder);
            }
        }
        // always refresh the hidden handler so the last position and the current callback are used
        final Popup popupDialog = holder.getPopupDialog();
        final Point2D.Double lastPoint = holder.getPopupLastPosition();
        // setOnHidden replaces the previous handler, so only the callback of the latest fetch is
        // notified. Getters or setAutohidePopup that set their own onHidden afterwards replace
        // this one in turn.
        popupDialog.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent windowEvent) {
                lastPoint.setLocation(popupDialog.getX(), popupDialog.getY());
                // Called on every hide of this popup whenever a callback was given, with no check
                // of how the popup was closed.
                if (dialogCallback != null) dialogCallback.onInputCancel();
            }
        });
        return holder;
    }

    //calc compress rate to fit sceen
    private double getompressRate (Pane gp) {
        // Fits the pane within 90 percent of the primary screen along its tighter axis. Example:
        // for a 1366 x 768 screen and a 1600 x 900 pane, the rates are 0.85375 and 0.8533; the
        // smaller times 0.9 is 0.768, so the pane becomes 1228.8 x 691.2.
        double RateX = Main.getInstance().getPrimaryScreenBounds().getWidth()/gp.getPrefWidth();
        double RateY = Main.getInstance().getPrimaryScreenBounds().getHeight()/gp.getPrefHeight();
        return Math.min(RateX,RateY)*0.9d;
    }

    /**
     * get popup from cache
     * @param path  popup path
     */
    private PopupHolder getCachedFullScreenPopup(String path) {
        // Used by cacheAllDialogues to preload without a callback.
        return getCachedFullScreenPopup(path, null);
    }

    /**
     * get popup from cache
     * @param path  popup path
     * @param callback dialog callback
     * @return  corresponding popup
     */
    private PopupHolder getCachedFullScreenPopup(String path, DialogCallback callback) {
        // Shares popupsCache with getCachedPopup, so a path must always be fetched through the
        // same variant. Whichever loads it first decides whether it is stored full screen, or
        // compressed and draggable.
        PopupHolder holder = popupsCache.get(path);
        if (holder == null) {
            holder = new PopupHolder();
            FXMLLoader loader = new FXMLLoader(PopupsFactory.class.getResource(path));
            loader.setResources(ResManager.getInstance().getResources());
            Pane gp = null;
            try {
                gp = loader.load();
            } catch (IOException e) {
                DevExceptionHandler.handle(e);
            }
            assert gp != null;
            Utils.manageCss(gp.getStylesheets(), Main.getInstance(), SettingsStorage.getInstance());
            Initializable controller = loader.getController();
            // Sized to the whole primary screen instead of compressed, and no drag handlers are
            // attached.
            gp.setPrefWidth(Main.getInstance().getPrimaryScreenBounds().getWidth());
            gp.setPrefHeight(Main.getInstance().getPrimaryScreenBounds().getHeight());
            Popup popupDialog = new Popup();
            popupDialog.getContent().add(gp);
            popupDialog.setAutoHide(true);
            // Anchoring at the content's top left makes X and Y refer to the pane's own corner.
            popupDialog.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
            // The pane is as large as the primary screen bounds, so the centered point is near the
            // origin. For example, an AWT size of 1920 x 1080 with bounds of 1920 x 1040 gives (0,
            // 20).
            Point2D.Double lastPoint = getCenteredPopupCoord(gp);
            holder.setPopupLastPosition(lastPoint);
            holder.setPopupDialog(popupDialog);
            holder.setPopupController(controller);
            // Always cached; this variant has no noCache option.
            popupsCache.put(path, holder);
        }
        // always refresh the hidden handler so the last position and the current callback are used
        final Popup popupDialog = holder.getPopupDialog();
        final Point2D.Double lastPoint = holder.getPopupLastPosition();
        // Same handler as in getCachedPopup, so the latest callback here is notified through
        // onInputCancel whenever the full-screen popup hides.
        popupDialog.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent windowEvent) {
                lastPoint.setLocation(popupDialog.getX(), popupDialog.getY());
                if (callback != null) callback.onInputCancel();
            }
        });
        return holder;
    }


    /**
     * get cash popup
     * @param callback
     * @param billSum
     * @return
     */
    public Popup getCashPopupDialog(String methodName, Long billSum, DialogCallback<Map<String,Long>> callback
            , int type_dialog) {
        final PopupHolder holder;
        final CashPopupController controller;
        // Fetched without a callback, so hiding the cash popup does not call onInputCancel.
        holder = getCachedPopup(CASH_POP_UP);
        controller = (CashPopupController) holder.getPopupController();
        controller.setCallback(callback);
        // resetPopup takes the dialog type, so the one cached controller serves each kind of cash
        // dialog.
        controller.resetPopup(type_dialog);
        controller.setCallback(callback);
        controller.setMethodName(methodName);
        // The preset input is 0, passed together with the bill sum.
        controller.setInputValue(0l, billSum);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    public Popup getPromotePopupDialog(DialogCallback<PromotionItem> callback
            , PromotionItem promotionItem, ProductMenuItem productMenuItem) {
        final PopupHolder holder;
        final PromotePopupController controller;
        // Also fetched without a callback. The promotion item and its menu item are passed
        // together.
        holder = getCachedPopup(PROMOTE_POP_UP);
        controller = (PromotePopupController) holder.getPopupController();
        controller.setCallback(callback);
        controller.setPromotionItem(promotionItem, productMenuItem);
        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    /**
     * get notification dialog
     * @return
     */
    public Popup getNotificationsPopupDialog() {

        final PopupHolder holder =getCachedPopup(NOTIFICATIONS_POPUP);
        final NotificationsPopupController controller =
                (NotificationsPopupController)holder.getPopupController();
        controller.resetPopup();

        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        // Replaces the handler installed by getCachedPopup, so hiding this popup resets the
        // controller but does not save its position. It reopens at the point saved before the
        // replacement, which is the screen center unless an earlier hide recorded another.
        holder.getPopupDialog().setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent windowEvent) {
                controller.resetPopup();
            }
        });
        return holder.getPopupDialog();
    }

    /**
     * help menu
     * @return
     */
    public Popup getHelpPopup() {
        final PopupHolder holder =getCachedPopup(HELP_POPUP);
        final HelpPopupController controller =
                (HelpPopupController)holder.getPopupController();
        controller.reset();

        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        // The close action hides this cached popup, which runs the hidden handler from
        // getCachedPopup and saves its position. The runnable is replaced on each call.
        controller.setExecuteOnClose(new Runnable() {
            @Override
            public void run() {
                holder.getPopupDialog().hide();
            }
        });
        return holder.getPopupDialog();
    }

    /**
     * new notification dialog
     * @param callback
     * @return
     */
    public Popup getNewNotificationPopupDialog(DialogCallback<Notification> callback) {

        // Cached without a callback, so a plain hide does not reach callback.onInputCancel.
        final PopupHolder holder =getCachedPopup(NEW_NOTIFICATIONS_POPUP);
        final NewNotificationPopupController controller =
                (NewNotificationPopupController)holder.getPopupController();
        controller.setCallback(callback);
        controller.resetPopup();

        holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
        holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
        return holder.getPopupDialog();
    }

    /**
     * preloads the popups into the cache
     */
    public void cacheAllDialogues() {

        // Preloads the listed layouts so later getters find them in the cache. These fetches pass
        // no callback, and the next getter call replaces the handler they install.
        getCachedPopup(REMARKS_POP_UP);
        getCachedPopup(USER_INPUT_POP_UP);
        getCachedPopup(DISCOUNT_POP_UP);
        getCachedPopup(QUANTITY_POP_UP);
        getCachedPopup(PASSWORD_POP_UP);
        getCachedPopup(CONFIRMATION_POP_UP);
        getCachedPopup(CUSTOM_FOOD_POP_UP);
        getCachedPopup(TIME_PICKER_POP_UP);
        getCachedPopup(TIME_ONE_PICKER_POP_UP);
        getCachedPopup(SUCCESS_POP_UP);
        getCachedPopup(ERROR_POP_UP);
        getCachedPopup(COLOR_PICKER_POP_UP);
        getCachedPopup(BILL_STATUS_POP_UP);
        getCachedPopup(PAYMENT_METHOD_POP_UP);
        getCachedPopup(FILTER_USER_METHOD_POP_UP);
        getCachedPopup(BILL_POP_UP);
        getCachedPopup(PARENT_POP_UP);
        getCachedPopup(OPEN_TICKET_POP_UP);
        getCachedPopup(MANUAL_HOURS_POP_UP);
        // These two go through the full-screen loader, because the shared cache keeps whichever
        // form of a path is loaded first.
        getCachedFullScreenPopup(MOVE_POP_UP);
        getCachedFullScreenPopup(TABLE_POP_UP);
        getCachedPopup(CASH_POP_UP);
        getCachedPopup(PROMOTE_POP_UP);
        getCachedPopup(SPLITPAY_POP_UP);
        getCachedPopup(NOTIFICATIONS_POPUP);
        getCachedPopup(NEW_NOTIFICATIONS_POPUP);
    }

    public void setAutohidePopup(final Popup popup) {
        log.debug("autohide method called-----------");
        // Stays null when popup is null, in which case no timer is scheduled.
        ScheduledFuture scheduled = null;
        if (popup != null) {
            // Only a timer for the same popup is cancelled; a timer for another popup keeps
            // running and will still hide that one. cancel(false) lets a timer that is already
            // running finish. Example: calls for one popup at 0 ms and 2000 ms cancel the first
            // timer, so the popup hides at about 5000 ms.
            if (autohidePopup == popup && autoHideFutureTask != null) {
                // A newer message in the same popup gets its own full delay.
                autoHideFutureTask.cancel(false);
            }
            autohidePopup = popup;
            scheduled = timedExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // The popup passed to this call is captured, so a later call does not change
                    // which popup this timer hides.
                    if (popup.isShowing()) {
                        // The timer thread is not the JavaFX application thread, so the hide is
                        // posted to it with Platform.runLater.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                popup.hide();
                                log.debug("we have autohide called-----------");
                            }
                        });
                    }
                }
            }, AUTOHIDE_TIMER, TimeUnit.MILLISECONDS);
            // Remembered so that the next call for this same popup can cancel it.
            autoHideFutureTask = scheduled;
        }
        assert popup != null;
        final ScheduledFuture pendingTask = scheduled;
        // Replaces the hidden handler from getCachedPopup, so for this popup a hide stops saving
        // the position and stops calling onInputCancel until a getter fetches it again. Call this
        // after the getter; otherwise the getter's handler replaces this one.
        popup.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent windowEvent) {
                // A popup closed before the delay ends cancels its own pending timer, so the timer
                // cannot cut short a later showing.
                if (pendingTask != null && !pendingTask.isDone() && !pendingTask.isCancelled()) {
                    pendingTask.cancel(false);
                }
            }
        });
    }

    public Stage getLoginPopupDialog(final DialogCallback<Credentials> callback, Stage parentStage) {
        final Stage loginPopupDialog;

        // A new Stage is built on each call and never cached; this method only builds and
        // positions it, without showing it.
        loginPopupDialog = new Stage();
        // Application-modal: while shown, it blocks input to the application's other windows.
        // JavaFX requires modality, style and owner to be set before the stage is first shown.
        loginPopupDialog.initModality(Modality.APPLICATION_MODAL);
        loginPopupDialog.setResizable(false);
        // The transparent stage style, together with the transparent scene fill below, leaves only
        // the layout itself visible, with no window frame.
        loginPopupDialog.initStyle(StageStyle.TRANSPARENT);
        loginPopupDialog.initOwner(parentStage);
        loginPopupDialog.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/zaldevik/fx/app/resources/icons/logo_vertidian.png")));

        Group root = new Group();
        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        loginPopupDialog.setScene(scene);
        // Loaded fresh on each call, unlike the cached popups, so each dialog gets its own
        // LoginPopupController.
        final FXMLLoader loader = new FXMLLoader(PopupsFactory.class.getResource(LOGIN_POP_UP));

        loader.setResources(ResManager.getInstance().getResources());
        LoginPopupController loginPopupController = null;
        GridPane gp = null;
        try {
            gp = loader.load();
            loginPopupController = loader.getController();
        } catch (IOException e) {
            DevExceptionHandler.handle(e);
        }
        assert gp != null;
        Utils.manageCss(gp.getStylesheets(), Main.getInstance(), SettingsStorage.getInstance());
        root.getChildren().add(gp);
        // Keys are handled on release: ENTER and ESCAPE are forwarded to the controller, and other
        // keys are ignored here.
        gp.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ENTER) {
                    if (loader.getController() != null)
                        ((LoginPopupController) loader.getController()).enterKey();
                } else if (event.getCode() == KeyCode.ESCAPE) {
                    if (loader.getController() != null)
                        ((LoginPopupController) loader.getController()).escapeKey();
                }
            }
        });
        // Centered on the AWT screen size from the grid pane's preferred size; this layout is
        // never compressed.
        Point2D.Double point = getCenteredPopupCoord(gp);
        loginPopupController.setCallback(callback);
        loginPopupDialog.setX(point.getX());
        loginPopupDialog.setY(point.getY());

        return loginPopupDialog;
    }



    /**
     * listview popup
     */
   public Popup getSelectPrinterDialog(Collection<PrinterReference> printerReferences, DialogCallback<PrinterReference> callback) {
       // Fetched without a callback. The printer list, the callback and the popup itself are
       // handed to the controller through init on every call.
       PopupHolder holder = getCachedPopup(PRINTERS_LIST_POPUP );
       PrintersListController listController = (PrintersListController) holder.getPopupController();
       listController.init(printerReferences, callback, holder.getPopupDialog());
       holder.getPopupDialog().setX(holder.getPopupLastPosition().getX());
       holder.getPopupDialog().setY(holder.getPopupLastPosition().getY());
       return holder.getPopupDialog();
   }

}
