/*
 * Shows one level of a product menu as a grid of buttons and moves between levels. Callers set a
 * root (a product list wrapped in the fixed homeRoot, or any item), the grid size, handlers and
 * modes, then call refill or restoreMenuPath. refill rebuilds the row and column constraints,
 * refillContent clears the children and lays out home and back buttons, product buttons and
 * resolved link buttons, and the hint box goes last in the bottom-right cell. menuPath holds the
 * UUIDs of the categories entered from the root, so back, home and restore rebuild the grid from
 * it. Handler fields are read as each button is built, so they must be set before the refill that
 * should use them.
 */
package com.zaldevik.fx.app.view.customviews;

import com.zaldevik.bl.LogFacade;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.ProductMenuLink;
import com.zaldevik.fx.app.api.MenuUtils;
import com.zaldevik.fx.app.controls.MatrixButton;
import com.zaldevik.fx.app.controls.ProductHintBox;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.TextAlignment;

import javax.annotation.Nullable;

public class HomeMatrixView extends BoxyGridPane {

    /**
     * Picks the mobile positions and the MOBILE link set instead of the PC ones in layout and in
     * reordering.
     */
    private boolean isMobileMode = false;

    /**
     * Handlers attached to each button in setEventHandlers, where null skips that handler; a
     * change affects only buttons built by a later refill or fillEmptyButtons.
     */
    private EventHandler<MouseEvent> clickListener;
    private EventHandler<MouseEvent> dragDetectedListener;
    private EventHandler<DragEvent> dragOverListener;
    private EventHandler<DragEvent> dragDroppedListener;
    private EventHandler<DragEvent> dragEnteredListener;
    private EventHandler<DragEvent> dragExitedListener;
    /**
     * Context-menu actions; each menu item carries the pressed button's user data so the handler
     * can tell which entry it acts on.
     */
    private EventHandler<ActionEvent> clearContextMenuListener;
    private EventHandler<ActionEvent> vatContextMenuListener;

    /**
     * In settings mode link labels get a link suffix, home and back buttons are disabled, and
     * restoreItemsOrder is allowed to run.
     */
    private boolean settingsMode;

    /**
     * Holder for the list passed to setRoot(List); getCurrentCategory compares against it by
     * identity to report the top level as absent.
     */
    private final ProductMenuItem homeRoot = new ProductMenuItem();
    private ProductMenuItem root = homeRoot;
    /**
     * Category last laid out by refillContent; starts as an empty item so restoreItemsOrder has
     * something to check before the first refill.
     */
    private ProductMenuItem currentlyDisplayed = new ProductMenuItem();

    /**
     * Grid size read by setupConstraints, fillEmptyButtons, addHintBox and restoreItemsOrder; a
     * change shows only after the next refill.
     */
    private int verticalCount = SettingsStorage.DEFAULT_MENU_VCOUNT;
    private int horizontalCount = SettingsStorage.DEFAULT_MENU_HCOUNT;

    /**
     * UUIDs of entered categories, outermost first: restoreMenuPath opens the last one and
     * getFirstLevelCategory resolves the first one.
     */
    private final List<UUID> menuPath = new ArrayList<>();
    /**
     * When true the current level is a category: cells (0,0) and (1,0) get home and back buttons
     * and products use their category positions instead of their home positions.
     */
    private boolean displayHomeButton;
    private boolean showHintBox = false;

    private final ProductHintBox productHintBox = new ProductHintBox();

    /**
     * Switches back to homeRoot, so a root set by the other overload is dropped; links are cleared
     * so the top level shows only products.
     */
    public void setRoot(final List<ProductMenuItem> products) {
        Utils.requireNonNull(products);

        root = homeRoot;
        root.setProducts(Collections.unmodifiableList(products));
        root.setLinks(null);
    }

    /**
     * Unlike the list overload this leaves homeRoot untouched, so if this item is displayed
     * getCurrentCategory reports it as present.
     */
    public void setRoot(final ProductMenuItem root) {
        this.root = root;
    }

    public boolean isShowHintBox() {
        return showHintBox;
    }

    public void setShowHintBox(boolean showHintBox) {
        this.showHintBox = showHintBox;
    }

    public EventHandler<ActionEvent> getProductHintBoxActionHandler() {
        return productHintBox.getOnAction();
    }

