/*
 * Lets the user lay out the desktop product menu. A product tree sits beside a HomeMatrixView
 * button grid, which shows either the generated home layout or the selected category. A click on a
 * tree cell redraws the grid for that item. A drop onto a grid button goes to
 * MenuSettingsDropController, then the grid is redrawn and the whole rootMenus list is saved
 * through DataService. Context menu actions clear a placement or start a VAT edit, which runs
 * keypad popup, then confirm popup, then a recursive VAT write, sharing selVatItem and
 * selVatItemValue between the steps. Font colour and size controls write to SettingsStorage and
 * redraw the grid; initialize must run before update, because it builds the tree and creates
 * homeMatrixView.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.LogFacade;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.ProductMenuLink;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.api.BaseOrderManager;
import com.zaldevik.fx.app.api.MenuUtils;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Slf4jLog;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.Closeable;
import com.zaldevik.fx.app.view.customviews.HomeMatrixView;
import com.zaldevik.fx.app.view.customviews.treeviews.ProductsTreeView;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.popups.ConfirmPopupController;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;

import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class MenuSettingsTabController implements Initializable, Closeable {
    /**
     * Wrapped as LogFacade because HomeMatrixView.refillWithRoot and ProductMenuLink.resolve take
     * that type.
     */
    private static final LogFacade log = new Slf4jLog(LoggerFactory.getLogger(MenuSettingsTabController.class));

    // nesting level of the home category
    public static final int HOME_NT = -1;

    @FXML private GridPane vb_crutch;
    /**
     * Grid that receives homeMatrixView at column 1, row 1 during initialize.
     */
    @FXML private GridPane rootGp;

    /**
     * Every redraw reads its selected item, and saves use its root menus.
     */
    @FXML private ProductsTreeView treeView;

    /**
     * The two toggles carry "white" and "black" as user data; the listener stores that string as
     * the product font colour.
     */
    @FXML private ToggleGroup colorGroup;
    @FXML private ToggleButton white_box;
    @FXML private ToggleButton black_box;

    @FXML private ChoiceBox<Integer> fontSize;

    /**
     * Built in code rather than injected, so it stays null until initialize has run.
     */
    private HomeMatrixView homeMatrixView;

    /**
     * The list saveData writes; update re-reads it after rebuilding the tree, so saves target the
     * list the tree now holds.
     */
    private List<ProductMenuItem> rootMenus;
    private Popup keyboardPopup;
    /**
     * Both popups are kept only so the callbacks and onClose can hide them.
     */
    private Popup confirmPopup;

    // values used in callbacks
    private ProductMenuItem selVatItem;
    /**
     * Percentage accepted by prdVatCallback, always in 0..100; setNewVat reads it, and
     * confirmCallback resets it to 0.
     */
    private int selVatItemValue;

    private MenuSettingsDropController dropController;

    private DataService dataService = Main.getDataService();

    /**
     * Rebuilds the tree from data, re-reads rootMenus and redraws the grid for the current
     * selection; with no selection, or a selection without a value, the grid keeps its content.
     */
    public void update() {
        treeView.update(null);
        rootMenus = treeView.getRootMenus();

        TreeItem<ProductMenuItem> selectedTreeItem = (TreeItem) treeView.getSelectionModel().getSelectedItem();
        if (selectedTreeItem != null && selectedTreeItem.getValue() != null) {

            ProductMenuItem selectedProduct = selectedTreeItem.getValue();

            manageHomeMatrix(selectedProduct);
        }
    }

    /**
     * Order matters: the tree is built and its root selected before its root value is drawn, and
     * homeMatrixView exists before dropController and initFontSettings use it.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        long t0 = System.currentTimeMillis();

        //treeView initialization
        treeView.setCellMouseClickHandler(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                TreeItem<ProductMenuItem> selectedTreeItem = (TreeItem) treeView.getSelectionModel().getSelectedItem();
                ProductMenuItem selectedProduct = selectedTreeItem.getValue();
                // Redraws the grid for the clicked item; leaf products leave it unchanged (see
                // manageHomeMatrix).
                manageHomeMatrix(selectedProduct);
            }
        });

        treeView.setCellDragHandler(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Tree cells start a COPY gesture marked "treeview", while grid buttons start a
                // MOVE marked "homematrix"; the drop handler gets the gesture source node itself.
                Dragboard db = ((TreeCell<ProductMenuItem>) mouseEvent.getSource())
                        .startDragAndDrop(TransferMode.COPY);
                ClipboardContent content = new ClipboardContent();
                content.putString("treeview");
                db.setContent(content);
                mouseEvent.consume();
            }
        });

        treeView.buildTreeView(ProductsTreeView.PRODUCTS_DEEP_TREEVIEW, false);
        // Index 0 is the root row, so later reads of the selection have a value before the user
        // clicks anything.
        treeView.getSelectionModel().select(0); //select root

        rootMenus = treeView.getRootMenus();

        //create HomeMatrixView
        homeMatrixView = new HomeMatrixView();
        homeMatrixView.setSettingsMode(true);

        // drop controller for matrix buttons
        dropController = new MenuSettingsDropController(treeView, homeMatrixView);

        // First render uses the tree root; if the root has no product list, nothing is drawn and
        // no grid listeners are installed yet.
        manageHomeMatrix((ProductMenuItem) treeView.getRoot().getValue());
        GridPane.setConstraints(homeMatrixView, 1, 1);
        rootGp.getChildren().add(homeMatrixView);

        initFontSettings();
        log.debug("MenuSettingsTabController init took " + (System.currentTimeMillis() - t0) + "ms");
    }

    /**
     * Redraws with the current root and existing listeners; used after a font change, when only
     * the styling differs.
     */
    private void updateMatrix() {
        homeMatrixView.refillWithRoot(log);
        homeMatrixView.fillEmptyButtons();
    }

    /**
     * Any stored colour other than "black", including null, selects the white toggle.
     */
    private void initFontSettings() {
        white_box.setUserData("white");
        black_box.setUserData("black");

        if ("black".equals(SettingsStorage.getInstance().getProductFontColor())) {
            colorGroup.selectToggle(black_box);
        } else {
            colorGroup.selectToggle(white_box);
        }

        colorGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            public void changed(ObservableValue<? extends Toggle> ov,
                                Toggle old_toggle, Toggle new_toggle) {
                // Clicking the already selected toggle in a ToggleGroup clears the selection.
                // Reselecting the old toggle fires this listener again with new_toggle equal to
                // old_toggle, so that colour is stored once more and the grid redrawn, keeping
                // exactly one colour chosen.
                if (new_toggle == null) {
                    // selection falls off, bring back the old to fix state
                    colorGroup.selectToggle(old_toggle);
                } else {
                    SettingsStorage.getInstance().setProductFontColor(new_toggle.getUserData().toString());
                    updateMatrix();
                }
            }
        });

        fontSize.getSelectionModel().select(SettingsStorage.getInstance().getProductFontSize());
        fontSize.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observableValue, Integer old, Integer newValue) {
                // The size is stored and saved at once, then the grid is redrawn with it.
                SettingsStorage.getInstance().setProductFontSize(newValue);
                SettingsStorage.getInstance().save();
                updateMatrix();
            }
        });
    }

    /**
     * Throws on null. Items whose product list is null are ignored, so selecting a plain product
     * leaves the grid as it was. The home category (nesting level -1) shows a grid built by
     * BaseOrderManager.getHomeMatrix from its children, without a home button. Any other category
     * is shown directly, with a home button, and grid listeners are reinstalled on each call.
     */
    private void manageHomeMatrix(ProductMenuItem selected) {
        Utils.requireNonNull(selected);

        boolean isHomeCategory = selected.getNesting_level() == HOME_NT;

        if (selected.getProducts() != null) {
            setListenersAndMenu();
            // This flag also decides which position pair the clear action resets.
            homeMatrixView.setDisplayHomeButton(!isHomeCategory);

            if (isHomeCategory) {
                homeMatrixView.setRoot(BaseOrderManager.getHomeMatrix(selected.getProducts()));
            } else {
                homeMatrixView.setRoot(selected);
            }
            // Fills buttons from the new root first, then pads the remaining cells.
            homeMatrixView.refillWithRoot(log);
            homeMatrixView.fillEmptyButtons();
        }
    }

    /**
     * Installs the grid's context menu and drag handlers; runs on every redraw through
     * manageHomeMatrix.
     */
    private void setListenersAndMenu() {
        homeMatrixView.setClearContextMenuListener(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The menu item's user data is either a positioned ProductMenuItem or a
                // ProductMenuLink held in the current category.
                Object userData = ((MenuItem) event.getSource()).getUserData();
                if (userData instanceof ProductMenuItem) {
                    ProductMenuItem item = (ProductMenuItem) userData;
                    // A visible home button means a category is shown, so only the category
                    // position is cleared. For example, clearing Cola inside a drinks category
                    // nulls its category X/Y and leaves its home X/Y untouched; on the home grid
                    // the home X/Y is cleared.
                    if (homeMatrixView.getDisplayHomeButton()) {
                        item.setCategoryPositionY(null);
                        item.setCategoryPositionX(null);
                    } else {
                        item.setHomePositionY(null);
                        item.setHomePositionX(null);
                    }
                } else if (userData instanceof ProductMenuLink) {
                    ProductMenuItem targetCategory = homeMatrixView.getCurrentCategory().get();
                    // Links are removed from the PC list only; mobile links are untouched.
                    targetCategory.getLinks(ProductMenuItem.MenuType.PC).remove(userData);
                }

                // Redraw first so the grid reflects the change, then save the whole menu.
                manageHomeMatrix((ProductMenuItem) treeView.getSelectionModel().getSelectedItem().getValue());
                saveData();
            }
        });
        homeMatrixView.setVatContextMenuListener(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Object userData = ((MenuItem) event.getSource()).getUserData();

                if (userData instanceof ProductMenuItem) {
                    ProductMenuItem item = (ProductMenuItem) userData;
                    showPrdVatDialog(item);
                } else if (userData instanceof ProductMenuLink) {
                    // The link is resolved to its product through MenuUtils; if it resolves to
                    // null, no dialog opens.
                    ProductMenuItem item = ((ProductMenuLink) userData).resolve(MenuUtils.getInstance(), log);

                    if (item != null) {
                        showPrdVatDialog(item);
                    }
                }
            }
        });


        // -------------------------Matrix drag&drop initialization --------------
        // Source node for drag
        homeMatrixView.setDragDetectedListener(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                Dragboard db = ((Node) event.getSource()).startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(DataFormat.PLAIN_TEXT, "homematrix");

                db.setContent(content);
                event.consume();
            }
        });

        homeMatrixView.setDragOverListener(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                // Accepting both modes admits COPY drags from the tree and MOVE drags from other
                // grid buttons.
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
        });

        homeMatrixView.setDragEnteredListener(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                if (event.getSource() instanceof Button) {
                    Button btn = (Button) event.getSource();
                    // The highlight class is added on enter and removed on exit, so it is visible
                    // only while a drag hovers over the button.
                    btn.getStyleClass().add("btn_black_b_sel");
                }
                event.consume();
            }
        });

        homeMatrixView.setDragExitedListener(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                if (event.getSource() instanceof Button) {
                    Button btn = (Button) event.getSource();
                    btn.getStyleClass().remove("btn_black_b_sel");
                }
                event.consume();
            }
        });

        homeMatrixView.setDragDroppedListener(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent dragEvent) {
                // The drop target is always a grid button; after the controller applies the drop,
                // the grid is redrawn for the selected tree item and saved.
                dropController.handleDropEvent(dragEvent.getGestureSource(), (Button) dragEvent.getSource());
                manageHomeMatrix((ProductMenuItem) treeView.getSelectionModel().getSelectedItem().getValue());
                saveData();
            }
        });
        //-----------------Matrix drag&drop initialization ENDED ---------------
    }

    /**
     * Resets item order in the view, then redraws and saves, so the reset order is persisted.
     */
    @FXML
    private void sortAZ() {
        homeMatrixView.restoreItemsOrder();
        manageHomeMatrix((ProductMenuItem) treeView.getSelectionModel().getSelectedItem().getValue());
        saveData();
    }

    /**
     * Persists the entire root menu list, not just the changed item; a ServiceException is
     * rethrown unchecked as TemporaryRethrow and leaves the calling event handler.
     */
    private void saveData() {
        try {
            dataService.updateMenu(rootMenus);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    // -------------------------- VAT input related code ---------------------
    public final DialogCallback<Integer> prdVatCallback = new DialogCallback<Integer>() {
        @Override
        public void onInputFinish(Integer value) {
            if (value < 0 || value > 100 || selVatItem == null) {
                PopupsFactory.getInstance().updateQuantityPopup(null, null,
                        R.string("nmpd_error_notPercentValue"), null, null, null, null);
            } else {
                keyboardPopup.hide();
                selVatItemValue = value;
                showConfirmDialog();
            }
        }

        @Override
        public void onInputCancel() {
            keyboardPopup.hide();
        }
    };

    /**
     * Stores the item for the later callbacks. It then fetches the keypad popup bound to
     * prdVatCallback and sets its subtitle, its message (formatted with the tax label) and the
     * item name. The popup is shown at its own current coordinates.
     */
    private void showPrdVatDialog(ProductMenuItem item) {
        selVatItem = item;
        keyboardPopup = PopupsFactory.getInstance().getQuantityPopup(prdVatCallback);
        final PopupsFactory popupsFactory = PopupsFactory.getInstance();
        popupsFactory.updateQuantityPopup(R.string("sett_menu_vat_message_sub"),
                String.format(R.string("sett_menu_vat_message"), SettingsStorage.getInstance().getTaxString()),
                item.getName(), null, null, null, null);

        keyboardPopup.show(Main.getInstance().getMainStage(), keyboardPopup.getX(), keyboardPopup.getY());
    }

    /**
     * The popup is hidden on any answer, but only CONFIRM_CALLBACK applies the change. setNewVat
     * runs before the shared fields are reset, because it reads selVatItemValue.
     */
    public final DialogCallback<Integer> confirmCallback = new DialogCallback<Integer>() {
        @Override
        public void onInputFinish(Integer value) {
            confirmPopup.hide();
            if (value == ConfirmPopupController.CONFIRM_CALLBACK) {
                setNewVat(selVatItem);
                selVatItem = null;
                selVatItemValue = 0;

                try {
                    // Saves the tree's current root menus directly; update then rebuilds the tree
                    // and rebinds rootMenus.
                    dataService.updateMenu(treeView.getRootMenus());
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
                update();
            }
        }

        @Override
        public void onInputCancel() {
            confirmPopup.hide();
        }
    };

    /**
     * Builds the question from two resource strings, the tax label, the entered value and the item
     * name; nothing is shown when selVatItem is null.
     */
    @FXML
    private void showConfirmDialog() {

        if (selVatItem != null) {
            String message = String.format(R.string("sett_menu_vat_message_add1"),
                    SettingsStorage.getInstance().getTaxString()) +
                    " " + selVatItemValue + " " + R.string("sett_menu_vat_message_add2") +
                    " " + selVatItem.getName() + "?";

            confirmPopup = PopupsFactory.getInstance().getYesNoConfirmDialog(message,
                    R.string("conf_dialog_yes"),
                    R.string("conf_dialog_no"),
                    confirmCallback);

            confirmPopup.show(Main.getInstance().getMainStage(), confirmPopup.getX(), confirmPopup.getY());
        }
    }


    /**
     * Looks up the item by uuid in the tree's root menus and sets its VAT, then recurses into its
     * children, so a category's new rate reaches every descendant that is found. For example,
     * setting 7 on a category with two products writes 7.0 to all three. If a uuid is not found,
     * neither that item nor its children change.
     */
    private void setNewVat(ProductMenuItem product) {
        ProductMenuItem item = MenuUtils.findProductMenuItemByUuid(treeView.getRootMenus(), product.getUuid());

        if (item != null) {
            item.setVat((double) selVatItemValue);

            if (item.getProducts() != null) {
                for (ProductMenuItem subItem : item.getProducts()) {
                    setNewVat(subItem);
                }
            }
        }
    }

    /**
     * Hides whichever VAT popups were opened, so none stays on the main stage when the tab closes.
     */
    @Override
    public void onClose() {
        Utils.hidePopupIfNotNull(keyboardPopup);
        Utils.hidePopupIfNotNull(confirmPopup);
    }
}
