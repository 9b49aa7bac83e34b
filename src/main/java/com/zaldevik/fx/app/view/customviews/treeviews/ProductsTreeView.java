/*
 * Shows the menu tree of categories, products, questions, answers and answer costs, and reconciles
 * its TreeItems against the data service's menu on each update instead of rebuilding them. Because
 * existing TreeItems are reused, their expansion state survives a refresh. buildTreeView fixes the
 * depth, root and cell factory and then calls update. update remembers the selection, clears it,
 * optionally reloads the menu into the same rootMenus list the cells hold, and reconciles children
 * recursively through updateItem. It then reselects the remembered item by UUID and expands its
 * ancestors. The depth value decides how far the recursion descends: category-only, products, or
 * questions and answers.
 */
package com.zaldevik.fx.app.view.customviews.treeviews;

import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.AnswerCost;
import com.zaldevik.bl.beans.HasPath;
import com.zaldevik.bl.beans.MenuItem;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.Question;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.customviews.listitemviews.TreeCellQuestionsProduct;
import com.zaldevik.fx.app.view.settings.ProductsSettingsTabController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

public class ProductsTreeView extends TreeView<MenuItem> {

	/**
	 * This constant is used to point *root* node for other nodes
	 */
	public static final int HOME_NT = -1;
	
	private List<ProductMenuItem> rootMenus;
	
	private EventHandler<MouseEvent> cellMouseClickHandler;
	private EventHandler<MouseEvent> cellDragHandler;
	private TreeCellFocusListener cellFocusListener;

    /**
     * This one object stays the root's value for the life of the view; reloadMenu refreshes its
     * name, products and nesting level in place.
     */
    final ProductMenuItem rootItem = new ProductMenuItem();

	/**
	 * Only the equality test against 0 and the >= QA test in updateItem use these values, so
	 * PRODUCTS_DEEP_TREEVIEW acts as any depth between them.
	 */
	public static final int CATEGORIES_DEEP_TREEVIEW = 0;

	public static final int PRODUCTS_DEEP_TREEVIEW = 4;

	public static final int QA_DEEP_TREEVIEW = 5;

	private int treeViewDepth = CATEGORIES_DEEP_TREEVIEW;

	private ProductMenuItem selectedProduct;
	private Answer selectedAnswer;
	private Question selectedQuestion;
	
	private boolean expandAll = false;
	private ProductsSettingsTabController productsSettingsTabController;
	private DataService dataService = Main.getDataService();

	public void buildTreeView(int depthPassed){
		buildTreeView(depthPassed, true);
	}
	