    public void setProductHintBoxActionHandler(final EventHandler<ActionEvent> productHintBoxActionHandler) {
        productHintBox.setOnAction(productHintBoxActionHandler);
    }

    public Optional<ProductMenuItem> getCurrentCategory() {
        return currentlyDisplayed == homeRoot ? Optional.<ProductMenuItem>absent() : Optional.fromNullable(currentlyDisplayed);
    }

    public void restoreMenuPath(final LogFacade logger) {
        restoreMenuPath(null, logger);
    }

    /**
     * Searches root's products with MenuUtils. transform wraps the lookup result in a second
     * Optional and or() unwraps it, so an absent UUID and an unknown UUID both give absent.
     */
    private Optional<ProductMenuItem> findProductMenuItemByUuid(final Optional<UUID> optionalUUID) {
        return optionalUUID.transform(new Function<UUID, Optional<ProductMenuItem>>() {
            @Nullable
            @Override
            public Optional<ProductMenuItem> apply(@Nullable final UUID input) {
                return Optional.fromNullable(MenuUtils.findProductMenuItemByUuid(root.getProducts(), input));
            }
        }).or(Optional.<ProductMenuItem>absent());
    }

    /**
     * Opens the last category in menuPath, or the root when the path is empty or its last UUID is
     * not found under root; in that fallback the home button is hidden but menuPath keeps its
     * entries.
     */
    public void restoreMenuPath(final Order order, final LogFacade logger) {
        final Optional<UUID> lastItemUuid = Utils.lastItemOf(menuPath);
        final Optional<ProductMenuItem> item = findProductMenuItemByUuid(lastItemUuid);
        setDisplayHomeButton(item.isPresent());
        refill(item.or(root), order, logger);
    }

    public boolean isMobileMode() {
        return isMobileMode;
    }

    public void setMobileMode(boolean isMobileMode) {
        this.isMobileMode = isMobileMode;
    }

    public void addToMenuPath(final ProductMenuItem item){
        menuPath.add(item.getUuid());
    }

    public void setDisplayHomeButton(final boolean displayHomeButton) {
        this.displayHomeButton = displayHomeButton;
    }

    public Boolean getDisplayHomeButton() {
        return displayHomeButton;
    }

    /**
     * Also sets the vertical gap. Each row gets an equal share of the height: with 4 rows every
     * row is 100 / 4 = 25 percent; a count of zero yields no rows.
     */
    private ObservableList<RowConstraints> createRowConstraints() {
        setVgap(5);
        ObservableList<RowConstraints> result = FXCollections.observableArrayList();
        double h = 100d / (double) getVerticalCount();
        for (int i = 0; i < getVerticalCount(); i++) {
            RowConstraints r = new RowConstraints();
            r.setFillHeight(true);
            r.setVgrow(Priority.ALWAYS);
            r.setValignment(VPos.CENTER);
            r.setPercentHeight(h);
            result.add(r);
        }
        return result;
    }

    /**
     * Same split across columns: 6 columns gives 100 / 6, about 16.67 percent each, and the
     * horizontal gap is set to 5.
     */
    private ObservableList<ColumnConstraints> createColumnConstraints() {
        setHgap(5);
        ObservableList<ColumnConstraints> result = FXCollections.observableArrayList();
        double h = 100d / (double) getHorizontalCount();
        for (int i = 0; i < getHorizontalCount(); i++) {
            ColumnConstraints c = new ColumnConstraints();
            c.setFillWidth(true);
            c.setHgrow(Priority.ALWAYS);
            c.setHalignment(HPos.CENTER);
            c.setPercentWidth(h);
            result.add(c);
        }
        return result;
    }

    /**
     * Replaces the constraints so the grid follows the current vertical and horizontal counts.
     */
    private void setupConstraints() {
        getRowConstraints().clear();
        getColumnConstraints().clear();
        getRowConstraints().setAll(createRowConstraints());
        getColumnConstraints().setAll(createColumnConstraints());
    }

    /**
     * Rebuilds only the buttons; the existing constraints stay, so a changed grid size is not
     * applied and no hint box is added.
     */
    public void refillMatrixSaveConstrains(final ProductMenuItem category, final Order order, final LogFacade logger) {
        refillContent(category, order, logger);
    }

    /**
     * Used by refill without an order; a null order is passed through to the buttons.
     */
    private void refillContent(final ProductMenuItem category, final LogFacade logger) {
        refillContent(category, null, logger);
    }

