/*
 * Runs the products tab of a point-of-sale screen. A product matrix or a product-code pad feeds
 * items into the current order held by JavaOrderManager, and the open ticket's items are drawn as
 * pooled FXML grid panes inside tmp_order. The fields selItem, selItemDesc and selectedRemarkPos
 * record which row was last clicked: an item, item remark, answer, discount or ticket remark. The
 * quantity, free, discount, remark, remove and switch actions act on that row. Menu and order
 * loading runs on TasksManager executors and returns to the FX thread through Platform.runLater,
 * while a listener on the service event stream reloads the current order when another client
 * changes it. Sending can ask for a PIN first, prints the open ticket per printer, then pushes the
 * order to the server.
 */
package com.zaldevik.fx.app.view;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.LogFacade;
import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.ProductMenuLink;
import com.zaldevik.bl.beans.PromotionItem;
import com.zaldevik.bl.beans.Remark;
import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.TicketStatus;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.courses.Course;
import com.zaldevik.bl.beans.data.SetTablePropertyRequest;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.functions.Consumer;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.service.printing.PrintService;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.SynchronizedRunnable;
import com.zaldevik.fx.app.TasksManager;
import com.zaldevik.fx.app.api.BaseOrderManager;
import com.zaldevik.fx.app.api.JavaOrderManager;
import com.zaldevik.fx.app.api.MenuUtils;
import com.zaldevik.fx.app.api.services.SecurityService;
import com.zaldevik.fx.app.controls.MatrixButton;
import com.zaldevik.fx.app.popups.course.CourseSelectionPopupFactory;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.utils.Slf4jLog;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.customviews.HomeMatrixView;
import com.zaldevik.fx.app.view.customviews.ProductCodePad;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.ErrorDialog;
import com.zaldevik.fx.app.view.dialogs.popups.DiscountPopupController;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Popup;
import javafx.stage.WindowEvent;

import javax.annotation.Nullable;

import org.joda.time.DateTimeUtils;
import org.slf4j.LoggerFactory;

/**
 It is expected, that this controller will be managed by JavaFX
 */
public class ProductsTabController implements Initializable, Updatable {

    // static variables
    private final static LogFacade log = new Slf4jLog(LoggerFactory.getLogger(ProductsTabController.class));
    /**
     * getSelectedQtn returns this value when the custom quantity toggle still shows UNDEF_QTN_TEXT
     * or when no toggle can be read, so an unset custom quantity adds one unit.
     */
    public final static int UNDEF_QTN                   = 1;
    public final static String UNDEF_QTN_TEXT           = "?";

    /**
     * calculateHeight returns one of these two values: ZERO_LINE when the text fits inside the
     * label width, DOUBLE_LINE otherwise.
     */
    public final static double DOUBLE_LINE              = 48.0;
    public final static double ZERO_LINE                = 0.0;

    // for initialization
    private List<ProductMenuItem> baseMenu;
    /**
     * The full product menu from the order manager, used for product-code lookup and saved back
     * whole after an out-off toggle; baseMenu holds its home-matrix subset built by
     * BaseOrderManager.getHomeMatrix.
     */
    private List<ProductMenuItem> totalMenu;

    // for processing events
    private static final String SEL_ITEM_DES_ITEM       = "item";
    /**
     * setSelectedRow stores one of these descriptors in selItemDesc according to the id prefix of
     * the clicked node, and the quantity, free, remove, remark and switch actions check it before
     * acting.
     */
    private static final String SEL_ITEM_DES_IREMARK    = "iremark";
    private static final String SEL_ITEM_DES_IANSWER    = "answer";
    private static final String SEL_ITEM_DES_IDISCOUNT  = "discount";
    private static final String SEL_ITEM_DES_TREMARK    = "tremark";
    /**
     * remarkButtonPressed refuses to open the remark popup only when the order or the open ticket
     * already holds more than this many remarks, so with exactly 6 the popup still opens and a
     * seventh can be added.
     */
    private static final int MAX_REMARKS_COUNT          = 6;

    // for styles which is toggled during selecting/deselecting
    private static final String SELECTED_ITEM_CSS       = "bgwhite_invert";
    /**
     * selectNode and deselectNode swap between SELECTED_ITEM_CSS and this class on item rows and
     * their remark labels.
     */
    private static final String DESELECTED_ITEM_CSS     = "bgwhite";
    private static final String SELECTED_REMARK_CSS     = "bg_black";
    private static final String UNSELECTED_REMARK_CSS   = "bg_cstm_red";

    // selections, components and context
    private JavaOrderManager orderManager;

    // popups
    private Popup remarkPopup;
    /**
     * Each field keeps the last popup of its kind so that its callback can hide it when input
     * ends.
     */
    private Popup discountPopup;
    private Popup passwordPopup;
    private Popup messageDialogue;
    private Popup customPricePopup;

    /**
     * Table number shown by the tab; 0 means no table. updateInfoContent writes it back from the
     * table label whenever that label holds a number.
     */
    int selectedTable;
    /**
     * Menu item last picked on the matrix or code pad, the input of addItemToOrder;
     * selectedProductButton is the matrix button that added it, whose custom colour is reset on
     * the next press.
     */
    ProductMenuItem selectedItem;
    Button selectedProductButton;

    /**
     * switchMode is true while the selected item row is to be replaced by the next picked product
     * instead of having it added; outOffMode is true while a matrix press toggles a product's
     * out-off flag. Both feed the disable binding of changeCourseButton.
     */
    BooleanProperty switchMode = new SimpleBooleanProperty();
    BooleanProperty outOffMode = new SimpleBooleanProperty();

    /**
     * Index of the selected remark in the item's or ticket's remark list, -1 after a non-remark
     * row is chosen; selItem is the item whose row is selected and is null for ticket remarks.
     */
    int selectedRemarkPos;
    ObjectProperty<Item> selItem = new SimpleObjectProperty<>();
    String selItemDesc;

    // GUI
    public enum Mode {
        MATRIX, CODEPAD
    }

    /**
     * Starts as null, so the first switchMode() call takes its else branch and enters CODEPAD.
     */
    private Mode mode;

    // fields
    private Map<String, PromotionItem> promotedItemsMap;

    @FXML private HBox pane_inner_container;
    @FXML private GridPane grd_content;

    @FXML
    private Button btn_codePadToggle;
    @FXML
    private ToggleButton btn_outOff;
    @FXML private Node pane_toggle_btn;
    @FXML private HBox bottom_group;
    @FXML private Button btn_switch;

    /**
     * buttonGrid and productCodePad are never both children of pane_inner_container; switchMode()
     * removes one before inserting the other at index 0.
     */
    @FXML private HomeMatrixView buttonGrid;
    @FXML private ProductCodePad productCodePad;
    @FXML private ScrollPane scroll_pane;
    @FXML GridPane header_pane;
    /**
     * tmp_order holds the seat radio buttons and the item grid panes in display order; vb_tck_rmk
     * holds one label per ticket remark.
     */
    @FXML private VBox tmp_order;
    @FXML private VBox vb_tck_rmk;
    @FXML private HBox hb_ticket_rem;
    /**
     * Quantity toggles whose button text is the quantity; the first toggle is the default and the
     * last one is selected for a custom quantity entered in the quantity popup.
     */
    @FXML private ToggleGroup qtn_btns;
    @FXML private ToggleButton tb_custom_qtn;
    @FXML private Button btn_remark;
    @FXML private Button btn_free;
    @FXML private Button btn_remove;
    @FXML private Button btn_qty;
    @FXML private Button btn_disc;
    @FXML private Button btn_new;
    @FXML private Button btn_name;
    @FXML private Label lbl_table_num;
    @FXML private Label lbl_total;
    @FXML private Label lbl_sub_total;
    @FXML private Label lbl_table_name;
    @FXML private Button btn_ticket_rem;

    @FXML
    private Button changeCourseButton;
    private Popup changeTableNamePopup;
    private Popup productQntPopup;
    private Popup openticketsPopup;


    // other different fields
    private GridPaneHandler gridPanesHandler;
    /**
     * Bill number the order listener was last attached for; update() compares it with the current
     * order's bill number to move the listener when the order changes.
     */
    private long currentOrderId;
    /**
     * Shared click handler installed on every matrix button through buttonGrid.setClickListener.
     */
    private EventHandler<MouseEvent> onMatrixClickListener;

    //fonts
    private static final double FONT_SIZE = 18.0;
    private static final String FONT_FAMILY = "roboto-light";

    // resources
    private Image codePadIcon;

    /**
     * Resets selection and both modes after an order has been sent; with selItem null the
     * changeCourseButton binding keeps that button disabled.
     */
    private void clearContext() {
        selectedItem = null;
        selectedProductButton = null;

        switchMode.set(false);
        outOffMode.set(false);

        selectedRemarkPos = 0;
        selItem.set(null);
        selItemDesc = null;
    }


    /**
     * Icon shown on btn_codePadToggle while the code pad is displayed; codePadIcon is shown in
     * matrix mode.
     */
    private final Image codePadCloseIcon = new Image("com/zaldevik/fx/app/resources/css/icon-close_up.png");

    //Database
    private DataService dataService = Main.getDataService();
    //Streams
    private ServiceEventStream serviceEventStream = Main.getServiceEventStream();

    /**
     * Holds at most one registration on the event stream, keyed by "order" plus the bill number,
     * and each event runs updateOrderTask through a PlatformExecutor.
     */
    private class OrderChangeListener {

        private final ServiceEventStream serviceEventStream;

        private Long orderId = null;
        private ListenerRegistration listenerRegistration = null;

        public OrderChangeListener(ServiceEventStream serviceEventStream) {
            this.serviceEventStream = serviceEventStream;

        }

        /**
         * Any previous registration is removed first, so switching orders never leaves two
         * listeners; null only detaches. For example setOrderId(42L) subscribes to key "order42".
         */
        public void setOrderId(Long orderId) throws ServiceException {

            if (listenerRegistration != null) {
                listenerRegistration.remove();
            }

            if (orderId == null) {
                listenerRegistration = null;
                return;
            }

            listenerRegistration = serviceEventStream.addListener(Order.class, "order" + orderId,
                    new EventListener<Order>() {
                        @Override
                        public void notify(StreamEvent<Order> event) {

                            updateOrderTask.run();

                        }
                    },
                    new PlatformExecutor());
        }
    }
    /**
     * Single instance for the controller; switchUpdateListener is the only code here that changes
     * its order id.
     */
    private ProductsTabController.OrderChangeListener orderChangeListener = new ProductsTabController.OrderChangeListener(serviceEventStream);


