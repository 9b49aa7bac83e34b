/*
 * Handles drag-and-drop onto the buttons of the home matrix grid by rewriting the grid positions
 * stored on menu items and links. handleDropEvent sorts each drop along three lines: whether the
 * source is a matrix button or a tree cell, whether the matrix shows a category or the root grid,
 * and whether the target button carries user data. It then runs the matching entry of a handler
 * map that is filled once in the constructor. Positions go into the PC or the mobile fields,
 * chosen by the matrix view's mode when the controller is built. A listener on the tree's
 * selection keeps the previously selected item so that a drop from the tree into a category can
 * restore it.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.beans.MenuItem;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.ProductMenuLink;
import com.zaldevik.bl.beans.ProductMenuPosition;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.customviews.HomeMatrixView;
import com.zaldevik.fx.app.view.customviews.listitemviews.TreeCellQuestionsProduct;
import com.zaldevik.fx.app.view.customviews.treeviews.ProductsTreeView;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.GridPane;

class MenuSettingsDropController {

    /**
     * Map key built from the three classifications; equals and hashCode both use all three fields,
     * so two keys made from the same constants find the same handler.
     */
    private static class Key {
        private final Source source;
        private final Target target;
        private final TargetState targetState;

        public Key(Source source, Target target, TargetState targetState) {
            this.source = source;
            this.target = target;
            this.targetState = targetState;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Key)) {
                return false;
            }
            Key key = (Key) object;
            return key.source.equals(source) && key.target.equals(target) && key.targetState.equals(targetState);
        }

        @Override
        public int hashCode() {
            // Standard 31/17 mixing over the three enum hash codes, so keys that are equal always
            // hash alike.
            int prime = 31;
            int result = 17;
            result = prime * result + source.hashCode();
            result = prime * result + target.hashCode();
            result = prime * result + targetState.hashCode();
            return result;
        }
    }

    /**
     * Receives the raw drag source, which is a tree cell or a matrix button, and the button it was
     * dropped on.
     */
    private interface Handler {
        /**
         * Handle drop event
         * @param source   Source object of the drag
         * @param target   Target button to drop the source object on
         */
        void handle(Object source, Button target);
    }

    /**
     * TREE is any source that is not a Button; CATEGORY is any Button source, even one dragged
     * within the root grid (see handleDropEvent).
     */
    private enum Source {
        TREE,
        CATEGORY,
    }

    /**
     * CATEGORY when the matrix view reports its home button as displayed, otherwise ROOT.
     */
    private enum Target {
        ROOT,
        CATEGORY
    }

    /**
     * EMPTY when the target button's user data is null, OCCUPIED otherwise.
     */
    private enum TargetState {
        EMPTY,
        OCCUPIED
    }


    /**
     * Holds all eight Source/Target/TargetState combinations after construction, so the lookup in
     * handleDropEvent always finds a handler.
     */
    private final Map<Key, Handler> handlers;


    final ProductsTreeView treeView;
    final HomeMatrixView homeMatrixView;
    /**
     * Fixed at construction; a later change of the view's mobile mode does not change which
     * position fields are written.
     */
    final ProductMenuItem.MenuType menuType;

    /**
     * Tree item that was selected before the latest selection change; stays null until the
     * selection first changes.
     */
    TreeItem<MenuItem> previousSelectedItem = null;


    public MenuSettingsDropController(final ProductsTreeView treeview, final HomeMatrixView homeMatrixView) {
        // Both arguments are checked before the listener is attached, so a null tree fails fast
        // rather than partway through setup.
        Utils.requireNonNull(treeview, homeMatrixView);

        // Add listener to keep track of tree selected item
        treeview.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TreeItem<MenuItem>>() {
            @Override
            public void changed(ObservableValue<? extends TreeItem<MenuItem>> observableValue, TreeItem<MenuItem> oldValue, TreeItem<MenuItem> t1) {
                // Only the old value is kept; fromTreeToCategoryEmptyButton selects it again after
                // a tree product has been placed in a category.
                previousSelectedItem = oldValue;
            }
        });

        // Initialize all drop handlers
        handlers = new HashMap<>();

        // Drop from tree view to root empty button
        handlers.put(new Key(Source.TREE, Target.ROOT, TargetState.EMPTY), new Handler() {
            @Override
            public void handle(Object source, Button target) {
                // Set root position of tree source
                fromTreeToRootEmptyButton(source, target);
            }
        });

        // Drop from tree view to root occupied button
        handlers.put(new Key(Source.TREE, Target.ROOT, TargetState.OCCUPIED), new Handler() {
            @Override
            public void handle(Object source, Button target) {
                fromTreeToRootOccupiedButton(source, target);
            }
        });

        // Drop from tree view to category empty button
        handlers.put(new Key(Source.TREE, Target.CATEGORY, TargetState.EMPTY), new Handler() {
            @Override
            public void handle(Object source, Button target) {
                fromTreeToCategoryEmptyButton(source, target);
            }
        });

        // Drop from tree view to category occupied button
        handlers.put(new Key(Source.TREE, Target.CATEGORY, TargetState.OCCUPIED), new Handler() {
            @Override
            public void handle(Object source, Button target) {
                fromTreeToCategoryOccupiedButton(source, target);
            }
        });

        // Drop from category view to root empty button
        handlers.put(new Key(Source.CATEGORY, Target.ROOT, TargetState.EMPTY), new Handler() {

            @Override
            public void handle(Object source, Button target) {
                fromRootToRootEmptyButton(source, target);
            }
        });

        // Drop from category view to root occupied button
        handlers.put(new Key(Source.CATEGORY, Target.ROOT, TargetState.OCCUPIED), new Handler() {

            @Override
            public void handle(Object source, Button target) {
                fromRootToRootOccupiedButton(source, target);
            }
        });

        // Drop from category view to category empty button
        handlers.put(new Key(Source.CATEGORY, Target.CATEGORY, TargetState.EMPTY), new Handler() {

            @Override
            public void handle(Object source, Button target) {
                // Change the position of the source
                fromCategoryToCategoryEmptyButton(source, target);
            }
        });

        // Drop from category view to category occupied button.
        handlers.put(new Key(Source.CATEGORY, Target.CATEGORY, TargetState.OCCUPIED), new Handler() {

            @Override
            public void handle(Object source, Button target) {
                fromCategoryToCategoryOccupiedButton(source, target);
            }
        });

        this.treeView = treeview;
        this.homeMatrixView = homeMatrixView;
        // MOBILE if the matrix is in mobile mode, otherwise PC, which selects the field pair used
        // by the position helpers below.
        this.menuType = homeMatrixView.isMobileMode() ? ProductMenuItem.MenuType.MOBILE : ProductMenuItem.MenuType.PC;
    }


    /**
     * Nulls both home coordinates for the current menu type only; the other menu type's position
     * stays as it is.
     */
    private void clearHomePosition(ProductMenuItem product) {
        if (ProductMenuItem.MenuType.PC.equals(this.menuType)) {
            product.setHomePositionX(null);
            product.setHomePositionY(null);
        }
        else if (ProductMenuItem.MenuType.MOBILE.equals(this.menuType)) {
            product.setMobileHomePositionX(null);
            product.setMobileHomePositionY(null);
        }
    }


    /**
     * Column goes to X and row to Y; a button at column 2, row 1 gives X=2, Y=1.
     */
    private void setHomePosition(ProductMenuItem product, int column, int row) {
        if (ProductMenuItem.MenuType.PC.equals(this.menuType)) {
            product.setHomePositionX(Integer.valueOf(column));
            product.setHomePositionY(Integer.valueOf(row));
        }
        else if (ProductMenuItem.MenuType.MOBILE.equals(this.menuType)) {
            product.setMobileHomePositionX(Integer.valueOf(column));
            product.setMobileHomePositionY(Integer.valueOf(row));
        }
    }


    /**
     * Same as clearHomePosition, but for the position inside a category.
     */
    private void clearCategoryPosition(ProductMenuItem product) {
        if (ProductMenuItem.MenuType.PC.equals(this.menuType)) {
            product.setCategoryPositionX(null);
            product.setCategoryPositionY(null);
        }
        else if (ProductMenuItem.MenuType.MOBILE.equals(this.menuType)) {
            product.setMobileCategoryPositionX(null);
            product.setMobileCategoryPositionY(null);
        }
    }


    /**
     * Same mapping as setHomePosition (column to X, row to Y), but for the position inside a
     * category.
     */
    private void setCategoryPosition(ProductMenuItem product, int column, int row) {
        if (ProductMenuItem.MenuType.PC.equals(this.menuType)) {
            product.setCategoryPositionX(Integer.valueOf(column));
            product.setCategoryPositionY(Integer.valueOf(row));
        }
        else if (ProductMenuItem.MenuType.MOBILE.equals(this.menuType)) {
            product.setMobileCategoryPositionX(Integer.valueOf(column));
            product.setMobileCategoryPositionY(Integer.valueOf(row));
        }
    }


    /**
     * Counts as empty if either coordinate is null, so a half-set position is treated as unplaced;
     * any other menu type throws IllegalArgumentException.
     */
    private boolean categoryPositionIsEmpty(ProductMenuItem product) {
        if (ProductMenuItem.MenuType.PC.equals(this.menuType)) {
            return product.getCategoryPositionX() == null || product.getCategoryPositionY() == null;
        }
        else if (ProductMenuItem.MenuType.MOBILE.equals(this.menuType)) {
            return product.getMobileCategoryPositionX() == null || product.getMobileCategoryPositionY() == null;
        }
        throw new IllegalArgumentException();
    }


    /**
     * Set root position of tree source
     */
    private void fromTreeToRootEmptyButton(Object source, Button target) {
        // The source must be a tree cell holding a ProductMenuItem; any other object makes the
        // casts below throw ClassCastException.
        Utils.requireNonNull(source, target);

        TreeCellQuestionsProduct sourceTreeCell = (TreeCellQuestionsProduct) source;
        ProductMenuItem sourceProduct = (ProductMenuItem) sourceTreeCell.getItem();
        Utils.requireNonNull(sourceProduct);

        // no current product in the target position
        setHomePosition(
                sourceProduct,
                (int) GridPane.getColumnIndex(target),
                (int) GridPane.getRowIndex(target));
        // After the product is placed, the tree selection moves to its first row.
        treeView.getSelectionModel().select(0);

    }


    private void fromTreeToRootOccupiedButton(Object source, Button target) {
        Utils.requireNonNull(source, target);

        TreeCellQuestionsProduct sourceTreeCell = (TreeCellQuestionsProduct) source;
        ProductMenuItem sourceProduct = (ProductMenuItem) sourceTreeCell.getItem();
        ProductMenuItem targetProduct = (ProductMenuItem) target.getUserData();
        Utils.requireNonNull(sourceProduct, targetProduct);
        // Dropping a product onto its own cell changes nothing; otherwise the product shown there
        // loses its home position first, so the two never share a cell.
        if (sourceProduct != targetProduct) {
            // Clear home position of target product
            clearHomePosition(targetProduct);
            // Set new position home position for source
            setHomePosition(
                    sourceProduct,
                    GridPane.getColumnIndex(target),
                    GridPane.getRowIndex(target));
        }

        // Select the first tree item
        treeView.getSelectionModel().select(0);

    }


    private void fromTreeToCategoryEmptyButton(Object source, Button target) {
        Utils.requireNonNull(source, target);

        TreeCellQuestionsProduct sourceTreeCell = (TreeCellQuestionsProduct) source;
        ProductMenuItem sourceProduct = (ProductMenuItem) sourceTreeCell.getItem();
        // The category shown in the matrix receives the drop.
        ProductMenuItem targetCategory = this.homeMatrixView.getCurrentCategory().get();
        Utils.requireNonNull(sourceProduct, targetCategory);

        targetCategory.requireCategory();

        // The product is placed directly only if its parent is this category and it has no
        // category position yet; one already placed, or one from another category, is added as a
        // link instead, so the same product can appear more than once.
        if (sourceProduct.getParent() == targetCategory && this.categoryPositionIsEmpty(sourceProduct)) {
            // Just set the new category position of this product
            this.setCategoryPosition(sourceProduct, GridPane.getColumnIndex(target), GridPane.getRowIndex(target));
        }
        else {
            // Create a link to this product
            ProductMenuPosition position = new ProductMenuPosition(
                    GridPane.getColumnIndex(target),
                    GridPane.getRowIndex(target));
            // The link holds the product's UUID as a string and the target cell, and is added to
            // the link list for the current menu type.
            targetCategory.getLinks(this.menuType).add(new ProductMenuLink(sourceProduct.getUuid().toString(), position));
        }
        // Select the previously selected item
        if (previousSelectedItem != null && sourceProduct != targetCategory) {
            treeView.getSelectionModel().select(previousSelectedItem);

        }

    }


    private void fromTreeToCategoryOccupiedButton(Object source, Button target) {
        Utils.requireNonNull(source, target);

        // Frees the target cell first: a product there loses its category position, and a link
        // there is removed from the category, before the source is placed as if the cell were
        // empty.
        Object targetObject = target.getUserData();
        if (targetObject instanceof ProductMenuItem) {
            ProductMenuItem targetProduct = (ProductMenuItem) targetObject;
            // Clear old category position of the target product
            this.clearCategoryPosition(targetProduct);
        }
        else if (targetObject instanceof ProductMenuLink) {
            ProductMenuItem targetCategory = this.homeMatrixView.getCurrentCategory().get();
            Utils.requireNonNull(targetCategory);

            // Remove the target link from the category
            targetCategory.requireCategory();
            targetCategory.getLinks(this.menuType).remove(targetObject);
        }

        // Call empty because source is always empty in add use case
        fromTreeToCategoryEmptyButton(source, target);

    }


    private void fromRootToRootEmptyButton(Object source, Button target) {
        Utils.requireNonNull(source, target);

        // For a button source the product is its user data, unchecked for null, and is cast
        // without a type check.
        Button sourceButton = (Button) source;
        ProductMenuItem sourceProduct = (ProductMenuItem) sourceButton.getUserData();
        // The product's old cell is not cleared separately, because the new coordinates overwrite
        // the old ones.
        this.setHomePosition(sourceProduct, GridPane.getColumnIndex(target), GridPane.getRowIndex(target));

    }


    private void fromRootToRootOccupiedButton(Object source, Button target) {
        Utils.requireNonNull(source, target);

        // Swaps cells: the target product takes the source button's cell and the source product
        // then takes the target's. For example, a source at (0,0) and a target at (2,1) end with
        // the target product at (0,0) and the source at (2,1).
        Node sourceNode = (Node) source;
        ProductMenuItem targetProduct =  (ProductMenuItem) target.getUserData();
        // Move target product to the position of source
        this.setHomePosition(targetProduct, GridPane.getColumnIndex(sourceNode), GridPane.getRowIndex(sourceNode));
        // Treat like empty to set source to the target
        fromRootToRootEmptyButton(source, target);

    }


    private void fromCategoryToCategoryEmptyButton(Object source, Button target) {
        Utils.requireNonNull(source, target);

        Button sourceButton = (Button) source;
        // Products move by their category position fields and links by a new ProductMenuPosition;
        // user data of any other type is left unchanged.
        if (sourceButton.getUserData() instanceof ProductMenuItem) {
            ProductMenuItem sourceProduct = (ProductMenuItem) sourceButton.getUserData();
            this.setCategoryPosition(sourceProduct, GridPane.getColumnIndex(target), GridPane.getRowIndex(target));
        }
        else if (sourceButton.getUserData() instanceof ProductMenuLink) {
            ProductMenuLink sourceLink = (ProductMenuLink) sourceButton.getUserData();
            sourceLink.setPosition(new ProductMenuPosition((int) GridPane.getColumnIndex(target), (int) GridPane.getRowIndex(target)));
        }
    }


    private void fromCategoryToCategoryOccupiedButton(Object source, Button target) {
        Utils.requireNonNull(source, target);

        // Category version of the swap: the occupant, whether a product or a link, takes the
        // source button's cell, and the source then takes the target's.
        Node sourceNode = (Node) source;
        Object targetObject = target.getUserData();
        if (targetObject instanceof ProductMenuItem) {
            ProductMenuItem targetProduct =  (ProductMenuItem) target.getUserData();
            // Move target product to the position of source
            this.setCategoryPosition(targetProduct, GridPane.getColumnIndex(sourceNode), GridPane.getRowIndex(sourceNode));
        }
        else if (targetObject instanceof ProductMenuLink) {
            ProductMenuLink targetLink = (ProductMenuLink) targetObject;
            targetLink.setPosition(new ProductMenuPosition((int) GridPane.getColumnIndex(sourceNode), (int) GridPane.getRowIndex(sourceNode)));
        }
        // Treat like empty to set source to the target
        fromCategoryToCategoryEmptyButton(source, target);
    }


    private boolean shouldSkipEvent(Object source, Button target) {
        Utils.requireNonNull(source, target);
        // Only tree sources are screened: a tree product whose nesting level is negative is
        // ignored, while button sources are never skipped.
        if (source instanceof TreeCellQuestionsProduct) {
            TreeCellQuestionsProduct sourceTreeCell = (TreeCellQuestionsProduct) source;
            ProductMenuItem sourceProduct = (ProductMenuItem) sourceTreeCell.getItem();
            Utils.requireNonNull(sourceProduct);

            if (sourceProduct.getNesting_level() < 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * Entry point for a drop; it returns early for skipped sources and otherwise classifies the
     * drop and runs one handler.
     */
    public void handleDropEvent(final Object sourceObject, final Button targetButton) {

        if (shouldSkipEvent(sourceObject, targetButton)) {
            return;
        }
        // Any Button counts as a category-view source, whichever grid it came from; every other
        // object is treated as a tree cell.
        Source source = sourceObject instanceof Button ? Source.CATEGORY : Source.TREE;
        Target target = homeMatrixView.getDisplayHomeButton() ? Target.CATEGORY : Target.ROOT;
        TargetState targetState = targetButton.getUserData() == null ? TargetState.EMPTY : TargetState.OCCUPIED;

        Key key = new Key(source, target, targetState);
        // No null check is needed, because the constructor registers every possible key.
        this.handlers.get(key).handle(sourceObject, targetButton);
    }

}