    private String getItemName(final ProductMenuItem item) {
        Utils.requireNonNull(item);
        return item.getText();
    }

    /**
     * Adds one button per link stored for the current menu type, placed at the link's own
     * position. Links whose target can't be resolved are skipped; in settings mode the label gets
     * a second line marking it as a link so it can be told apart from a product.
     */
    private void addLinkButtons(final ProductMenuItem category, final Order order, final LogFacade logger) {
        Utils.requireNonNull(category);
        category.requireCategory();
        final ProductMenuItem.MenuType menuType = isMobileMode() ? ProductMenuItem.MenuType.MOBILE : ProductMenuItem.MenuType.PC;
        for (final ProductMenuLink link : category.getLinks(menuType)) {
            final Optional<ProductMenuItem> item = Optional.fromNullable(link.resolve(MenuUtils.getInstance(), logger));
            if (!item.isPresent()) {
                continue;
            }

            final String name = getItemName(item.get()) + (isSettingsMode() ? String.format("\n(%s)", R.string("link")) : "");
            final MatrixButton matrixButton = new MatrixButton(name);

            matrixButton.setUserData(link, order);

            matrixButton.setMaxHeight(Double.MAX_VALUE);
            matrixButton.setMaxWidth(Double.MAX_VALUE);

            setEventHandlers(matrixButton);
            setVgrow(matrixButton, Priority.ALWAYS);
            setHgrow(matrixButton, Priority.ALWAYS);
            add(matrixButton, link.getPosition().getColumn(), link.getPosition().getRow());
        }
    }

    /**
     * Clears every child, including any hint box or filler buttons, before laying out this
     * category; the caller decides whether constraints and the hint box are rebuilt.
     */
    private void refillContent(final ProductMenuItem category, final Order order, final LogFacade logger) {
        Utils.requireNonNull(category);
        category.requireCategory();

        getChildren().clear();

        // Recorded before any button is added so restoreItemsOrder and getCurrentCategory see this
        // category.
        this.currentlyDisplayed = category;
        if (getDisplayHomeButton()) {
            final MatrixButton homeButton = new MatrixButton(R.string("btn_products_home"));
            homeButton.setFocusTraversable(false);
            // The home handler calls homeButtonPressed without an order, so the root is refilled
            // with a null order.
            homeButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(final MouseEvent mouseEvent) {
                    homeButtonPressed(logger);
                }
            });
            homeButton.setBackButton();
            setVgrow(homeButton, Priority.ALWAYS);
            setHgrow(homeButton, Priority.ALWAYS);
            add(homeButton, 0, 0);
            if (isSettingsMode()) {
                homeButton.setDisable(true);
            }