    /**
     * Asks for a price and adds or replaces a custom-price item; selectedItem is the row to
     * replace, or null to add. The item actually used is the one returned by
     * PopupsFactory.getCustomPriceItem, not the item argument.
     */
    private void showCustomItemPricePopup(final Item selectedItem, final Item item) {

        customPricePopup = PopupsFactory.getInstance().getCustomPriceDialog(item, new DialogCallback<Long>() {
            @Override
            public void onInputFinish(Long valuePassed) {

                Order current = orderManager.getCurrentOrder();
                // Guarantees a current order before adding, creating one for selectedTable, or for
                // table 0 when none is chosen; an existing order only has its items table redrawn.
                if (current == null && selectedTable == 0) {
                    orderManager.createNewOrderNoSending(0);
                    current = orderManager.getCurrentOrder();
                } else if (current == null) {
                    orderManager.createNewOrderNoSending(selectedTable);
                    current = orderManager.getCurrentOrder();
                } else
                    fullUpdateItemsTable();

                // The item is added only when an order exists and its bill number is not 0;
                // otherwise the popup just closes after the refresh steps below.
                if (!(current == null || current.getBill_number() == 0)) {
                    final Item item = PopupsFactory.getInstance().getCustomPriceItem();
                    // The entered Long is narrowed with intValue before being stored as the price.
                    item.getItem().setPrice(valuePassed.intValue());
                    // Appending a millisecond timestamp makes each custom-price item's description
                    // differ from the others in the ticket.
                    item.getItem().setProduct_description(item.getItem().getProduct_description() + " " + System.currentTimeMillis());
                    boolean hasQuestions = !Utils.isNullOrEmpty(item.getItem().getQuestions());
                    if (hasQuestions) {
                        showQuestionDialogue(selectedItem, item);
                    } else {
                        // In switch mode with a row to replace the new item takes its place;
                        // otherwise it goes to the last open ticket or a new one.
                        if (switchMode.get() && selectedItem != null)
                            replaceItem(selectedItem, item);
                        else
                            orderManager.addItemToLastOpenTicketOrCreateNew(item);
                        updateItemsTable(item);
                        ProductsTabController.this.selItem.set(item);
                        // Selects the last item on the new item's seat so the highlight follows
                        // the item just added.
                        setSelectedLastItem(ProductsTabController.this.selItem.get().getSeat());
                    }
                }

                // Quantity is reset, totals and labels refreshed and the intermediate state pushed
                // with a callback that does nothing.
                setSelectedQtnToDefault();
                updateInfoContent();
                orderManager.sendIntermediateStateToServer(callbackUpdateButton);
                customPricePopup.hide();
            }

            @Override
            public void onInputCancel() {
                customPricePopup.hide();
            }
        });
        // Showing is deferred to a later FX pulse with Platform.runLater.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                customPricePopup.show(Main.getInstance().getMainStage(), customPricePopup.getX(), customPricePopup.getY());
            }
        });
    }



    /**
     * Called once when the FXML is loaded. Promotions load synchronously, while the order manager,
     * menu and last user order load on the update executor before the matrix is filled on the FX
     * thread. orderManager is only assigned inside that background task, so handlers that use it
     * depend on it having run.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        long t0 = System.currentTimeMillis();

        final SettingsStorage settingsStorage = SettingsStorage.getInstance();

        // The hint box appears until the user opens the menu display settings once; the flag is
        // then saved so it never returns.
        if (!settingsStorage.isAccessedMenuDisplaySettings()) {
            buttonGrid.setShowHintBox(true);
            buttonGrid.setProductHintBoxActionHandler(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    Main.getInstance().getMainController().displaySettingsTabMenuDisplaySettings();
                    buttonGrid.setShowHintBox(false);

                    settingsStorage.setAccessedMenuDisplaySettings(true);
                    settingsStorage.save();
                }
            });
        }

        codePadIcon = new Image("com/zaldevik/fx/app/resources/" + SettingsStorage.getInstance().getIconsPath() + "numeric_icon.png");

        // Each ServiceException in this class is wrapped in the unchecked TemporaryRethrow so it
        // can leave methods and callbacks that do not declare it.
        try {
            promotedItemsMap = PromotionItem.buildPromotionMap(dataService.getPromotedItems());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        // instances
        gridPanesHandler = new GridPaneHandler();

        /// tmp_order grows from bottom to top, so we should monitor its height and maintain
        /// scroll bar at the bottom, if it is needed
        tmp_order.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                // The scroll position is moved only when the order content is taller than the
                // viewport.
                if (tmp_order.getHeight() > scroll_pane.getHeight())
                    scroll_pane.setVvalue(newValue.doubleValue());
            }
        });

        // Resolves the button's user data: a ProductMenuLink is resolved through MenuUtils, a
        // ProductMenuItem is used as is, and anything else ends the handler.
        onMatrixClickListener = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                mouseEvent.consume();
                final MatrixButton pressedButton = (MatrixButton) mouseEvent.getSource();
                final Object userData = pressedButton.getUserData();
                final ProductMenuItem currentItem = userData instanceof ProductMenuLink ?
                        ((ProductMenuLink) userData).resolve(MenuUtils.getInstance(), log) :
                        (userData instanceof ProductMenuItem ? (ProductMenuItem) userData : null);
                if (currentItem == null)
                    return;
                log.info("Pressed {} product menu item", currentItem.getDisplayName());

                buttonGrid.setDisplayHomeButton(true);

                // A category opens only when it is not out-off and out-off mode is off; in out-off
                // mode a category press falls to the else branch and toggles its flag.
                if (currentItem.isCategory() && !currentItem.isOutOff() && !outOffMode.get()) {
                    buttonGrid.addToMenuPath(currentItem);
                    buttonGrid.refillMatrixSaveConstrains(currentItem, orderManager.getCurrentOrder(), log);
                    selectedProductButton = null;
                    selectedItem = null;
                } else {
                    // Restores the previous button's colour from the previously selected item, so
                    // this must run before selectedItem is replaced.
                    if (ProductsTabController.this.selectedProductButton != null && ProductsTabController.this.selectedProductButton instanceof MatrixButton) {
                        ((MatrixButton) ProductsTabController.this.selectedProductButton).setCustomColor(ProductsTabController.this.selectedItem.getColor());
                    }
                    ProductsTabController.this.selectedItem = currentItem;

                    // In out-off mode the press toggles the item's out-off flag; otherwise an
                    // out-off item is ignored and selectedProductButton keeps the older button.
                    if (ProductsTabController.this.outOffMode.get()) {
                        setOutOffItem(pressedButton);
                    } else if (!selectedItem.isOutOff()) {
                        addItemToOrder();
                        ProductsTabController.this.selectedProductButton = pressedButton;
                    }
                }
            }
        };

        // Registers the listener that keeps one quantity toggle selected at all times.
        configureToggleButtons();
        buttonGrid.getChildren().removeAll();
        lbl_table_num.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                tableButtonPressed();
            }
        });

        // The order manager, menu and home matrix are obtained off the FX thread; only the grid
        // work inside runLater touches nodes.
        TasksManager.getInstance().executeOnUpdateExecutorService(new Runnable() {
            @Override
            public void run() {
                orderManager = JavaOrderManager.getInstance();
                totalMenu = orderManager.getProductMenuItems();

                baseMenu =  BaseOrderManager.getHomeMatrix(totalMenu);

                // Restores the order the logged-in user was serving before the matrix is filled.
                getLastUserOrder();

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        buttonGrid.setHorizontalCount(SettingsStorage.DEFAULT_MENU_HCOUNT);
                        buttonGrid.setVerticalCount(SettingsStorage.DEFAULT_MENU_VCOUNT);

                        buttonGrid.setClickListener(onMatrixClickListener);
                        buttonGrid.setRoot(baseMenu);

                        buttonGrid.refillWithRoot(log);

                        updateInfoContent();
                        setSelectedLastItem();

                    }
                });
            }
        });

        // The toggle button switches between the matrix and the code pad.
        btn_codePadToggle.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                switchMode();

                log.debug("CodePad button has been pressed!");
            }
        });

        // A click on the container while the code pad is shown returns to the matrix.
        pane_inner_container.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mode == Mode.CODEPAD) {
                    switchMode();
                }
            }
        });

        // Returns a future that is true when the entered code matches a product in totalMenu; the
        // item is added only in that case.
        productCodePad.setValueHandler(new Function<String, ListenableFuture<Boolean>>() {
            @Nullable
            @Override
            public ListenableFuture<Boolean> apply(@Nullable final String input) {
                return TasksManager.getInstance().getCommonExecutorService().submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // This runs on the common executor, not the platform thread, and adds the
                        // item on the platform thread.
                        final ProductMenuItem item = ProductMenuItem.getProductMenuItemByCode(input, totalMenu);
                        if (item != null) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    selectedItem = item;
                                    log.info("Add item {} by product code {}", selectedItem.getDisplayName(), input);
                                    addItemToOrder();
                                }
                            });
                            return true;
                        } else {
                        log.info("Entered product code {} for non existing item", input);
                        }
                        return false;
                    }
                });
            }
        });

        // Keeps keyboard focus on the code pad so typed digits reach it.
        productCodePad.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if(mode == Mode.CODEPAD && !productCodePad.isFocused()) {
                    productCodePad.requestFocus();
                }
            }
        });

        // A second listener on the same group: after a quantity toggle changes, focus returns to
        // the code pad one pulse later.
        qtn_btns.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                if(mode == Mode.CODEPAD && !productCodePad.isFocused()) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            productCodePad.requestFocus();
                        }
                    });
                }
            }
        });

        // Course changes need a selected row and neither out-off nor switch mode.
        changeCourseButton.disableProperty().bind(selItem.isNull().or(outOffMode).or(switchMode));

        updateNameButton();

        log.debug("ProductsTabController initialize took " + (System.currentTimeMillis() - t0) + "ms");
    }

    /**
     * Pins the minimum height to the current height before the graphic changes, so the new icon
     * cannot shrink the button.
     */
    private void switchMode() {
        btn_codePadToggle.setMinHeight(btn_codePadToggle.getHeight());
        if (this.mode == Mode.CODEPAD) {
            log.info("Switching to matrix mode");

            this.mode = Mode.MATRIX;

            final ImageView imageView = new ImageView(codePadIcon);
            imageView.setPreserveRatio(true);
            btn_codePadToggle.setGraphic(imageView);

            pane_inner_container.getChildren().remove(productCodePad);
            pane_inner_container.getChildren().add(0, buttonGrid);
        } else {
            log.info("Switching to product code mode");

            this.mode = Mode.CODEPAD;

            final ImageView imageView = new ImageView(codePadCloseIcon);
            imageView.setPreserveRatio(true);
            btn_codePadToggle.setGraphic(imageView);

            pane_inner_container.getChildren().remove(buttonGrid);
            pane_inner_container.getChildren().add(0, productCodePad);

            productCodePad.requestFocus();
        }
    }

    /**
     * Button label depends on whether table seating is enabled.
     */
    private void updateNameButton() {
        if (SettingsStorage.getInstance().isTableSeatingEnable())
            btn_name.setText(R.string("btn_tables_name_seats"));
        else
            btn_name.setText(R.string("tv_table_name"));
    }

    /**
     * Builds an Item from selectedItem with the selected quantity and seat, applies a promotion,
     * then adds it, replaces the selected row, or opens the custom-price or question popup. Any
     * exception is printed and the quantity reset is skipped.
     */
    private void addItemToOrder() {
        try {
            final Item it = orderManager.buildItem(selectedItem, getSelectedQtn());
            it.setSeat(getCurrentSeat());
            // A promotion discount is set only when the map holds the item name and
            // menuItemIsPromoted accepts the item.
            if (promotedItemsMap.containsKey(it.getItem().getName()))
                if (PromotionItem.menuItemIsPromoted(it.getItem(), promotedItemsMap.get(it.getItem().getName())))
                    it.setDiscount(promotedItemsMap.get(it.getItem().getName()).getDiscount());

            // The row to replace is captured before any later step can change selItem.
            final Item replacedItem = selItem.get();

            // Outside switch mode, items matching the localized custom-price names or tag, or
            // flagged custom-price, go to the price popup and return early; in switch mode only
            // the flag is checked, further down.
            if (!switchMode.get() && (it.getItem().getName().equals(ResManager.getInstance().getResources().getString("prd_products_custom_price_item_food")) ||
                    it.getItem().getName().equals(ResManager.getInstance().getResources().getString("prd_products_custom_price_item_drinks")) ||
                    it.getItem().getName().contains(ResManager.getInstance().getResources().getString("prd_products_custom_item_tag")) ||
                    it.getItem().isCustomPriceEnabled())) {
                showCustomItemPricePopup(null, it);
                return;
            }

            // Creates the current order if needed, for table 0 when none is selected.
            Order current = orderManager.getCurrentOrder();
            if (current == null && selectedTable == 0) {
                orderManager.createNewOrderNoSending(0);
                current = orderManager.getCurrentOrder();
            } else if (current == null) {
                orderManager.createNewOrderNoSending(selectedTable);
                current = orderManager.getCurrentOrder();
            }



            final boolean hasQuestions = !Utils.isNullOrEmpty(it.getItem().getQuestions());

            // Switch mode checks the custom-price flag before questions, so such an item is priced
            // first and replaces the row from the popup.
            if (switchMode.get()) {
                if (it.getItem().isCustomPriceEnabled())
                    showCustomItemPricePopup(replacedItem, it);
                else if (hasQuestions) {
                    showQuestionDialogue(replacedItem, it);
                }
                else {
                    replaceItem(replacedItem, it);
                }
            } else {
                if (hasQuestions)
                    showQuestionDialogue(null, it);
                else {
                    addItem(it);
                }
            }
            // set back to default item qntity
            setSelectedQtnToDefault();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only while out-off mode is on: flips the item's flag and redraws its button. setOff()
     * then toggles the mode back off and re-enables the buttons, so one press handles one product.
     * Finally the whole menu is saved.
     */
    private void setOutOffItem(final MatrixButton pressedButton) {
        selectedItem.setOutOff(!selectedItem.isOutOff());
        pressedButton.setOutOff(selectedItem);
        setOutOff();
        btn_outOff.setSelected(false);

        try {
            dataService.updateMenu(totalMenu);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    /**
     * Reloads the menu, home matrix and promotions on the calling thread, then rebuilds the grid,
     * totals and items table on the FX thread. It renames the running thread, and exceptions are
     * logged and dropped.
     */
    private final SynchronizedRunnable update = new SynchronizedRunnable(new Runnable() {

        @Override
        public void run() {

            Thread.currentThread().setName("ProductsTabUpdateTask");

            try {

                totalMenu = orderManager.getProductMenuItems();
                baseMenu =  BaseOrderManager.getHomeMatrix(totalMenu);

                promotedItemsMap = PromotionItem.buildPromotionMap(dataService.getPromotedItems());

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {

                        buttonGrid.setRoot(baseMenu);
                        buttonGrid.restoreMenuPath(orderManager.getCurrentOrder(), log);
                        updateInfoContent();
                        // Captured before fullUpdateItemsTable, whose clearTableSelection sets
                        // selItem to null; the item is reselected afterwards, or the last item
                        // when none was selected.
                        final Item lastSelected = ProductsTabController.this.selItem.get();
                        fullUpdateItemsTable();
                        if (lastSelected != null)
                            setSelectedItem(lastSelected);
                        else
                            setSelectedLastItem();
                    }
                });
            } catch (final Exception e) {
                log.warn("Exception during update product tab. (ignore)", e);
            }
        }


    });


    /**
     * A call carrying only "common_settings" relabels the name button and returns. Otherwise the
     * order listener follows the current bill number, "menu" starts the background reload, and an
     * empty array refreshes the tab now and then reloads too. Any other set only maintains the
     * listener.
     */
    @Override
    public void update(final String... documents) throws ServiceException {

        // For example update("common_settings") returns here, while update("common_settings",
        // "menu") falls through to the menu reload.
        if (Utils.arrayContains(documents, "common_settings") && documents.length == 1){
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    ProductsTabController.this.updateNameButton();
                }
            });
            return;
        }


        //maintain order listener
        if(orderManager.getCurrentOrder() != null){
            // On a new bill number the listener detaches from the old one, unless it is 0, and
            // attaches to the new one.
            if(currentOrderId != orderManager.getCurrentOrder().getBill_number()) {

                switchUpdateListener(currentOrderId, orderManager.getCurrentOrder().getBill_number());

                currentOrderId = orderManager.getCurrentOrder().getBill_number();

            }
        }

        if (Utils.arrayContains(documents, "menu")) {
            log.debug("Updating menu");
            //this also takes care of invoking back on the platform thread at the end
            TasksManager.getInstance().executeOnUpdateExecutorService(update);
        } else if (documents != null && documents.length == 0) {
            log.debug("External update");
            updateInfoContent();
            // Selection is captured before the rebuild clears it and restored after.
            final Item lastSelectedItem = ProductsTabController.this.selItem.get();
            fullUpdateItemsTable();
            if (lastSelectedItem != null)
                setSelectedItem(lastSelectedItem);
            else
                setSelectedLastItem();
            if(orderManager.getCurrentOrder() != null)
                setupTotalTicketsRemark(orderManager.getCurrentOrder().getRemarks());
            // After the immediate refresh, the same background task reloads menu and promotions
            // and redraws again on the FX thread.
            TasksManager.getInstance().executeOnUpdateExecutorService(update);
        }
    }

    /**
     * Restores the order the logged-in user is serving when the user, the stored order id and the
     * order all exist and the order's table is not 0; otherwise the current order is left alone.
     */
    public void getLastUserOrder(){

        final User currentUser = SettingsStorage.getInstance().getCurrentlyLoggedUser();
        if (currentUser == null || currentUser.getCurrently_served_order() == User.NO_CURRENTLY_SERVED)
            return;

        Order o = orderManager.getOrderById(currentUser.getCurrently_served_order());
        if (o == null || o.getTable() == 0)
            return;

        orderManager.setCurrentOrder(o);
        fullUpdateItemsTable();
    }

    /**
     * When the selected toggle is clicked again the group loses its selection; the previous toggle
     * is reselected one pulse later and the custom text reset to "?".
     */
    private void configureToggleButtons() {
        qtn_btns.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                if (newValue == null) {
                    // keep a quantity toggle always selected
                    final Toggle t = oldValue;
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            qtn_btns.selectToggle(t);
                            tb_custom_qtn.setText(UNDEF_QTN_TEXT);
                        }
                    });
                }
            }
        });
    }

    private void setCustomQnt(final int custom){
        tb_custom_qtn.setText(String.valueOf(custom));
    }

    /**
     * Result of the custom-quantity popup: the last toggle is selected and shows the value, so
     * getSelectedQtn returns it for the next added item; cancel restores the default toggle.
     */
    public final DialogCallback<Integer> qntCallback = new DialogCallback<Integer>() {
        @Override
        public void onInputFinish(Integer value) {
            productQntPopup.hide();
            qtn_btns.selectToggle(qtn_btns.getToggles().get(qtn_btns.getToggles().size() - 1) );
            setCustomQnt(value);
        }

        @Override
        public void onInputCancel() {
            productQntPopup.hide();
            setSelectedQtnToDefault();
        }
    };

    @FXML
    private void showQtnDialog() {
            // The default is restored first, so a cancelled popup leaves quantity 1 selected.
            setSelectedQtnToDefault();
            productQntPopup = PopupsFactory.getInstance().getQuantityPopup(qntCallback);
            productQntPopup.show(Main.getInstance().getMainStage(), productQntPopup.getX(), productQntPopup.getY());
    }

    /**
     * Reloads the order whose id was stored by switchUpdateListener. When both the fetched and
     * current order are null, the current order is cleared. When both exist and the fetched one is
     * newer, for example 1200 against 1000, it is adopted or replaced by a new order on the same
     * table. Equal or older times are ignored.
     */
    private final UpdateOrderTask updateOrderTask = new UpdateOrderTask(new Runnable() {
        @Override
        public void run() {

            Order order = null;
            try {
                order = dataService.getOrderById(updateOrderTask.getOrderId());
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }

            final Order current = orderManager.getCurrentOrder();

            if (Utils.isAllNull(order, current)) {
                orderManager.setCurrentOrder(null);
                fullUpdateItemsTable();
                updateInfoContent();
            } else if (Utils.isAllNonNull(current, order) && current.getLast_update_time() < order.getLast_update_time()) {
                log.debug("Current order was updated by another user.");

                // A fetched order whose bill status is no longer LIVE is not shown; a fresh order
                // is started for the same table.
                if (!BillStatus.LIVE.equals(order.getBill_status())) {
                    orderManager.createNewOrderNoSending(order.getTable());
                } else {
                    orderManager.setCurrentOrder(order);
                }

                fullUpdateItemsTable();
                updateInfoContent();
            }
        }
    });

    /**
     * A bill number of 0 means none. Detaching clears the registration without using the id;
     * attaching stores the id for updateOrderTask and subscribes. For example (5, 0) only
     * detaches, (0, 7) attaches to 7, and setOrderId removes any old registration either way.
     */
    private void switchUpdateListener(final long orderIdToDetach, final long orderIdToAttach) throws ServiceException {
        if (orderIdToDetach != 0)
            orderChangeListener.setOrderId(null);

        if (orderIdToAttach != 0) {
            updateOrderTask.setOrderId(orderIdToAttach);
            orderChangeListener.setOrderId(orderIdToAttach);
        }
    }

    /**
     * Set order to observe from other places
     */
    public void setOrderToListen(long orderId) throws ServiceException {
        // Attach only; setOrderId already removes any registration held for another order.
        switchUpdateListener(0, orderId);
    }

    /**
     * Switches to the order picked in the open-tickets popup when it differs from the current one,
     * moving the listener to it before redrawing; the same order only closes the popup.
     */
    private final DialogCallback<Order> openTicketPopupCallback = new DialogCallback<Order>() {

        @Override
        public void onInputFinish(final Order value) {
            try {
                if (orderManager.getCurrentOrder() == null || !orderManager.getCurrentOrder().equals(value)) {

                    if (orderManager.getCurrentOrder() != null)
                        switchUpdateListener(orderManager.getCurrentOrder().getBill_number(), 0);

                    orderManager.setCurrentOrder(value);

                    switchUpdateListener(0, orderManager.getCurrentOrder().getBill_number());

                    fullUpdateItemsTable();
                    updateInfoContent();
                }
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
            setSelectedQtnToDefault();

            openticketsPopup.hide();
        }

        @Override
        public void onInputCancel() {
            if (openticketsPopup != null) {
                openticketsPopup.hide();
            }
            setSelectedQtnToDefault();
        }
    };

    @FXML
    private void handleTickets() {

        // Open order ids plus the current order's; the HashSet keeps the current one from
        // appearing twice, and the popup lists orders in set iteration order.
        final HashSet<Long> orderIds = orderManager.getOpenOrdersNum();

        if (orderManager.getCurrentOrder() != null) {
            orderIds.add(orderManager.getCurrentOrder().getBill_number());
        }

        final List<Order> orders = new ArrayList<>();

        for (Long orderId : orderIds) {
            orders.add(orderManager.getOrderById(orderId));
        }

        openticketsPopup = PopupsFactory.getInstance().getOpenticketsPopupDialog(openTicketPopupCallback, orders);
        openticketsPopup.show(Main.getInstance().getMainStage(), openticketsPopup.getX(), openticketsPopup.getY());
    }

    /**
     * The selected property's bean is the ToggleButton itself, whose text is the quantity. "?"
     * maps to 1, and a NullPointerException, as when no toggle is selected, also gives 1; any
     * other text must parse as an int.
     */
    public int getSelectedQtn() {
        try {
            final ToggleButton tb = (ToggleButton) qtn_btns.getSelectedToggle().selectedProperty().getBean();
            final String text = tb.getText();
            return text.equals(UNDEF_QTN_TEXT) ? UNDEF_QTN : Integer.parseInt(text);
        }
        catch (NullPointerException ex) {
            return UNDEF_QTN;
        }
    }

    /**
     * Selects the first toggle only when another one is selected; the custom text is reset one
     * pulse later.
     */
    public void setSelectedQtnToDefault() {
        if (qtn_btns.getSelectedToggle() != qtn_btns.getToggles().get(0)) {
            qtn_btns.selectToggle(qtn_btns.getToggles().get(0));
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    tb_custom_qtn.setText(UNDEF_QTN_TEXT);
            }});
        }
    }

    /**
     * Does nothing without an open ticket holding items. A numbered table is sent directly; table
     * 0 first asks for a table. A free table takes this order, while a table that already has an
     * order receives this order's tickets as described below.
     */
    private void sendOrder(final boolean forceBill) {


        final List<Ticket> tickets = orderManager.getCurrentOrder().getTickets();
        if (orderManager.getOpenTicket() == null
                || tickets.isEmpty()
                || orderManager.getOpenTicket().getItems() == null
                || orderManager.getOpenTicket().getItems().isEmpty()) {
            return;
        }

        if (orderManager.getCurrentOrder().getTable() != 0) {
            sendToServer(true, forceBill);
        } else {
            popupDialog = createAndShowPopupDialog(new DialogCallback<Integer>() {
                @Override
                public void onInputFinish(final Integer value) {

                    Utils.hidePopupIfNotNull(popupDialog);

                    final Order sourceOrder = orderManager.getCurrentOrder();

                    try {
                        // Items are adjusted to the chosen table's seat count before any ticket
                        // moves.
                        sourceOrder.moveExtraItemToAll(dataService.getTableProperty(value).getCountSeats());
                    } catch (ServiceException e) {
                        throw new TemporaryRethrow(e);
                    }

                    Order destinationOrder = orderManager.getOrderByTable(value);
                    if (destinationOrder == null) {
                        sourceOrder.setTable(value, SettingsStorage.getInstance());
                        sendToServer(true, forceBill);
                    } else {

                        Ticket openTicket = sourceOrder.getOpenTicket();

                        // The source's open ticket is printed and marked sent here, so
                        // sendToServer is later told not to send an open ticket again.
                        if (openTicket != null)
                            sendTicket(openTicket);

                        List<Ticket> tickets = destinationOrder.getTickets();

                        openTicket = destinationOrder.getOpenTicket();

                        // The destination's open ticket is taken out, the source tickets are
                        // appended, and it is added back last, so its unsent items stay open.
                        // The source's open ticket was sent just above.
                        if (openTicket != null)
                            tickets.remove(openTicket);

                        tickets.addAll(sourceOrder.getTickets());

                        if (openTicket != null)
                            tickets.add(openTicket);

                        orderManager.setCurrentOrder(destinationOrder);

                        final boolean sendOpenTicket = false;
                        sendToServer(sendOpenTicket, forceBill);
                    }
                }

                @Override
                public void onInputCancel() {
                    Utils.hidePopupIfNotNull(popupDialog);
                    // Cancelling the table choice also logs the current user out.
                    SettingsStorage.getInstance().setCurrentlyLoggedUser(null);
                }
            });
        }
    }

    /**
     * Checks the entered PIN, logs the user in, and makes them the waiter of the current order and
     * of its OPEN tickets before sending. forceBill is set by showPasswordDialog before each
     * showing, since one instance serves every send.
     */
    private class PinCallback implements DialogCallback<String>{

        private boolean forceBill;

        public void setForceBill(boolean forceBill) {
            this.forceBill = forceBill;
        }

        @Override
        public void onInputFinish(String value) {

            // Input of the wrong length never reaches the lookup; the popup shows the
            // authorization error and stays open.
            if (value == null || value.length() != SettingsStorage.PIN_LENGTH) {
                PopupsFactory.getInstance().updatePasswordPopup(ResManager.getInstance().getResources().getString("sett_users_auth_err_message"), null, null, null, null, null, null, null);
                return;
            }

            User currentUser = null;
            try {
                currentUser = dataService.getUserByPIN(value);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }

            // The user must exist and the numeric PIN must match the stored one; otherwise the
            // wrong-password message is shown.
            if (currentUser != null && currentUser.getPin() == Integer.parseInt(value)) {
                SettingsStorage.getInstance().setCurrentlyLoggedUser(currentUser);
                final Order currentOrder = JavaOrderManager.getInstance().getCurrentOrder();
                if (currentOrder != null) {

                    long waiterId = currentUser.getNumericId();

                    currentOrder.setWaiter_id(waiterId, SettingsStorage.getInstance());

                    for (Ticket ticket : currentOrder.getTickets()) {
                        if (TicketStatus.OPEN.equals(ticket.getTicketStatus())) {
                            ticket.setWaiterId(waiterId);
                        }
                    }
                }
                passwordPopup.hide();

                sendOrder(forceBill);
            } else {
                PopupsFactory.getInstance().updatePasswordPopup(
                        ResManager.getInstance().getResources().getString("nmpd_error_wrongPassword"),
                        null, null, null, null, null, null, null);
            }
        }

        @Override
        public void onInputCancel() {
            if (passwordPopup != null) {
                passwordPopup.hide();
            }

        }
    }

    private final PinCallback passwordCallback = new PinCallback();

    private void showPasswordDialog(boolean forceBill) {
        this.passwordCallback.setForceBill(forceBill);

        passwordPopup = PopupsFactory.getInstance().getPasswordPopup(passwordCallback);
        passwordPopup.show(Main.getInstance().getMainStage(), passwordPopup.getX(), passwordPopup.getY());
    }

    @FXML
    protected void sendBtnPressed(ActionEvent event) {
        final Button b = (Button)event.getSource();
        // Only the button with id "btn_send_and_bill" asks for the bill after sending.
        final boolean forceBill = b.getId().equals("btn_send_and_bill");
        // Nothing happens without a current order, a ticket, and items on the current ticket.
        if (orderManager.getCurrentOrder() == null
                || orderManager.getCurrentOrder().getTickets() == null
                || orderManager.getCurrentOrder().getTickets().isEmpty()
                || orderManager.getItemsCurrentTicket() == null
                || orderManager.getItemsCurrentTicket().isEmpty()) {
            return;
        }

        log.info("Send button pressed, force bill {} for order ID {} on table {}",
                forceBill,
                orderManager.getCurrentOrder().getId(),
                orderManager.getCurrentOrder().getTable());

        SecurityService securityService = new SecurityService(dataService);

        // A PIN is asked when the security service requires it for the "Products - Send Button"
        // action; the send then runs from PinCallback.
        if (securityService.getAskPinForAction("Products - Send Button")) {
            showPasswordDialog(forceBill);
        } else {
            sendOrder(forceBill);
        }
    }

    /**
     * Sets the logged-in waiter and item layout on the ticket and prints every entry of the order
     * manager's printer map. Print failures surface through an error dialog callback run on a
     * PlatformExecutor. The ticket becomes SENDED once the print requests are submitted, without
     * waiting for their futures.
     */
    private static void sendTicket(Ticket ticket) {
        Objects.requireNonNull(ticket);

        final User user = SettingsStorage.getInstance().getCurrentlyLoggedUser();
        if (user != null) {
            ticket.setWaiterId(user.getNumericId());
        }

        ticket.organizeItems(SettingsStorage.getInstance().isTableSeatingEnable(), MenuUtils.getInstance());

        final PrintService printService = Main.getPrintService();
        try {
            for (Map.Entry<PrinterReference, Order> printEntry : JavaOrderManager.getInstance().getSortedByPrinters().entrySet()) {
                final PrinterReference reference = printEntry.getKey();
                final Order printOrder = printEntry.getValue();
                final ListenableFuture future = printService.print(printOrder, PrintDocumentType.ORDER, reference);

                Futures.addCallback(future, ErrorDialog.callback("print.error.title")
                        .message(Exception.class, R.string("print.error.failed.send_order", printOrder.getTable(), reference.getName())).build(), new PlatformExecutor());
            }
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        ticket.setTicketStatus(TicketStatus.SENDED);
    }

    /**
     * Prints the open ticket when asked, stamps the order, and pushes it without delay. The remark
     * clearing, listener detach and context reset after the push call run at once, not in
     * onFinish.
     */
    private void sendToServer(boolean sendOpenTicket, final boolean forceBill) {
        if (sendOpenTicket) {
            final Ticket openTicket = orderManager.getOpenTicket();
            if (openTicket != null) {
                sendTicket(openTicket);
            }
        }

        // The new update time lets updateOrderTask on other clients see this version as newer.
        orderManager.getCurrentOrder().setLast_update_time(DateTimeUtils.currentTimeMillis());

        orderManager.getCurrentOrder().organiseTicketsByTicketStatus();

        // Captured before the callback, since onFinish may switch the current order to another
        // one.
        final Order orderToSend = orderManager.getCurrentOrder();
        orderManager.sendIntermediateStateToServerNoDelay(new JavaOrderManager.Callback() {

            @Override
            public void onFinish() {
                log.debug("Order has been sent to server.");

                SettingsStorage.getInstance().setCurrentlyLoggedUser(null);
                Main.getInstance().getMainController().getTablesTab().addOrderToTableMatrix(orderToSend);

                // After sending, the next unsent live order becomes current if there is one;
                // otherwise the tables tab opens at selectedTable.
                Order ord = orderManager.getLastNotSendedOrderFromLive();
                if (ord != null) {
                    orderManager.setCurrentOrder(ord);

                    setSelectedTable(orderManager.getCurrentOrder().getTable());

                    try {
                        switchUpdateListener(0, orderManager.getCurrentOrder().getBill_number());
                    } catch (ServiceException e) {
                        throw new TemporaryRethrow(e);
                    }

                    updateInfoContent();
                    fullUpdateItemsTable();
                    setSelectedLastItem();
                }
                else{
                    try {
                        Main.getInstance().getMainController().displayTablesTab(selectedTable);
                    } catch (ServiceException e) {
                        throw new TemporaryRethrow(e);
                    }
                }
                // Send-and-bill continues straight into the tables tab's bill action.
                if (forceBill) {
                    Main.getInstance().getMainController().getTablesTab().getController().billButtonPressed(new Event(EventType.ROOT));
                }
            }
        });
        setupTotalTicketsRemark(null);
        try {
            switchUpdateListener(orderManager.getCurrentOrder().getBill_number(), 0);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        clearContext();
    }

    @FXML
    public void changeCourse() {
        // Only reachable with changeCourseButton enabled, which its binding allows only while
        // selItem is set.
        final Course course = new CourseSelectionPopupFactory(JavaOrderManager.getInstance().getCourses(),
                selItem.get().getCourse()).create(Main.getInstance().getMainStage()).get();
        selItem.get().setCourse(course);
        orderManager.sendIntermediateStateToServer();
        updateItemsTable(selItem.get());
    }

    @FXML
    private void delAll() {
        log.info("Del all button pressed");
        // Deletes every item, redraws, refreshes totals and pushes the state.
        orderManager.deleteAllItems();
        fullUpdateItemsTable();
        updateInfoContent();
        orderManager.sendIntermediateStateToServer();
    }

    /**
     * Clears only the previous item's highlight, draws the row, then selects it and refreshes
     * totals.
     */
    private void updateTabWithItem(final Item item) {
        clearItemSelectionLight();
        updateItemsTable(item);
        setSelectedItem(item);
        updateInfoContent();
    }

    /**
     * The model change and push happen at once, the redraw later on the FX thread. This path runs
     * in switch mode, so setSwitchMode turns the mode off and re-enables the buttons.
     */
    private void replaceItem(final Item oldItem, final Item newItem) {
        orderManager.replaceItem(oldItem, newItem);
        orderManager.sendIntermediateStateToServer();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                updateTabWithItem(newItem);
                setSwitchMode();
            }
        });
    }

    private void addItem(final Item item) {
        orderManager.addItemToLastOpenTicketOrCreateNew(item);
        orderManager.sendIntermediateStateToServer();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                updateTabWithItem(item);
            }
        });
    }

    private Popup questionDialog;

    /**
     * Attaches the chosen answers to the item, then replaces selectedItem when given, or adds the
     * item otherwise; cancel drops the item.
     */
    private void showQuestionDialogue(final Item selectedItem, final Item item) {

        Objects.requireNonNull(item);

        questionDialog = PopupsFactory.getInstance().getQuestionsPopupDialog(item.getItem().getQuestions(), new DialogCallback<List<Answer>>() {
            @Override
            public void onInputFinish(final List<Answer> value) {
                item.setAnswers(value);
                if (selectedItem != null)
                    replaceItem(selectedItem, item);
                else
                    addItem(item);

                Utils.hidePopupIfNotNull(questionDialog);

            }

            @Override
            public void onInputCancel() {
                Utils.hidePopupIfNotNull(questionDialog);
            }
        });

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                questionDialog.show(Main.getInstance().getMainStage(), questionDialog.getX(), questionDialog.getY());
            }
        });

    }

    /**
     * Rebuilds the ticket remark labels with ids "tlrm0", "tlrm1" and so on, which setSelectedRow
     * parses back into selectedRemarkPos.
     */
    private void setupTotalTicketsRemark(List<String> remarks) {
        if (remarks == null || remarks.isEmpty()) {
            vb_tck_rmk.getChildren().clear();
        } else {
            vb_tck_rmk.getChildren().clear();
            for (int i = 0; i < remarks.size(); i++) {
                final Label remark = new Label(remarks.get(i));
                remark.setId("tlrm" + String.valueOf(i));
                remark.setMaxWidth(Double.MAX_VALUE);
                remark.setTextAlignment(TextAlignment.CENTER);
                remark.getStyleClass().add("lbl_txwhite");
                remark.getStyleClass().add("font_bold");
                remark.getStyleClass().add("txt_size_20");
                remark.getStyleClass().add("bg_cstm_red");
                remark.setAlignment(Pos.CENTER);
                remark.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        setSelectedRow(mouseEvent);
                    }
                });
                vb_tck_rmk.getChildren().add(remark);
            }
        }
    }


    /**
     * A null item redraws only ticket remarks. Otherwise the item's pane is found by id "reuse"
     * plus its index, or taken from the pool and inserted by seat, before labels and the remark
     * area are rebuilt. For index 2 the pane is "reuse2", the item group "2" and remark labels
     * "r2r0", "r2r1".
     */
    private void updateItemsTable(final Item item) {
        if (item == null) {
            setupTotalTicketsRemark(orderManager.getCurrentOrder().getRemarks());
            return;
        }

            final List<Item> itemsInCurrent = orderManager.getItemsCurrentTicket();
            if (itemsInCurrent == null) {
                log.warn("Current order is empty.");
                return;
            }

            final int indexOfCurrentItem = itemsInCurrent.indexOf(item);
            GridPane gridpReusable = (GridPane)tmp_order.lookup("#reuse" + String.valueOf(itemsInCurrent.indexOf(item)));

            if (gridpReusable == null) {
                gridpReusable = gridPanesHandler.getGridPane(indexOfCurrentItem);
                gridpReusable.setId("reuse" + String.valueOf(indexOfCurrentItem));

            //------- generating gridItemsHb to display -------//
                final GridPane itemGroup = (GridPane)gridpReusable.lookup("#item_grp");

                itemGroup.setId(String.valueOf(indexOfCurrentItem));
                itemGroup.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        setSelectedRow(mouseEvent);
                    }
                });
                insertPane(gridpReusable, item.getSeat());
            }

            //This updates the label in the grid as well
            updateItem(gridpReusable, item);

            //------- generating grdRemk to display -------//
            final VBox remarksBoxes = (VBox)gridpReusable.lookup("#remarks");
        // The remarks box loses its old labels and style classes each time, so repeated updates
        // never pile up labels.
        remarksBoxes.getChildren().clear();
        remarksBoxes.getStyleClass().clear();
        remarksBoxes.getStyleClass().add("remarks");

            //-------now for selectors--------

            deselectItem(item);
            // Remarks, answers and the discount are appended in that order below the item.
            createItemRemark(item, indexOfCurrentItem, remarksBoxes);
            createItemAnswers(item, indexOfCurrentItem, remarksBoxes);
            createItemDiscount(item, indexOfCurrentItem, remarksBoxes);

            // ---------- checking if selected item
            if (item == selItem.get()) {

                // An item row highlights the whole item; for a remark, answer or discount row only
                // the item group with id equal to the index is highlighted again.
                if (SEL_ITEM_DES_ITEM.equals(selItemDesc))
                    selectItem(item);
                else {
                    final Node itemNode = gridpReusable.lookup("#" + indexOfCurrentItem);
                    selectNode(itemNode);
                }
            }
    }

    /**
     * Fills the title, quantity and price labels; a course adds its abbreviation in the course
     * colour through an inline text-fill style, and no course hides it.
     */
    private void updateItem(final GridPane itemPane, final Item item) {

        //-------general info about item--------
        Label labelTtl = (Label)itemPane.lookup("#lbl_ttl");
        labelTtl.setWrapText(true);
        labelTtl.setText(item.getItem().getText());

        final Label courseAbbrev = (Label)itemPane.lookup("#courseAbbrev");

        if (item.getCourse() != null) {
            courseAbbrev.setVisible(true);
            courseAbbrev.setText(item.getCourse().getAbbreviation());
            courseAbbrev.setStyle(String.format("-fx-text-fill: %s", item.getCourse().getColor()));
        } else
            courseAbbrev.setVisible(false);

        Label labelQnt = (Label)itemPane.lookup("#lbl_qnt");
        labelQnt.setText(String.valueOf(item.getQuantity()));

        Label labelPrc = (Label)itemPane.lookup("#lbl_prc");
        labelPrc.setText(item.getTotalString());

    }

    /**
     Generating no remark if null
     */
    private void createItemRemark(final Item item,final int indexOfCurrentItem, final VBox remarksBox) {
        if (item.getRemark() != null) {
            for (int i = 0; i < item.getRemark().size(); i++) {
                final Label remark = new Label();
                // Id "r" + item index + "r" + remark index, e.g. "r3r1"; setSelectedRow splits it
                // on "r" into "", "3", "1".
                remark.setId("r" + String.valueOf(indexOfCurrentItem + "r" + i));
                remark.setWrapText(true);
                remark.setText(item.getRemark().get(i));
                remark.setMaxWidth(Double.MAX_VALUE);
                remark.setMaxHeight(Double.MAX_VALUE);
                remark.setTextAlignment(TextAlignment.CENTER);
                remark.setAlignment(Pos.CENTER);
                remark.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        setSelectedRow(mouseEvent);
                    }
                });
                remark.getStyleClass().addAll("info_table");
                remarksBox.getChildren().add(remark);
            }
        }
    }

    /**
     Generating no answers if null
     */
    private void createItemAnswers(final Item item, final int indexOfCurrentItem, final VBox remarksBox) {
        if (item.getAnswers() != null) {
            for (int i = 0; i < item.getAnswers().size(); i++) {
                final Answer answer = item.getAnswers().get(i);
                final Label remark = new Label(answer.toString());
                // Id like "ans2ans0"; setSelectedRow splits on "ans" and uses only the item index.
                remark.setId("ans" + String.valueOf(indexOfCurrentItem + "ans" + i));

                remark.setMaxWidth(Double.MAX_VALUE);
                remark.setMaxHeight(Double.MAX_VALUE);
                remark.setTextAlignment(TextAlignment.CENTER);
                remark.setAlignment(Pos.CENTER);
                remark.getStyleClass().addAll("info_table");
                remark.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        setSelectedRow(mouseEvent);
                    }
                });

                remarksBox.getChildren().add(remark);
            }
        }
    }

    /**
     * No label for a null or zero discount. The text names the discount automatic or manual, then
     * shows the percent and the saved amount (totalNet minus total) / 100.0; totals of 1000 and
     * 800 pass 2.0 to formatPrice. Its id "dsc4" splits on "dsc" to give item 4.
     */
    private void createItemDiscount(final Item item,final int indexOfCurrentItem, final VBox remarksBox){
        if (item.getDiscount() == null || item.getDiscount() == 0)
            return;
        final Label remark = new Label();
        remark.setId("dsc" + String.valueOf(indexOfCurrentItem));

        StringBuilder builder = new StringBuilder();

        if (promotedItemsMap.containsKey(item.getItem().getName())
                && PromotionItem.menuItemIsPromoted(item.getItem(), promotedItemsMap.get(item.getItem().getName()))) {
            builder.append(R.string("product_autodiscount"));
        } else {
            builder.append(R.string("product_discount"));
        }

        builder.append(FormatterUtils.formatIntPercent(item.getDiscount()))
                .append("/")
                .append(FormatterUtils.formatPrice((item.getTotalNet() - item.getTotal())/100.0));
        remark.setText(builder.toString());

        remark.setMaxWidth(Double.MAX_VALUE);
        remark.setMaxHeight(Double.MAX_VALUE);
        remark.setWrapText(true);
        remark.setTextAlignment(TextAlignment.CENTER);
        remark.setAlignment(Pos.CENTER);
        remark.getStyleClass().add("lbl_txred");
        remark.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent mouseEvent) {
                setSelectedRow(mouseEvent);
            }
        });

        remarksBox.getChildren().add(remark);
    }

    /**
     * Nothing is deleted when the current ticket has no item list.
     */
    private void deleteItemAndUpdateItemsTableFromIt(final Item selectedItem) {

        final List<Item> itemsCurrent = orderManager.getItemsCurrentTicket();
        if (itemsCurrent == null)
            return;
        orderManager.deleteItem(selectedItem);
        fullUpdateItemsTable();
    }

    /**
     * Clears tmp_order and, with seating on, adds seat radios for the current table, or
     * TableProperty.DEFAULT_SEATS without an order. Each open-ticket item then gets pooled pane k,
     * fresh ids, labels and remark area, and is inserted under its seat. Ticket remarks follow and
     * selection is cleared.
     */
    private void fullUpdateItemsTable(){

        tmp_order.getChildren().clear();

        if (SettingsStorage.getInstance().isTableSeatingEnable()) {
            int countOfSeats = TableProperty.DEFAULT_SEATS;
            final Order currentOrder = orderManager.getCurrentOrder();
            if (currentOrder != null) {
                try {
                    countOfSeats = dataService.getTableProperty(currentOrder.getTable()).getCountSeats();
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
            }
            // getCurrentSeat is evaluated before addSeats replaces seatsGroup, so the seat chosen
            // on the old radios stays selected.
            addSeats(countOfSeats, getCurrentSeat());
        }

        log.debug("Updating full order");

        if (orderManager.getCurrentOrder() == null) {
            setupTotalTicketsRemark(null);
            return;
        }

        final Ticket currentTicket = orderManager.getOpenTicket();
        if (currentTicket == null) {
            log.debug("Order haven't open ticket");
            return;
        }

        final List<Item> itemsInCurrent = currentTicket.getItems();
        if (itemsInCurrent == null)
            return;

        for (int k = 0; k < itemsInCurrent.size(); k++) {
            Item item = itemsInCurrent.get(k);
            // indexOf gives the first equal item, which equals k unless an earlier item in the
            // list is equal to this one.
            final int indexOfItemInCrrentTicket = itemsInCurrent.indexOf(item);
            // getGridPane returns the same pooled pane for the same index, so a rebuild reuses
            // panes instead of loading FXML again.
            final GridPane gridpRoot = gridPanesHandler.getGridPane(k);
            final GridPane gridp = (GridPane)gridpRoot.lookup("#item_grp");
            gridpRoot.setId("reuse" + String.valueOf(indexOfItemInCrrentTicket));
            Objects.requireNonNull(gridp);
            gridp.setId(String.valueOf(indexOfItemInCrrentTicket));
            gridp.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    setSelectedRow(mouseEvent);
                }
            });

            updateItem(gridp, item);

            final VBox remarksBoxes = (VBox)gridpRoot.lookup("#remarks");
            remarksBoxes.getChildren().clear();
            remarksBoxes.getStyleClass().clear();
            remarksBoxes.getStyleClass().add("remarks");

            createItemRemark(item, indexOfItemInCrrentTicket, remarksBoxes);
            createItemAnswers(item, indexOfItemInCrrentTicket, remarksBoxes);
            createItemDiscount(item, indexOfItemInCrrentTicket, remarksBoxes);

            insertPane(gridpRoot, item.getSeat());

        }
        this.setupTotalTicketsRemark(orderManager.getCurrentOrder().getRemarks());

        // The rebuild ends with no selection; callers that want one back capture it first.
        clearTableSelection(null);
    }

    /**
     Selects the item, item remark, answer, discount or ticket remark row whose node was clicked,
     detected by the prefix of the node id.
     */
    private void setSelectedRow(MouseEvent mouseEvent) {
        // The event is consumed so it does not travel on to parent handlers, and earlier
        // highlights are cleared before the new one.
        mouseEvent.consume();
        clearTableSelection(null);
        Node node = (Node)mouseEvent.getSource();

        final String id = node.getId();

        // The prefixes "r", "tlrm", "ans" and "dsc" do not overlap, and a plain numeric id falls
        // to the item branch at the end.
        if (id.indexOf("r") == 0) {
            String[] arr = id.split("r");
            int itemId = Integer.parseInt(arr[1]);
            selectedRemarkPos = Integer.parseInt(arr[2]);
            selItem.set(orderManager.getItemsCurrentTicket().get(itemId));
            selItemDesc = SEL_ITEM_DES_IREMARK;
            selectNode(node);
        } else if (id.indexOf("tlrm") == 0) {
            node.getStyleClass().remove("bg_cstm_red");
            node.getStyleClass().add("bg_black");
            // "tlrm3" gives remark position 3; ticket remarks are highlighted by swapping red for
            // black, not with the item classes.
            selectedRemarkPos = Integer.parseInt(id.replace("tlrm", ""));
            selItem.set(null);
            selItemDesc = SEL_ITEM_DES_TREMARK;
        } else if (id.indexOf("ans") == 0) {
            final String[] arr = id.split("ans");
            int itemId = Integer.parseInt(arr[1]);
            selectedRemarkPos = -1;
            selItem.set(orderManager.getItemsCurrentTicket().get(itemId));
            selItemDesc = SEL_ITEM_DES_IANSWER;
            selectNode(node);
        } else if (id.indexOf("dsc") == 0) {
            final String[] arr = id.split("dsc");
            int itemId = Integer.parseInt(arr[1]);
            selectedRemarkPos = -1;
            selItem.set(orderManager.getItemsCurrentTicket().get(itemId));
            selItemDesc = SEL_ITEM_DES_IDISCOUNT;
            selectNode(node);
        } else {
            selItem.set(orderManager.getItemsCurrentTicket().get(Integer.parseInt(id)));
            selItemDesc = SEL_ITEM_DES_ITEM;
            selectedRemarkPos = -1;
            selectItem(selItem.get());
        }

    }

    private void setSelectedItem(Item item) {
        selItem.set(item);
        selItemDesc = SEL_ITEM_DES_ITEM;
        selectedRemarkPos = -1;
        selectItem(selItem.get());
    }

    private void setSelectedLastItem() {
        setSelectedLastItem(0);
    }

    /**
     * Selects the last item on the given seat, seat 0 by default. Nothing happens without items,
     * or while the node for the last index is not yet in tmp_order. With seats [1, 0, 1] and seat
     * 1 the third item is chosen.
     */
    private void setSelectedLastItem(final int seat ) {

        clearTableSelection(null);

        final List<Item> itemsCurrent = orderManager.getItemsCurrentTicket();

        if (itemsCurrent == null)
            return;

        final Node lastItemNode = tmp_order.lookup("#" + (itemsCurrent.size() - 1));

        if (lastItemNode == null)
            return;

        final Item lastItem = getLastItem(itemsCurrent, seat);

        if (lastItem != null)
            setSelectedItem(lastItem);
    }

    /**
     * Returns null when no item sits on that seat.
     */
    private Item getLastItem(final List<Item> itemsCurrent, final int seat) {
        return Iterables.getLast(Iterables.filter(itemsCurrent, new Predicate<Item>() {
            @Override
            public boolean apply(@Nullable Item input) {
                return input.getSeat() == seat;
            }
        }), null);
    }

    /**
     * Idempotent: the selected class is added once and the deselected class removed.
     */
    private static void selectNode(final Node node) {
        ObservableList<String> style = node.getStyleClass();
        if (style.contains(DESELECTED_ITEM_CSS)) {
            style.remove(DESELECTED_ITEM_CSS);
        }
        if (!style.contains(SELECTED_ITEM_CSS)) {
            style.add(SELECTED_ITEM_CSS);
        }
    }

    private static void deselectNode(final Node node) {
        ObservableList<String> style = node.getStyleClass();
        if (style.contains(SELECTED_ITEM_CSS)) {
            style.remove(SELECTED_ITEM_CSS);
        }
        if (!style.contains(DESELECTED_ITEM_CSS)) {
            style.add(DESELECTED_ITEM_CSS);
        }
    }

    /**
     * Finds the pane "reuse" plus the item's index and applies the action to its item group and to
     * each remark, answer and discount label. An item not in the current ticket, or a pane not yet
     * drawn, is skipped.
     */
    private void performActionWithItem(Item item, Consumer<Node> action) {
        final List<Item> itemsCurrent = orderManager.getItemsCurrentTicket();

        if (itemsCurrent == null)
            return;

        final int index = itemsCurrent.indexOf(item);
        if (index != -1) {
            Node selectedItemGroup = tmp_order.lookup("#reuse" + index);
            if (selectedItemGroup != null) {
                action.accept(selectedItemGroup.lookup("#" + index));
                final Node remarksNode = selectedItemGroup.lookup("#remarks");
                if (remarksNode instanceof Pane) {
                    final Pane remarksPane = (Pane) remarksNode;
                    for (Node child : remarksPane.getChildren()) {
                        action.accept(child);
                    }
                }
            }
        }
    }

    private void selectItem(Item item) {
        performActionWithItem(item, new Consumer<Node>() {
            @Override
            public void accept(final Node input) {
                selectNode(input);
            }
        });
    }


    private void deselectItem(Item item) {
        performActionWithItem(item, new Consumer<Node>() {
            @Override
            public void accept(final Node input) {
                deselectNode(input);
            }
        });
    }

    /**
     * Resets selected (black) ticket remarks back to red.
     */
    private void deselectTicketRemarks() {
        for (Node child : vb_tck_rmk.getChildren()) {
            // Only black (selected) ticket remarks are reset back to red.
            if (child.getStyleClass().contains("bg_black")) {
                child.getStyleClass().remove("bg_black");
                child.getStyleClass().add("bg_cstm_red");
            }
        }
    }

    /**
     * Replaces every style class of the node with the two given ones.
     */
    private static void resetCSSRules(final Node node, final String coreRule, final String css ) {
        node.getStyleClass().clear();
        node.getStyleClass().add(coreRule);
        node.getStyleClass().add(css);
    }


    /**
     * Borders and header switch to their selected styles when the order area itself is clicked.
     */
    private void showScrollPaneSelection() {
        resetCSSRules(scroll_pane, "scroll-pane", "view_border_top");
        resetCSSRules(vb_tck_rmk, "vbox", "view_border_top");
        resetCSSRules(hb_ticket_rem, "hbox", "view_border_bottom");
        header_pane.getStyleClass().setAll("prod_header_select");

    }

    private void hideScrollPaneSelection() {
        header_pane.getStyleClass().setAll("prod_header");
        resetCSSRules(scroll_pane, "scroll-pane", "view_border_top_unselect");
        resetCSSRules(vb_tck_rmk, "vbox", "view_border_top_unselect");
        resetCSSRules(hb_ticket_rem, "hbox", "view_border_bottom_unselect");

    }

    /**
     * The FXML click source with id "scroll_pane" turns on the area's selected style, any other
     * source or a null event turns it off; item selection is cleared in every case.
     */
    @FXML
    private void clearTableSelection(MouseEvent mouseEvent) {
        if (mouseEvent != null) {
            final Node source = (Node) mouseEvent.getSource();
            if (source.getId().equals("scroll_pane"))
                showScrollPaneSelection();
            else
                hideScrollPaneSelection();
        } else {
            hideScrollPaneSelection();
        }
        clearItemSelection();
    }

    /**
     * Unlike clearItemSelection, only the currently selected item's nodes are deselected rather
     * than every item.
     */
    private void clearItemSelectionLight() {
        deselectItem(ProductsTabController.this.selItem.get());
        deselectTicketRemarks();
        selItem.set(null);
        selItemDesc = null;
        selectedRemarkPos = -1;
    }

    private void clearItemSelection() {
        if (orderManager.getOpenTicket() != null) {
            List<Item> itemsInCurrent = orderManager.getOpenTicket().getItems();
            if (itemsInCurrent != null) {
                for (Item item : itemsInCurrent) {
                    deselectItem(item);
                }
            }
        }

        deselectTicketRemarks();

        selItem.set(null);
        selItemDesc = null;
        selectedRemarkPos = -1;
    }

    private void setPrdQnt(int newQnt) {

        ProductsTabController.this.selItem.get().setQuantity(newQnt);
        updateItemsTable(selItem.get());
    }

    public final DialogCallback<Integer> prdQntCallback = new DialogCallback<Integer>() {

        @Override
        public void onInputFinish(final Integer value) {
            // A quantity of 0 is ignored and leaves the popup open.
            if (value != 0) {
                log.info("Selected {} quantity", value);
                setPrdQnt(value);
                orderManager.getCurrentOrder().recalculateTotal(
                        SettingsStorage.getInstance());

                orderManager.getCurrentOrder().setLast_update_time(DateTimeUtils.currentTimeMillis());
                orderManager.sendIntermediateStateToServer();
                updateInfoContent();

                productQntPopup.hide();
            }
        }

        @Override
        public void onInputCancel() {
            log.info("Quantity dialog canceled");
            productQntPopup.hide();
        }

    };


    /**
     Show {@code productQntPopup} only if the selected row is an item
     */
    @FXML
    private void showPrdQntDialog() {
        // Quantity changes apply only to a selected item row, not to its remarks or the ticket.
        if (SEL_ITEM_DES_ITEM.equals(selItemDesc) && selItem.get() != null) {
            log.info("Qty button pressed");
            productQntPopup = PopupsFactory.getInstance().getQuantityPopup(prdQntCallback);
            productQntPopup.show(Main.getInstance().getMainStage(), productQntPopup.getX(), productQntPopup.getY());
        }
    }

    /**
     * Toggles between free and discounted: null becomes 100, 100 becomes 0, any other value
     * becomes 100; 15 then 100 then 0 on repeated presses.
     */
    private void setFreePrd() {

        final Item selItem = this.selItem.get();

        if (selItem.getDiscount() == null) {
            selItem.setDiscount(100.0);
        } else {
            selItem.setDiscount(selItem.getDiscount() != 100.0 ? 100.0 : 0.0);
        }

        orderManager.getCurrentOrder().recalculateTotal(
                SettingsStorage.getInstance());
        orderManager.getCurrentOrder().setLast_update_time(DateTimeUtils.currentTimeMillis());

        orderManager.sendIntermediateStateToServer();
        updateItemsTable(selItem);
        updateInfoContent();
    }

    /**
     Toggle the free state only if the selected row is an item
     */
    @FXML
    private void showFreePrdDialog() {
        if (SEL_ITEM_DES_ITEM.equals(selItemDesc) && selItem.get() != null) {
            log.info("Free button pressed!");
            setFreePrd();
        }
    }

    private void setPrdDsc(final double newDsc) {
        // A NullPointerException, such as with no selected item or no current order, is swallowed
        // and stops the remaining steps.
        try {
            selItem.get().setDiscount(newDsc);

            orderManager.getCurrentOrder().recalculateTotal(
                    SettingsStorage.getInstance());

            orderManager.getCurrentOrder().setLast_update_time(DateTimeUtils.currentTimeMillis());
            orderManager.sendIntermediateStateToServer();
            updateInfoContent();

            updateItemsTable(selItem.get());
        } catch (NullPointerException ignore) {
        }
    }

    public final DiscountPopupController.DiscountCallBack prdDscCallback = new DiscountPopupController.DiscountCallBack() {
        @Override
        public void onInputFinish(final Double value) {
            log.info("Product discount set to {}", value);
            setPrdDsc(value);
            discountPopup.hide();
        }

        @Override
        public void onInputCancel() {
            log.info("Product discount dialog canceled");
            if (discountPopup != null) {
                discountPopup.hide();
            }
        }
    };

    /**
     Show {@code DiscountPopup} for the selected item, if any
     @see PopupsFactory
     */
    @FXML
    private void discountButtonPressed() {

        final Item selItem = this.selItem.get();

        log.info("Discount button pressed");
        if (selItem != null) {
            // A null discount is set to 0.0 before the popup opens, so the item keeps 0.0 even if
            // the popup is cancelled.
            if (selItem.getDiscount() == null) {
                selItem.setDiscount(0.0);
            }

            discountPopup = PopupsFactory.getInstance().getDiscountPopup(
                    prdDscCallback, selItem.getDiscount(),
                    selItem.getTotalNet()
                    , false);
            discountPopup.show(Main.getInstance().getMainStage(), discountPopup.getX(), discountPopup.getY());
        }
    }

    /**
     * Remove the selected item, remark or discount
     */
    @FXML
    private void removeSelItem() {

        // Removes what the selection points at: one item remark, the whole item, one ticket
        // remark, or the item's discount. The selected item's seat is remembered so the last item
        // on that seat is selected afterwards.
        final Item selItem = this.selItem.get();

        log.info("Del button pressed");

        int seat = 0;
        if (selItem != null)
            seat = selItem.getSeat();
        if (selItem != null && selectedRemarkPos >= 0
                && SEL_ITEM_DES_IREMARK.equals(selItemDesc)
                && selItem.getRemark().size() > 0) {
            selItem.getRemark().remove(selectedRemarkPos);
            updateItemsTable(selItem);
        } else if (selItem != null && SEL_ITEM_DES_ITEM.equals(selItemDesc)) {
            deleteItemAndUpdateItemsTableFromIt(selItem);
            selItemDesc = null;
        } else if (selItem == null && SEL_ITEM_DES_TREMARK.equals(selItemDesc) && selectedRemarkPos >= 0) {
            // The same index is removed from the open ticket's and the order's remarks, matching
            // setRemark, which writes one index into both lists.
            Ticket openTicket = orderManager.getOpenTicket();
            if (openTicket != null && openTicket.getRemark().size() > 0) {
                openTicket.getRemark().remove(selectedRemarkPos);
            }
            if (orderManager.getCurrentOrder().getRemarks().size() > 0)
                orderManager.getCurrentOrder().getRemarks().remove(selectedRemarkPos);

            setupTotalTicketsRemark(orderManager.getCurrentOrder().getRemarks());

            selectedRemarkPos = -1;
            selItemDesc = null;
        } else if (selItem != null && SEL_ITEM_DES_IDISCOUNT.equals(selItemDesc)) {
            selItem.setDiscount(0.0);

            orderManager.getCurrentOrder().recalculateTotal(
                    SettingsStorage.getInstance());
            updateInfoContent();
            updateItemsTable(selItem);
        }
        if (orderManager.getCurrentOrder() != null)
            orderManager.getCurrentOrder().setLast_update_time(DateTimeUtils.currentTimeMillis());
        orderManager.sendIntermediateStateToServer();
        clearTableSelection(null);

        if (orderManager.getItemsCurrentTicket() != null && !orderManager.getItemsCurrentTicket().isEmpty())
            setSelectedLastItem(seat);

        updateInfoContent();

    }

    /**
     * For an item, a selected remark row is overwritten and any other row gets a new remark.
     * Without an item, a selected ticket remark is overwritten in both order and ticket; otherwise
     * a new remark goes to both, creating the order and open ticket when needed.
     */
    private void setRemark(String newRemark) {
        if (selItem.get() != null) {   //currently selected line

            if (SEL_ITEM_DES_IREMARK.equals(selItemDesc))
                selItem.get().getRemark().set(selectedRemarkPos, newRemark);
            else
                selItem.get().addRemark(newRemark);

            updateItemsTable(selItem.get());

        } else {               //currently selected ticket remark or none

            if (selectedRemarkPos >= 0) {   //if ticket remark selected
                final Order order = orderManager.getCurrentOrder();
                final Ticket ticket = orderManager.getOpenTicketOrCreateNew();
                Utils.requireNonNull(order, ticket);
                order.getRemarks().set(selectedRemarkPos, newRemark);
                ticket.getRemark().set(selectedRemarkPos, newRemark);
            } else {
                if (orderManager.getCurrentOrder() == null) {
                    orderManager.createNewOrderNoSending(selectedTable);
                }
                orderManager.getOpenTicketOrCreateNew();
                orderManager.addRemarkToTicket(newRemark);
                orderManager.addRemarkToOrder(newRemark);
            }

            updateItemsTable(null);
        }

        orderManager.getCurrentOrder().setLast_update_time(DateTimeUtils.currentTimeMillis());
        orderManager.sendIntermediateStateToServer();
    }

    public final DialogCallback<String> rmkCallback = new DialogCallback<String>() {
        @Override
        public void onInputFinish(String value) {

            if (ProductsTabController.this.remarkPopup != null)
                ProductsTabController.this.remarkPopup.hide();

            // Empty input only closes the popup.
            if (value == null || value.isEmpty())
                return;

            log.info("Selected {} remark", value);
            setRemark(value);
        }

        @Override
        public void onInputCancel() {
            log.info("Remark dialog canceled");
            if (ProductsTabController.this.remarkPopup != null)
                ProductsTabController.this.remarkPopup.hide();
        }
    };

    private void showRemarksCountExceededDialog() {
        messageDialogue = PopupsFactory.getInstance().getOkConfirmDialog(ResManager.getInstance().getResources().getString("dlg_products_max_remark_no"),
                ResManager.getInstance().getResources().getString("btn_ok"), new DialogCallback<Integer>() {
            @Override
            public void onInputFinish(Integer value) {
                messageDialogue.hide();
            }

            @Override
            public void onInputCancel() {
                messageDialogue.hide();
            }
        });
        messageDialogue.show(Main.getInstance().getMainStage(), messageDialogue.getX(), messageDialogue.getY());
    }

    /**
     * Text preloaded into the remark popup: "" with no remark selected, the item remark for a
     * remark row, otherwise the ticket remark at that position. Ticket remarks come from the open
     * ticket, or from the order when there is none; a current order is required.
     */
    private String getSelectedRemark() {
        String result = "";
        if (selectedRemarkPos < 0)
            return result;
        final Order currentOrder = orderManager.getCurrentOrder();
        Utils.requireNonNull(currentOrder);
        final Ticket openTicket = orderManager.getOpenTicket();
        if (selItem.get() != null && SEL_ITEM_DES_IREMARK.equals(selItemDesc))
            result = selItem.get().getRemark().get(selectedRemarkPos);//Line remark selected
        else {
            final List<String> remarks = openTicket != null ? openTicket.getRemark() : currentOrder.getRemarks();
            result = remarks.get(selectedRemarkPos);//Ticket remark selected
        }
        return result;
    }

    @FXML
    private void remarkButtonPressed() {
        log.info("Remark button pressed");
        final Order currentOrder = orderManager.getCurrentOrder();
        final Ticket openTicket = orderManager.getOpenTicket();
        // && binds tighter than ||, so either the order's or the open ticket's remark count alone
        // can block the popup.
        boolean remarksCountExceeded = currentOrder != null
                && currentOrder.getRemarks().size() > MAX_REMARKS_COUNT
                || openTicket != null
                && openTicket.getRemark().size() > MAX_REMARKS_COUNT;
        if (remarksCountExceeded ) { // Remark counter exceeded
            showRemarksCountExceededDialog();
            return;
        }

        final List<Remark> defRemarks;
        try {
            defRemarks = dataService.getDefaultRemarks();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        remarkPopup = PopupsFactory.getInstance().getRemarkPopup(rmkCallback, defRemarks, getSelectedRemark());

        remarkPopup.show(Main.getInstance().getMainStage(), remarkPopup.getX(), remarkPopup.getY());
    }

    /**
     * Buttons whose disable property is bound are skipped, since JavaFX throws when a bound
     * property is set directly.
     */
    private void disableAllButtons(boolean flag) {
        pane_toggle_btn.setDisable(flag);
        tmp_order.setDisable(flag);
        btn_remark.setDisable(flag);
        btn_free.setDisable(flag);
        btn_remove.setDisable(flag);
        btn_qty.setDisable(flag);
        btn_disc.setDisable(flag);
        btn_new.setDisable(flag);

        btn_switch.setDisable(flag);

        //check options buttons, not to enable accidentally
        for (Node b : bottom_group.getChildren()) {
            if (!b.disableProperty().isBound()) {
                b.setDisable(flag);
            }
        }
    }

    @FXML
    private void setOutOff() {
        outOffMode.set(!outOffMode.get());
        log.info("Set out off button pressed, out of mode switched to {}", outOffMode);
        final boolean flag = outOffMode.get();
        disableAllButtons(flag);

        // The out-off button stays enabled so the mode can be left again.
        btn_outOff.setDisable(false);
    }

    /**
     * Recalculates totals, then picks the table label: a LIVE order's table ("--" for 0), else
     * selectedTable, else the order's table, else "--". The label is parsed back into
     * selectedTable, and "--" leaves it unchanged. Total and subtotal show only for LIVE orders.
     */
    private void updateInfoContent() {
        final Order currentOrder = orderManager.getCurrentOrder();
        if (currentOrder != null)
            currentOrder.recalculateTotal(SettingsStorage.getInstance());
        //set table number
        if (lbl_table_num != null) {
            if (currentOrder != null && currentOrder.getBill_status()
                    .equals(BillStatus.LIVE)) {
                if (currentOrder.getTable() != 0)
                    lbl_table_num
                            .setText(String.valueOf(currentOrder.getTable()));
                else
                    lbl_table_num.setText("--");
            } else if (selectedTable != 0) {
                lbl_table_num.setText(String.valueOf(selectedTable));
            } else if (currentOrder != null) {
                lbl_table_num
                        .setText(String.valueOf(currentOrder.getTable()));
            } else
                lbl_table_num.setText("--");

            try {
                selectedTable = Integer.parseInt(lbl_table_num.getText());
            } catch (NumberFormatException ignored) {
            }
        }

        //set total
        if (lbl_total != null && currentOrder != null
                && currentOrder.getBill_status().equals(BillStatus.LIVE)) {
            lbl_total.setText(FormatterUtils.formatLongPriceCurr(
                    currentOrder.getTotal(SettingsStorage
                            .getInstance()), SettingsStorage.getInstance()));
        } else if (lbl_total != null) {
            lbl_total.setText("");
        }

        //set sub total
        if (lbl_sub_total != null && orderManager.getOpenTicket() != null
                && currentOrder.getBill_status().equals(BillStatus.LIVE)) {
            lbl_sub_total.setText(FormatterUtils.formatLongPriceCurr(orderManager.getOpenTicket().getTotalPure(),
                            SettingsStorage.getInstance()));
        } else if (lbl_sub_total != null) {
            lbl_sub_total.setText("");
        }

        if (lbl_table_name != null && currentOrder != null){

            String tableName = null;
            try {
                tableName = dataService.getTableName(currentOrder.getTable());
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }

            lbl_table_name.setText(tableName != null && !tableName.isEmpty()? tableName : "--");
        } else if (lbl_table_name != null){
            String tableName = null;
            try {
                tableName = dataService.getTableName(selectedTable);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }

            lbl_table_name.setText(tableName != null && !tableName.isEmpty()? tableName : "--");
        }
    }

    private final JavaOrderManager.Callback callbackUpdateButton = new JavaOrderManager.Callback() {

        @Override
        public void onFinish() {
        }
    };

    /**
     * Handles the new-ticket table choice. The current order is pushed on the stack, set as the
     * zero-table order and detached. The same table gets an extra empty ticket; another table gets
     * its existing order or a new one, with an empty ticket when none is open. The listener then
     * attaches, state is pushed and update() refreshes the tab.
     */
    private final DialogCallback<Integer> callbackNew = new DialogCallback<Integer>() {
        @Override
        public void onInputFinish(final Integer tableNom) {
            if (tableNom == null) {
                return;
            }
            log.info("New ticket dialog table number {}", tableNom);

            if (orderManager.getCurrentOrder() != null) {
                orderManager.pushToOrdersStack(orderManager.getCurrentOrder().getBill_number());
                orderManager.setZeroTableOrder(orderManager.getCurrentOrder());
                try {
                    switchUpdateListener(orderManager.getCurrentOrder().getBill_number(), 0);
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
            }

            if (orderManager.getCurrentOrder() != null && orderManager.getCurrentOrder().getTable() == tableNom) {
                final Ticket ticket = orderManager.createEmptyTicket();
                orderManager.getTickets().add(ticket);
            } else {

                setSelectedTable(tableNom);
                final Order order = orderManager.getOrderByTable(tableNom);

                if (order != null && order.getTable() != 0) {
                    orderManager.setCurrentOrder(order);
                } else {
                    orderManager.createNewOrderNoSending(tableNom);
                }

                final Ticket t = orderManager.getOpenTicket();
                if (t == null){
                    orderManager.getCurrentOrder().getTickets().add(orderManager.createEmptyTicket());
                }
            }

            try {
                switchUpdateListener(0, orderManager.getCurrentOrder().getBill_number());
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }

            orderManager.sendIntermediateStateToServer();

            try {
                update();
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }

            popupDialog.hide();
        }

        @Override
        public void onInputCancel() {
            log.info("New ticket dialog canceled");
            popupDialog.hide();
        }
    };

    private Popup popupDialog; //to create popup

    /**
     * Shows the table picker at the stage origin with live orders, table properties and live
     * users; the caller stores the popup in popupDialog so its callback can hide it.
     */
    private Popup createAndShowPopupDialog(final DialogCallback<Integer> callback) {
        final Popup result;
        try {
            result = PopupsFactory.getInstance().getTablePopupDialog(Main.getInstance().getMainController().getTablesTab().getController().getLiveOrders(),
                    dataService.getTablesProperty(), dataService.getLiveUsers(),
                    ResManager.getInstance().getResources().getString("ttl_select_table"), callback, false);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        result.show(Main.getInstance().getMainStage(), 0, 0);
        return result;
    }

    @FXML
    private void createNewTicket() {
        log.info("New button pressed");
        // A new ticket can be started only from an open ticket that already holds items.
        if (orderManager.getOpenTicket() == null || orderManager.getOpenTicket().getItems().isEmpty())
            return;
        popupDialog = createAndShowPopupDialog(callbackNew);
    }

    /**
     * Saves the entered name and seat count for selectedTable, then refreshes the tab through
     * update().
     */
    private final DialogCallback<TableProperty> tableNameEnteredCallBack = new DialogCallback<TableProperty>() {
        @Override
        public void onInputFinish(final TableProperty value) {
            log.info("Setting name on table {} to {}, count of seats: {}", selectedTable, value.getName(), value.getCountSeats());

            try {
                dataService.setTableProperty(new SetTablePropertyRequest(selectedTable, value));
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }

            changeTableNamePopup.hide();
            try {
                update();
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }

        @Override
        public void onInputCancel() {
            changeTableNamePopup.hide();
        }
    };

    /**
     * Rebuilt by each addSeats call; while null, getCurrentSeat reports seat 0.
     */
    ToggleGroup seatsGroup;

    @FXML
    private void nameLabelClicked() {
        showChangeTableNamePopup();
    }

    /**
     * Makes selectedTable's order current, creating it if needed, and moves the incoming ticket's
     * items and remarks into its open ticket, adding the remarks to the order too. After pushing
     * and refreshing, the listener moves from the previous bill number to this order's.
     */
    private void finishMergeOrders(Ticket incomingTicket) throws ServiceException {

        Order currentOrder = orderManager.getCurrentOrder();
        long previousOrderBillNumber = currentOrder != null ? currentOrder.getBill_number() : 0;

        final Order order = orderManager.getOrderByTable(selectedTable);
        if (order != null && order.getTable() != 0) {
            orderManager.setCurrentOrder(order);
        } else {
            orderManager.createNewOrderNoSending(selectedTable);
        }

        currentOrder = orderManager.getCurrentOrder();

        Objects.requireNonNull(currentOrder);

        if (incomingTicket != null) {

            if (currentOrder.getOpenTicket() == null) {
                currentOrder.getTickets().add(orderManager.createEmptyTicket());
            }

            currentOrder.getOpenTicket().getItems().addAll(incomingTicket.getItems());
            currentOrder.getOpenTicket().getRemark().addAll(incomingTicket.getRemark());
            currentOrder.getRemarks().addAll(incomingTicket.getRemark());
        }

        orderManager.sendIntermediateStateToServer();

        clearTableSelection(null);
        fullUpdateItemsTable();
        updateInfoContent();
        update();

        switchUpdateListener(previousOrderBillNumber, currentOrder.getBill_number());
    }

    /**
     * Opens only with a table chosen; auto-hide is switched on one pulse after the popup has been
     * shown.
     */
    public void showChangeTableNamePopup() {
        if (selectedTable != 0) {
            try {
                changeTableNamePopup = PopupsFactory.getInstance().
                        getTableNamePopup(tableNameEnteredCallBack, dataService.getTableProperty(selectedTable));
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
            changeTableNamePopup.setAutoHide(false);
            changeTableNamePopup.setOnShown(new EventHandler<WindowEvent>() {
                @Override
                public void handle(final WindowEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            ((Popup) event.getSource()).setAutoHide(true);
                        }
                    });
                }
            });
            changeTableNamePopup.show(Main.getInstance().getMainStage(), changeTableNamePopup.getX(), changeTableNamePopup.getY());
        }
    }

    /**
     * getOrderByTable can return null for a table without an order, which leaves no current order;
     * update() then redraws the tab.
     */
    @FXML
    private void tableButtonPressed() {
        log.info("Table button pressed for table {} ", selectedTable);
        popupDialog = createAndShowPopupDialog(new DialogCallback<Integer>() {
            @Override
            public void onInputFinish(final Integer value) {
                log.info("Table switch to table {}", value);
                Utils.hidePopupIfNotNull(popupDialog);

                setSelectedTable(value);

                final Order selectedTableOrder = orderManager.getOrderByTable(selectedTable);
                orderManager.setCurrentOrder(selectedTableOrder);
                try {
                    update();
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
            }

            @Override
            public void onInputCancel() {
                log.info("Table switch canceled");
                Utils.hidePopupIfNotNull(popupDialog);
            }
        });
    }

    /**
     * Pressed again, it leaves switch mode; otherwise it is entered only for a selected item row,
     * disabling the other buttons but keeping btn_switch usable to leave.
     */
    @FXML
    private void setSwitchMode() {
        log.info("Switch button pressed");
        if (switchMode.get()) {
            switchMode.set(false);
            disableAllButtons(false);
        } else if (selItem.get() != null && SEL_ITEM_DES_ITEM.equals(selItemDesc)) { //for selected line only
            switchMode.set(true);
            disableAllButtons(true);
            btn_switch.setDisable(false);
        }
    }


    /**
     * Carries the bill number that its runnable reads back through getOrderId.
     */
    private static class UpdateOrderTask extends SynchronizedRunnable {

        private long orderId;

        public UpdateOrderTask(Runnable r) {
            super(r);
        }

        public void setOrderId(long orderId) {
            this.orderId = orderId;
        }

        public long getOrderId() {
            return orderId;
        }
    }

    public void pressHomeButton() {
        buttonGrid.homeButtonPressed(orderManager.getCurrentOrder(), log);
    }

    /**
     * Pool of item panes keyed by row index, preloaded with 50 panes from item_view.fxml. A
     * request within 10 of the pool size loads 20 more on the common executor; a missing index is
     * loaded at once.
     */
    private class GridPaneHandler {

        private final ConcurrentHashMap<Integer, GridPane> nodes;
        private static final int COUNT_OF_GENERATED_PANES = 50;
        private static final int COUNT_OF_ADDED_PANES = 20;

        public GridPaneHandler() {
            nodes = new ConcurrentHashMap<>();
            GridPane p;
            for (int i = 0; i < COUNT_OF_GENERATED_PANES; i++) {
                p = safetyLoadGridPane();
                if (p != null)
                    nodes.put(i, p);
            }
        }

        private GridPane safetyLoadGridPane() {
            try {
                GridPane pane = FXMLLoader.load(ProductsTabController.this.getClass().getResource("/com/zaldevik/fx/app/view/customviews/item_view.fxml"));
                pane.setPrefHeight(20);
                return pane;
            } catch (Exception e) {
                DevExceptionHandler.handle(e);
            }
            return null;
        }

        public GridPane getGridPane(final int index) {

            // floor(50 / 5) is 10: with 50 panes, index 41 leaves 9 and triggers the extra load,
            // index 40 leaves 10 and does not.
            if (nodes.size() - index < Math.floor(COUNT_OF_GENERATED_PANES / 5))
                TasksManager.getInstance().getCommonExecutorService().execute(cacheMorePanesTask);

            GridPane gp = nodes.get(index);
            if (gp == null) {
                gp = safetyLoadGridPane();
                nodes.put(index, gp);
            }

            // The first child is renamed "item_grp" on every request because the table code
            // renames it to the row index; this lets lookup("#item_grp") find it again.
            gp.getChildren().get(0).setId("item_grp");
            return gp;
        }

        private final Runnable cacheMorePanesTask = new Runnable() {
            @Override
            public void run() {
                // Loading starts at the current size, so new panes take the next free indexes.
                final int currentSize = nodes.size();
                for (int i = currentSize; i < currentSize + COUNT_OF_ADDED_PANES; i++) {
                    final GridPane p = safetyLoadGridPane();
                    if (p != null)
                        nodes.put(i, p);
                }
            }
        };
    }


    /**
     * Measures the text with the FONT_FAMILY font at FONT_SIZE and is true when the rounded-up
     * width is below the label width.
     */
    private boolean lessLength(final String text, final double labelWidth) {

        final Text textToMeasure = new Text();
        textToMeasure.setText(text);
        textToMeasure.setFont(Font.font(FONT_FAMILY, FONT_SIZE));
        return Math.ceil(textToMeasure.getLayoutBounds().getWidth()) < labelWidth;
    }

    private double calculateHeight(final Font font,final String text, final double labelWidth) {
        return lessLength(text, labelWidth) ? ZERO_LINE : DOUBLE_LINE;
    }

    public void setSelectedTable(int selectedTable) {
        this.selectedTable = selectedTable;

    }

    @FXML
    private void onTicketRemark() {
        log.info("Ticket remark button pressed");
        // Item selection is cleared before the remark popup, so setRemark takes the ticket-remark
        // branch and adds a new ticket remark.
        showScrollPaneSelection();
        clearItemSelection();
        this.remarkButtonPressed();
    }

    /**
     * A seat above the table's seat count falls back to seat 0. Without seating the pane is
     * appended; with seating it goes after its seat radio and that seat's existing panes. For
     * children [seat1, itemA, seat2, seat0], a seat-1 pane lands at index 2.
     */
    private void insertPane(final GridPane pane, int posSeat) {
        try {
            if (posSeat > dataService.getTableProperty(orderManager.getCurrentOrder().getTable()).getCountSeats()) {
                posSeat = 0;
            }
        }  catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        if (!SettingsStorage.getInstance().isTableSeatingEnable()) {
            tmp_order.getChildren().add(pane);
        } else {
            Node seat = tmp_order.lookup("#seat" + String.valueOf(posSeat));
            int index = tmp_order.getChildren().indexOf(seat) + 1;
            for (Node item = getNodeOrder(index); !(item == null || item instanceof RadioButton); item = getNodeOrder(index))
                index++;
            tmp_order.getChildren().add(index, pane);
        }
    }

    /**
     * Returns null past the end, which stops the scan in insertPane.
     */
    private Node getNodeOrder(int index) {
        if (index < tmp_order.getChildren().size()) {
            return tmp_order.getChildren().get(index);
        } else
            return null;
    }

    private int getCurrentSeat() {
        if (seatsGroup == null || seatsGroup.getSelectedToggle() == null)
            return 0;
        // The user data is the Integer seat number set by getRadioSeat.
        return (Integer)(seatsGroup.getSelectedToggle().getUserData());
    }

    /**
     * Adds radios for seats 1 to countOfSeats, then seat 0 last, so seat-0 items sit at the
     * bottom. activeSeat is selected if it exists, else seat 0; count 3 with activeSeat 5 selects
     * seat 0.
     */
    private void addSeats(int countOfSeats, int activeSeat) {
        seatsGroup = new ToggleGroup();
        tmp_order.setFillWidth(true);
        for (int i = 0; i < countOfSeats; i++) {
            RadioButton button = getRadioSeat(i + 1);
            if (activeSeat == i + 1) {
                button.setSelected(true);
            }
            tmp_order.getChildren().addAll(button);
        }
        RadioButton button = getRadioSeat(0);
        if (seatsGroup.getSelectedToggle() == null) {
            button.setSelected(true);
        }
        tmp_order.getChildren().addAll(button);
    }

    private RadioButton getRadioSeat(int seat) {
        String text = seat == 0 ? R.string("seat_all")+ ":" : MessageFormat.format((R.string("seat_num") + ":"), seat);
        RadioButton button = new RadioButton(text.toUpperCase());
        button.setUserData(seat);
        button.setId("seat" + String.valueOf(seat));
        if (seat != 0) {
            // Seat colours cycle over three classes: seats 1 and 4 get color_seat_1, seat 5 gets
            // color_seat_2.
            button.getStyleClass().add("color_seat_" + ((seat - 1) % 3 + 1));
        } else {
            button.getStyleClass().add("color_seat_all");
        }
        button.setToggleGroup(seatsGroup);
        button.setMaxWidth(Double.MAX_VALUE);
        return button;
    }
}