	/**
	 * This method builds the tree view including data
	 */
	public void buildTreeView(int depthPassed, boolean showContextMenu){
		// The depth must be set and the root created before reloadMenu, because reloadMenu writes
		// into getRoot() and updateItem reads the depth.
		treeViewDepth = depthPassed;
        getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        setRoot(new TreeItem<MenuItem>(rootItem));
        reloadMenu();
        getStyleClass().add("txt_size_15");
        setEditable(true);
        setCellFactory(new Callback<TreeView<MenuItem>, TreeCell<MenuItem>>() {
			@Override
			public TreeCell<MenuItem> call(TreeView<MenuItem> menuItemTreeView) {
				// Every cell receives the same rootMenus list; reloadMenu refills that list in
				// place so cells see reloaded data.
				final TreeCellQuestionsProduct cell = new TreeCellQuestionsProduct(rootMenus, showContextMenu, dataService);
				cell.setProductsSettingsTabController(productsSettingsTabController);
				if (cellMouseClickHandler != null) {
					cell.setMouseHandler(cellMouseClickHandler);
				}
				if (cellDragHandler != null) {
					cell.setDragDetectedEvent(cellDragHandler);
				}
				if (cellFocusListener != null) {
					cell.setFocusListener(new ChangeListener<Boolean>() {
						@Override
						public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
							// JavaFX 9+ focuses the row before it selects it: the listener runs once the
							// selection has followed.
							if (newValue) {
								Platform.runLater(() -> cellFocusListener.onFocusIn(cell));
							}
						}
					});
				}
				return cell;
			}
		});
		// The menu was just loaded above, so reconciliation runs without reloading it.
		update(false);
	}
	
	private void reloadMenu(){
		List<ProductMenuItem> newMenu;
		try{
			newMenu = dataService.getMenuItems();
		}catch(ServiceException e){
			// The checked ServiceException is wrapped in an unchecked exception and propagates to
			// whoever triggered the build or update.
			throw new TemporaryRethrow(e);
		}
		// The first load adopts the service's list. Later loads copy into it so the list instance
		// shared with cells and rootItem stays the same.
		if (rootMenus == null) {
			rootMenus = newMenu;
		} else {
			rootMenus.clear();
			rootMenus.addAll(newMenu);
		}
		rootItem.setName(R.string("sett_products_root_node_title"));
        rootItem.setProducts(rootMenus);
        rootItem.setNesting_level(HOME_NT);
        getRoot().setValue(rootItem);
        if (expandAll) getRoot().setExpanded(true);
	}

	/**
	 * A single-argument call always reloads the menu.
	 */
	public void update(MenuItem object) {
		update(object, true);
	}

	public void update(boolean reloadMenu) {
		update(null, reloadMenu);
	}

	public void update(MenuItem object, boolean reloadMenu) {
		setSelectedObject(object);
		MenuItem selectedItem = object;
		// Without an explicit object, the item currently selected in the tree is the one restored
		// after the refresh.
		if (selectedItem == null && getSelectionModel().getSelectedItem() != null) {
			selectedItem = getSelectionModel().getSelectedItem().getValue();
		}
		if (selectedItem != null) {
			// The selection is cleared before reconciliation and restored afterwards by UUID
			// lookup. That lookup finds the item even when its value has been replaced with a
			// fresh data object.
			getSelectionModel().clearSelection();
		}
		if (reloadMenu) {
			reloadMenu();
		}
		updateItem(getRoot().getChildren(), rootMenus);
		TreeItem<MenuItem> selectedTreeItem = getItem(selectedItem, getRoot());
		if (selectedTreeItem != null) {
			// If the selected item was expanded, every ancestor is expanded so that it is visible.
			// Its own expanded state is then set back to what it was before select ran.
			boolean isExpandedTreeItem = selectedTreeItem.isExpanded();
			getSelectionModel().select(selectedTreeItem);
			if(isExpandedTreeItem) {
				TreeItem parent = selectedTreeItem.getParent();
				while(parent != null) {
					parent.setExpanded(true);
					parent = parent.getParent();
				}
			}
			selectedTreeItem.setExpanded(isExpandedTreeItem);
		}
	}

	/**
	 * Recursively searching for given object in the entire tree.
	 * @param target given object
	 * @param rootItem root item of the tree
	 * @return TreeItem found or null
	 */
	private TreeItem getItem(MenuItem target, TreeItem<MenuItem> rootItem) {
		// A depth-first search that includes the root itself. It returns the first item whose
		// value has the same UUID; a null target always yields null.
		if(target != null && rootItem != null && rootItem.getValue() != null) {
			if(rootItem.getValue().equalUUID(target)) {
				return rootItem;
			}
			for(TreeItem<MenuItem> item : rootItem.getChildren()){
				TreeItem foundItem = getItem(target, item);
				if(foundItem != null) {
					return foundItem;
				}
			}
		}
		return null;
	}

	/**
	 * Creates treeitems for data items that have no matching TreeItem yet and adds them as children.
	 * @param items list of TreeItem to put created TreeItems in
	 * @param data data objects based on which TreeItems is created
	 */
	private void createMissingTreeItems(ObservableList<TreeItem<MenuItem>> items, List<? extends MenuItem> data) {
		// Each data item without a matching TreeItem gets a new one appended at the end;
		// sortTreeItemsByData puts it in place afterwards.
		for(MenuItem item : data) {
			TreeItem<MenuItem> foundTreeItem = findTreeItem(items, item);
			if(foundTreeItem == null) {
				TreeItem<MenuItem> treeItem = new TreeItem<>();
				if(expandAll) {
					treeItem.setExpanded(true);
				}
				treeItem.setValue(item);
				items.add(treeItem);
			}
		}
	}

	/**
	 * removes all TreeItems from given list where data objects were removed. If data object exists in some treeItem -
	 * this objects is changed.
	 */
	private void removeObsoleteTreeItems(ObservableList<TreeItem<MenuItem>> items, List<? extends MenuItem> data) {
		// The data is copied so that each matched entry is removed from the copy. Each data object
		// is therefore claimed by at most one TreeItem. For example, with two TreeItems matching
		// one data entry, the first keeps it and the second is removed.
		final ObservableList<TreeItem<MenuItem>> itemsToRemove = FXCollections.observableArrayList();
		final List<MenuItem> dataFilter = new ArrayList<>();
		dataFilter.addAll(data);

		for(TreeItem<MenuItem> item : items){
			MenuItem dataObj = findItemInList(item.getValue(), dataFilter);
			if(dataObj != null) {
				// The TreeItem is kept and only its value is replaced, which preserves its
				// children and expansion.
				item.setValue(dataObj);
				dataFilter.remove(dataObj);
			} else {
				itemsToRemove.add(item);
			}
		}
		items.removeAll(itemsToRemove);
	}

	/**
	 * Sorts child TreeItems holding ProductMenuItems by the order of their values in the data list.
	 */
	private void sortTreeItemsByData(ObservableList<TreeItem<MenuItem>> items, final List<? extends MenuItem> data) {
		// The order comes from indexOf in the data list. Pairs that are not both ProductMenuItems
		// compare as 0, and Collections.sort is stable, so questions and answers keep their
		// existing relative order. For example, with data [B, A], comparing A to B gives 1 - 0 =
		// 1, so B sorts first.
		Collections.sort(items, new Comparator<TreeItem<MenuItem>>() {
			@Override
			public int compare(TreeItem<MenuItem> item1, TreeItem<MenuItem> item2) {
				if(item1.getValue() instanceof ProductMenuItem && item2.getValue() instanceof ProductMenuItem){
					ProductMenuItem o1 = (ProductMenuItem) item1.getValue();
					ProductMenuItem o2 = (ProductMenuItem) item2.getValue();
					return data.indexOf(o1) - data.indexOf(o2);
				} else {
					return 0;
				}
			}
		});
	}

	/**
	 * Each candidate is cast to the same type as o1, so the list is expected to hold only that
	 * type. It returns the first candidate that compareToItem accepts, or null when o1 is none of
	 * the three types.
	 */
	private MenuItem  findItemInList(MenuItem o1, List<MenuItem> items){
		if (o1 instanceof ProductMenuItem){
			for(MenuItem item : items){
				if(((ProductMenuItem) o1).compareToItem((ProductMenuItem) item)) {
					return item;
				}
			}
		}

		if (o1 instanceof Question){
			for(MenuItem item : items){
				if(((Question) o1).compareToItem((Question) item)){
					return item;
				}
			}
		}

		if (o1 instanceof Answer){
			for(MenuItem item : items){
				if(((Answer) o1).compareToItem((Answer) item)){
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Mirrors findItemInList, casting each TreeItem's value to the type of dataObj.
	 */
	private static TreeItem<MenuItem> findTreeItem(ObservableList<TreeItem<MenuItem>> items, MenuItem dataObj) {
		if (dataObj instanceof ProductMenuItem){
			for (TreeItem<MenuItem> item : items) {
				if (((ProductMenuItem)item.getValue()).compareToItem((ProductMenuItem) dataObj)){
					return item;
				}
			}
		}

		if (dataObj instanceof Question){
			for (TreeItem<MenuItem> item : items) {
				if (((Question)item.getValue()).compareToItem((Question) dataObj)){
					return item;
				}
			}
		}

		if (dataObj instanceof Answer){
			for (TreeItem<MenuItem> item : items) {
				if (((Answer)item.getValue()).compareToItem((Answer) dataObj)){
					return item;
				}
			}
		}

		return null;
	}

	public void updateItem(ObservableList<TreeItem<MenuItem>> treeItems, List<? extends MenuItem> data) {
		// A null or empty data list removes all existing children at this level.
		if (Utils.isNullOrEmpty(data)) {
			treeItems.clear();
			return ;
		}

		// Removal runs first so that surviving items take the fresh data objects. Creation then
		// adds the rest, and sorting makes the order match the data.
		removeObsoleteTreeItems(treeItems, data);

		createMissingTreeItems(treeItems, data);

		sortTreeItemsByData(treeItems, data);

		// After sorting, position i among the tree items is expected to match data.get(i), which
		// the QA check below relies on.
		for (int i = 0; i < treeItems.size(); i ++) {
			TreeItem<MenuItem> treeItem = treeItems.get(i);

			//ProductMenuItem checker
			if (treeItem.getValue() instanceof ProductMenuItem) {
				// At category depth only entries that have a non-null product list are kept as
				// children. When none qualify, the existing children are cleared.
				if (treeViewDepth == CATEGORIES_DEEP_TREEVIEW) {
					// on the categories level only items that have their own products are shown
					if(((ProductMenuItem) treeItem.getValue()).getProducts() != null) {
						// For example, a category with products [Drinks (with sub-products), Tea
						// (products null)] passes only Drinks down as a child.
						ObservableList<ProductMenuItem> listToPass = FXCollections.observableArrayList();
						for(ProductMenuItem item : ((ProductMenuItem)(treeItem.getValue())).getProducts()){
							if (item.getProducts() != null)
								listToPass.add(item);
						}
						if (listToPass.size() > 0)
							updateItem(treeItem.getChildren(), listToPass);
						else
							treeItem.getChildren().clear();
					}
				} else if (((ProductMenuItem) treeItem.getValue()).getProducts() != null) {
					updateItem(treeItem.getChildren(), ((ProductMenuItem) treeItem.getValue()).getProducts());
				}
				try {
					// At QA depth a product with no sub-product list is a leaf, and its questions
					// become its children. If the lists differ in length, the index error is
					// passed to DevExceptionHandler and processing continues.
					if ((treeViewDepth >= QA_DEEP_TREEVIEW) && ((ProductMenuItem) data.get(i)).getProducts() == null) {
						updateItem(treeItem.getChildren(), ((ProductMenuItem) treeItem.getValue()).getQuestions());
					}
				}catch(IndexOutOfBoundsException ex){
					DevExceptionHandler.handle(ex);
				}
			}

			//Question checker
			if (treeItem.getValue() instanceof Question) {
				// Answers always become a question's children, even when the list is empty, which
				// clears them.
				updateItem(treeItem.getChildren(), ((Question) treeItem.getValue()).getAnswers());
			}

			//Answer checker
			if (treeItem.getValue() instanceof Answer) {
				if (((Answer) treeItem.getValue()).getQuestions() != null) {
					updateItem(treeItem.getChildren(), ((Answer) treeItem.getValue()).getQuestions());
				}
				// The answer's first child is reserved for its AnswerCost. Any old cost node is
				// dropped and a new one is inserted at index 0 on every pass, so that node is
				// never reused.
				if (!treeItem.getChildren().isEmpty() && treeItem.getChildren().get(0).getValue() instanceof AnswerCost) {
					treeItem.getChildren().remove(0);
				}
				TreeItem<MenuItem> item = new TreeItem<>();
				item.setValue(((Answer)treeItem.getValue()).getAnswerCost());
				treeItem.getChildren().add(0, item);
			}
		}
	}

	/**
	 * All three fields are reset first, so only the field matching the new object's type holds a
	 * value afterwards.
	 */
	public void setSelectedObject(MenuItem object) {
		selectedProduct = null;
		selectedQuestion = null;
		selectedAnswer = null;
		if (object != null) {
			if (object instanceof ProductMenuItem) {
				selectedProduct = (ProductMenuItem)object;
			}
			if (object instanceof Question) {
				selectedQuestion = (Question)object;
			}
			if (object instanceof Answer) {
				selectedAnswer = (Answer)object;
			}
		}
	}
	
	/**
	 * Compares against the stored selection of the same kind by path. A null item gives true, and
	 * an item whose kind has no stored selection gives false.
	 */
	private boolean compareWithSelectedObjectByPath(HasPath item) {
		HasPath currentSelectedObject = null;
		if (item instanceof ProductMenuItem && selectedProduct != null) currentSelectedObject = selectedProduct;
		if (item instanceof Question && selectedQuestion != null) currentSelectedObject = selectedQuestion;
		if (item instanceof Answer && selectedAnswer != null) currentSelectedObject = selectedAnswer;
		if (item == null && currentSelectedObject == null) return true;
		if (currentSelectedObject == null) return false;
		return item.getPath().equals(currentSelectedObject.getPath());
	}

	public void setCellMouseClickHandler(EventHandler<MouseEvent> mouseClickHandler) {
		this.cellMouseClickHandler = mouseClickHandler;
	}

	public void setCellDragHandler(EventHandler < MouseEvent > dragHandler) {
		this.cellDragHandler = dragHandler;
	}

	public void setCellFocusListener(TreeCellFocusListener focusListener) {
		this.cellFocusListener = focusListener;
	}

	/**
	 * Only affects TreeItems created, and a root reloaded, after this call; existing items keep
	 * their expansion.
	 */
	public void setExpandAll(boolean flag) {
		this.expandAll = flag;
	}

	public List<ProductMenuItem> getRootMenus() {
		return rootMenus;
	}

	public ProductsSettingsTabController getProductsSettingsTabController() {
		return productsSettingsTabController;
	}

	public void setProductsSettingsTabController(ProductsSettingsTabController productsSettingsTabController) {
		this.productsSettingsTabController = productsSettingsTabController;
	}
}