            final MatrixButton backButton = new MatrixButton(R.string("btn_products_back"));
            backButton.setBackButton();
            backButton.setFocusTraversable(false);
            // Back drops the last UUID from menuPath and restores from the shortened path, so one
            // step back from a first-level category returns to the root.
            backButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent mouseEvent) {
                    getChildren().clear();
                    menuPath.remove(menuPath.size() - 1);
                    restoreMenuPath(logger);
                }
            });

            setVgrow(backButton, Priority.ALWAYS);
            setHgrow(backButton, Priority.ALWAYS);
            add(backButton, 1, 0);
            if (isSettingsMode()) {
                backButton.setDisable(true);
            }
        }
        // Position comes from one of four coordinate pairs: category or home level by
        // displayHomeButton, and mobile or PC by mode. An item missing either coordinate of the
        // current pair gets no button; nothing stops a product from sharing a cell with the home
        // or back button.
        for (int i = 0; i < category.getProducts().size(); i++) {
            final ProductMenuItem item = category.getProducts().get(i);
            final MatrixButton matrixButton = new MatrixButton(getItemName(item));
            matrixButton.setUserData(item, order);
            final Integer x;
            final Integer y;
            if (getDisplayHomeButton()) {
                if (isMobileMode()) {
                    x = item.getMobileCategoryPositionX();
                    y = item.getMobileCategoryPositionY();
                } else {
                    x = item.getCategoryPositionX();
                    y = item.getCategoryPositionY();
                }
            } else {
                if (isMobileMode()) {
                    x = item.getMobileHomePositionX();
                    y = item.getMobileHomePositionY();
                } else {
                    x = item.getHomePositionX();
                    y = item.getHomePositionY();
                }
            }
            if (x != null && y != null) {
                matrixButton.setMaxHeight(Double.MAX_VALUE);
                matrixButton.setMaxWidth(Double.MAX_VALUE);

                setEventHandlers(matrixButton);
                setVgrow(matrixButton, Priority.ALWAYS);
                setHgrow(matrixButton, Priority.ALWAYS);
                add(matrixButton, x, y);
            }
        }

        // Links are added after products, so a link placed in a product's cell is layered above
        // it.
        addLinkButtons(category, order, logger);
    }

    public void refill(final ProductMenuItem category, final LogFacade logger) {
        setupConstraints();
        refillContent(category, logger);
        // The hint box is added after the content so it sits over whatever button fills the
        // bottom-right cell.
        if (showHintBox) {
            addHintBox();
        }
    }

    public void refill(final ProductMenuItem category, final Order order, final LogFacade logger) {
        setupConstraints();
        refillContent(category, order, logger);
        if (showHintBox) {
            addHintBox();
        }
    }

    /**
     * Refills with no order and leaves menuPath and the home-button flag as they are.
     */
    public void refillWithRoot(final LogFacade logger) {
        refill(root, logger);
    }

    /**
     * Wires one button. The clear and VAT items are offered only for buttons with user data, so
     * blank filler buttons get no context menu; starting a drag is likewise limited to buttons
     * with data, while click, drag-over, drop, enter and exit handlers also go on filler buttons.
     */
    private void setEventHandlers(final Button b) {
        final ContextMenu contextMenu = new ContextMenu();
        contextMenu.getStyleClass().add("bg_white");
        final Object userData = b.getUserData();
        if (userData != null) {
            if (clearContextMenuListener != null) {
                final MenuItem clearMenu = new MenuItem(R.string("home_matrix_view_context_menu_clear"));
                clearMenu.setUserData(userData);
                clearMenu.setOnAction(clearContextMenuListener);
                contextMenu.getItems().add(clearMenu);
            }
            if (vatContextMenuListener != null) {
                // The label is the localized text formatted with the current tax string from
                // settings.
                final MenuItem vatMenu = new MenuItem(String.format(R.string("home_matrix_view_context_menu_set_vat"), SettingsStorage.getInstance().getTaxString()));
                vatMenu.setUserData(userData);
                vatMenu.setOnAction(vatContextMenuListener);
                contextMenu.getItems().add(vatMenu);
            }
        }
        if (!contextMenu.getItems().isEmpty()) {
            b.setContextMenu(contextMenu);
        }

        if (clickListener != null) b.setOnMouseClicked(clickListener);
        if (userData != null && dragDetectedListener != null)
            b.setOnDragDetected(dragDetectedListener);
        if (dragOverListener != null) b.setOnDragOver(dragOverListener);
        if (dragDroppedListener != null) b.setOnDragDropped(dragDroppedListener);
        if (dragEnteredListener != null) b.setOnDragEntered(dragEnteredListener);
        if (dragExitedListener != null) b.setOnDragExited(dragExitedListener);
    }


    public void homeButtonPressed(final LogFacade logger) {
        homeButtonPressed(null, logger);
    }

    /**
     * Resets navigation fully: the home button is hidden and the path emptied before the root is
     * refilled, so a later restoreMenuPath also lands on the root.
     */
    public void homeButtonPressed(final Order order, final LogFacade logger) {
        getChildren().removeAll();
        getChildren().clear();

        setDisplayHomeButton(false);
        menuPath.clear();

        refill(root, order, logger);
    }

    public void setClearContextMenuListener(final EventHandler<ActionEvent> clearContextMenuListener) {
        this.clearContextMenuListener = clearContextMenuListener;
    }

    public void setVatContextMenuListener(final EventHandler<ActionEvent> vatContextMenuListener) {
        this.vatContextMenuListener = vatContextMenuListener;
    }

    public void setClickListener(final EventHandler<MouseEvent> clickListener) {
        this.clickListener = clickListener;
    }

    public void setDragDetectedListener(final EventHandler<MouseEvent> dragDetectedListener) {
        this.dragDetectedListener = dragDetectedListener;
    }

    public void setDragOverListener(final EventHandler<DragEvent> dragOverListener) {
        this.dragOverListener = dragOverListener;
    }

    public void setDragDroppedListener(final EventHandler<DragEvent> dragDroppedListener) {
        this.dragDroppedListener = dragDroppedListener;
    }

    public void setDragEnteredListener(final EventHandler<DragEvent> dragEnteredListener) {
        this.dragEnteredListener = dragEnteredListener;
    }

    public void setDragExitedListener(final EventHandler<DragEvent> dragExitedListener) {
        this.dragExitedListener = dragExitedListener;
    }

    public int getHorizontalCount() {
        return horizontalCount;
    }

    public void setHorizontalCount(int horizontalCount) {
        this.horizontalCount = horizontalCount;
    }

    public int getVerticalCount() {
        return verticalCount;
    }

    public void setVerticalCount(int verticalCount) {
        this.verticalCount = verticalCount;
    }

    /**
     * Puts a blank button in each cell not taken by a child. Cells are keyed as row *
     * horizontalCount + column, so in a 5-column grid a child at row 1, column 2 marks 7. Call it
     * after a refill, since the next refill clears these buttons.
     */
    public void fillEmptyButtons() {
        final ArrayList<Integer> btns = new ArrayList<Integer>();
        for (final Node node : getChildren()) {
            final int number = getRowIndex(node) * getHorizontalCount() + getColumnIndex(node);
            btns.add(number);
        }
        for (int row = 0; row < getVerticalCount(); row++) {
            for (int column = 0; column < getHorizontalCount(); column++) {
                if (!btns.contains(row * getHorizontalCount() + column)) {
                    final Button btn = new Button();
                    btn.getStyleClass().add("btn_black");
                    btn.setWrapText(true);
                    btn.setTextAlignment(TextAlignment.CENTER);
                    btn.setMaxHeight(java.lang.Double.MAX_VALUE);
                    btn.setMaxWidth(java.lang.Double.MAX_VALUE);

                    setEventHandlers(btn);
                    add(btn, column, row);
                }
            }
        }
    }

    /**
     * Bottom-right cell: in a grid of 4 rows and 6 columns that is column 5, row 3.
     */
    private void addHintBox() {
        final int lastRow = getVerticalCount() - 1;
        final int lastCol = getHorizontalCount() - 1;
        add(productHintBox, lastCol, lastRow);
    }

    public boolean isSettingsMode() {
        return settingsMode;
    }

    public void setSettingsMode(final boolean settingsMode) {
        this.settingsMode = settingsMode;
    }

    /**
     * Resolves the first UUID of menuPath, the category entered from the root.
     */
    public Optional<ProductMenuItem> getFirstLevelCategory() {
        return menuPath.isEmpty() ? Optional.<ProductMenuItem>absent() : findProductMenuItemByUuid(Optional.of(menuPath.get(0)));
    }

    /**
     * Rewrites the current category's product positions in row-major order and clears its links
     * for the current menu type; only runs in settings mode when there are products.
     */
    public void restoreItemsOrder() {
        if (isSettingsMode() && !Utils.isNullOrEmpty(currentlyDisplayed.getProducts())) {
            final ProductMenuItem.MenuType menuType = isMobileMode() ? ProductMenuItem.MenuType.MOBILE : ProductMenuItem.MenuType.PC;
            currentlyDisplayed.getLinks(menuType).clear();
            final Iterator<ProductMenuItem> it = currentlyDisplayed.getProducts().iterator();
            for (int row = 0; row < getVerticalCount(); row++) {
                for (int column = 0; column < getHorizontalCount() && it.hasNext(); column++) {
                    // With the home and back buttons shown, the first
                    // MENU_FUNCTIONALITY_BUTTONS_COUNT cells of row 0 are skipped without taking a
                    // product, so the first product starts right after them.
                    final boolean homeOrBackButtonPosition = row == 0 && column < SettingsStorage.MENU_FUNCTIONALITY_BUTTONS_COUNT;
                    if (getDisplayHomeButton() && homeOrBackButtonPosition) {
                        continue; // skip the home and back button cells
                    }
                    // The place passed depends on whether the home button is shown and on mobile
                    // mode. Products left once every cell is used keep their old positions.
                    it.next().setPosition(column, row, ProductMenuItem.getPlace(!getDisplayHomeButton(), isMobileMode()));
                }
            }
        }
    }
}
