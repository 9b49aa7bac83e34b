/*
 * Lets the user lay out the mobile product menu. A product tree sits beside a HomeMatrixView in
 * mobile mode, sized to the default mobile grid. A tree click redraws the grid, using
 * BaseOrderManager.getHomeMobileMatrix for the home category. Drops go through
 * MenuSettingsDropController, and they, the clear action and sortAZ all redraw the grid and save
 * the whole rootMenus list. There is no VAT or font handling here; three navigation buttons get
 * click handlers from the caller through setSwitchPanesHandler. initialize must run before update.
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
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Slf4jLog;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.customviews.HomeMatrixView;
import com.zaldevik.fx.app.view.customviews.treeviews.ProductsTreeView;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;

import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class MobileMenuSettingsTabController implements Initializable {
    private static final LogFacade log = new Slf4jLog(LoggerFactory.getLogger(MobileMenuSettingsTabController.class));

    /**
     * These buttons get handlers only through setSwitchPanesHandler.
     */
    @FXML private Button btn_menu_disp;
    @FXML private Button btn_menu;
    @FXML private Button btn_remarks;

    /**
     * Created in initialize, not injected, so it stays null until then.
     */
    private HomeMatrixView homeMatrixView;
    @FXML private ProductsTreeView treeView;
    /**
     * The list saveData writes; update refreshes it after rebuilding the tree.
     */
    private List<ProductMenuItem> rootMenus;
    /**
     * Receives homeMatrixView at column 2, row 1.
     */
    @FXML private GridPane rootGp;

    private MenuSettingsDropController dropController;

    private DataService dataService = Main.getDataService();

    // nesting level of the home category
    public static final int HOME_NT = -1;

    /**
     * The grid is switched to mobile mode and given its default size before the first render, so
     * the first fill already uses mobile dimensions.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        long t0 = System.currentTimeMillis();
        //treeView initialization
        treeView.setCellMouseClickHandler(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                TreeItem<ProductMenuItem> selectedTreeItem = (TreeItem) treeView.getSelectionModel().getSelectedItem();
                // A click with no selection, or on a tree item without a value, leaves the grid
                // unchanged.
                if (selectedTreeItem != null && selectedTreeItem.getValue() != null) {

                    ProductMenuItem selectedProduct = selectedTreeItem.getValue();

                    manageHomeMatrix(selectedProduct);

                }
            }
        });

        treeView.setCellDragHandler(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // COPY gesture marked "treeview"; grid buttons start MOVE gestures instead.
                Dragboard db = ((TreeCell<ProductMenuItem>) mouseEvent.getSource())
                        .startDragAndDrop(TransferMode.COPY);
                ClipboardContent content = new ClipboardContent();
                content.putString("treeview");
                db.setContent(content);
                mouseEvent.consume();
            }
        });

        treeView.buildTreeView(ProductsTreeView.PRODUCTS_DEEP_TREEVIEW, false);
        // Index 0 is the root row, so later selection reads have a value before any click.
        treeView.getSelectionModel().select(0); //select root

        rootMenus = treeView.getRootMenus();

        //create HomeMatrixView
        homeMatrixView = new HomeMatrixView();
        homeMatrixView.setMobileMode(true);
        homeMatrixView.setHorizontalCount(SettingsStorage.DEFAULT_MOBILE_MENU_HCOUNT);
        homeMatrixView.setVerticalCount(SettingsStorage.DEFAULT_MOBILE_MENU_VCOUNT);
        homeMatrixView.setSettingsMode(true);

        // drop controller for matrix buttons
        dropController = new MenuSettingsDropController(treeView, homeMatrixView);

        // First render uses the tree root; if the root has no product list, nothing is drawn and
        // no listeners are installed.
        manageHomeMatrix((ProductMenuItem) treeView.getRoot().getValue());
        GridPane.setConstraints(homeMatrixView, 2, 1);
        rootGp.getChildren().add(homeMatrixView);
        log.debug("MobileMenuSettingsTabController init took " + (System.currentTimeMillis()-t0) + "ms");
    }

    /**
     * Throws on null and ignores items whose product list is null. The home category gets the
     * mobile home grid without a home button; other categories are shown directly with one.
     * Listeners are reinstalled on each call.
     */
    private void manageHomeMatrix(ProductMenuItem selected) {
        Utils.requireNonNull(selected);

        boolean isHomeCategory = selected.getNesting_level() == HOME_NT;

        if (selected.getProducts() != null) {
            setListenersAndMenu();
            homeMatrixView.setDisplayHomeButton(!isHomeCategory);

            if (isHomeCategory) {
                homeMatrixView.setRoot(BaseOrderManager.getHomeMobileMatrix(selected.getProducts()));
            } else {
                homeMatrixView.setRoot(selected);
            }

            homeMatrixView.refillWithRoot(log);
            homeMatrixView.fillEmptyButtons();
        }
    }

    /**
     * Installs only the clear context menu action and the drag handlers; VAT editing is not
     * offered here.
     */
    private void setListenersAndMenu() {
        homeMatrixView.setClearContextMenuListener(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Object userData = ((MenuItem) event.getSource()).getUserData();
                if (userData instanceof ProductMenuItem) {
                    ProductMenuItem item = (ProductMenuItem) userData;
                    // A visible home button means a category is shown, so its mobile category
                    // position is cleared; otherwise its mobile home position is cleared.
                    if (homeMatrixView.getDisplayHomeButton()) {
                        item.setMobileCategoryPositionY(null);
                        item.setMobileCategoryPositionX(null);
                    } else {
                        item.setMobileHomePositionY(null);
                        item.setMobileHomePositionX(null);
                    }
                } else if (userData instanceof ProductMenuLink) {
                    ProductMenuItem targetCategory = homeMatrixView.getCurrentCategory().get();
                    // Removes the link from the MOBILE list only, leaving PC links intact.
                    targetCategory.getLinks(ProductMenuItem.MenuType.MOBILE).remove(userData);
                }

                // Redraw so the change is visible, then save the whole menu.
                manageHomeMatrix((ProductMenuItem) treeView.getSelectionModel().getSelectedItem().getValue());
                saveData();
            }
        });


        // -------------------------Matrix drag&drop initialization --------------
        // Source node for drag
        homeMatrixView.setDragDetectedListener(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {

                Button source = (Button) event.getSource();

                // Grid buttons start MOVE gestures, unlike tree cells, which start COPY.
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
                // Both modes are accepted, so drags from the tree and from the grid can land.
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
        });

        homeMatrixView.setDragEnteredListener(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                if (event.getSource() instanceof Button) {
                    Button btn = (Button) event.getSource();
                    // The highlight class is added on enter and removed on exit, so it is visible
                    // only while hovering.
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
                // The drop target is always a grid button; after the drop is applied, the grid is
                // redrawn for the current tree selection and saved.
                dropController.handleDropEvent(dragEvent.getGestureSource(), (Button)dragEvent.getSource());
                manageHomeMatrix((ProductMenuItem)treeView.getSelectionModel().getSelectedItem().getValue());
                saveData();
            }
        });
        //-----------------Matrix drag&drop initialization ENDED ---------------

    }

    /**
     * Writes the full root menu list; a ServiceException becomes an unchecked TemporaryRethrow.
     */
    private void saveData() {
        try {
            dataService.updateMenu(rootMenus);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    /**
     * The parameter order differs from the button order: the first handler goes to btn_menu, the
     * second to btn_menu_disp, the third to btn_remarks.
     */
    public void setSwitchPanesHandler(EventHandler<MouseEvent> productstab,
                                      EventHandler<MouseEvent> menutab,
                                      EventHandler<MouseEvent> remarks){
        btn_menu_disp.setOnMouseClicked(menutab);
        btn_menu.setOnMouseClicked(productstab);
        btn_remarks.setOnMouseClicked(remarks);
    }

    /**
     * Rebuilds the tree, rebinds rootMenus and redraws for the current selection, if it has a
     * value.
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
     * Resets the view's item order, then redraws and saves, so the reset order is persisted.
     */
    @FXML
    private void sortAZ() {
        homeMatrixView.restoreItemsOrder();
        manageHomeMatrix((ProductMenuItem)treeView.getSelectionModel().getSelectedItem().getValue());
        saveData();
    }
}
