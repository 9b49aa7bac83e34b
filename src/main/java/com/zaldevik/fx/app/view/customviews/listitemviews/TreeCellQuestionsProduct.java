/*
 * Renders and edits one row of a product menu tree whose rows hold product menu items, questions,
 * answers and answer costs, choosing text, prefix marks and icons by the bean type and by the
 * row's selected and expanded state. updateItem drives each refresh, and a listener on the tree's
 * selected index repaints icons when selection moves. Editing swaps the text for a TextField:
 * Enter runs finishEdit, which validates, writes the value into the bean, commits and saves the
 * whole rootMenus list through the DataService, while Escape cancels. Context menu entries forward
 * to the settings controller set on the cell.
 */
package com.zaldevik.fx.app.view.customviews.listitemviews;

import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.AnswerCost;
import com.zaldevik.bl.beans.MenuItem;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.Question;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.utils.CommonFx;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.PopupUtils;
import com.zaldevik.fx.app.view.customviews.treeviews.ProductsTreeView;
import com.zaldevik.fx.app.view.settings.ProductsSettingsTabController;

import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.apache.http.util.TextUtils;

/**
 * The generic MenuItem is the application's bean type, which is why the context menu code spells
 * out javafx.scene.control.MenuItem in full.
 */
public class TreeCellQuestionsProduct extends TreeCell<MenuItem> {

	private final static Class<TreeCellQuestionsProduct> CLASS = TreeCellQuestionsProduct.class;
    private final static String RESOURCES_ROOT =
            "/com/zaldevik/fx/app/resources/css/treeview";
	
    /**
     * Images are loaded once per class and shared by every cell, each with a normal and a selected
     * variant.
     */
    private final static Image IMAGE_FOLDER = 
            new Image(CLASS.getResourceAsStream(
            RESOURCES_ROOT + "/icon-tree-closed.png"));
    private final static Image IMAGE_FOLDER_INV = 
            new Image(CLASS.getResourceAsStream(
            RESOURCES_ROOT + "/icon-tree-closed_selected.png"));
    private final static Image IMAGE_FOLDER_EXP = 
            new Image(CLASS.getResourceAsStream(
            RESOURCES_ROOT + "/icon-tree-open.png"));
    private final static Image IMAGE_FOLDER_EXP_INV = 
            new Image(CLASS.getResourceAsStream(
            RESOURCES_ROOT + "/icon-tree-open-selected.png"));
    private final static Image IMAGE_EXP =
            new Image(CLASS.getResourceAsStream(
            RESOURCES_ROOT + "/icon-tree-minus.png"));
    private final static Image IMAGE_EXP_INV =
            new Image(CLASS.getResourceAsStream(
            RESOURCES_ROOT + "/icon-tree-minus_selected.png"));
    private final static Image IMAGE_COL =
            new Image(CLASS.getResourceAsStream(
            RESOURCES_ROOT + "/icon-tree-plus.png"));
    private final static Image IMAGE_COL_INV =
            new Image(CLASS.getResourceAsStream(
            RESOURCES_ROOT + "/icon-tree-plus_selected.png"));
    private final static Image IMAGE_QST =
            new Image(CLASS.getResourceAsStream(
            RESOURCES_ROOT + "/icon-tree-question.png"));
    private final static Image IMAGE_QST_INV =
            new Image(CLASS.getResourceAsStream(
            RESOURCES_ROOT + "/icon-tree-question_selected.png"));

    /**
     * ImageViews are per instance because a JavaFX node can sit in only one place in the scene
     * graph, so cells cannot share one view the way they share the Image.
     */
    private final ImageView ICON_FOLDER = new ImageView(IMAGE_FOLDER);
    private final ImageView ICON_FOLDER_INV = new ImageView(IMAGE_FOLDER_INV);
    private final ImageView ICON_FOLDER_EXP = new ImageView(IMAGE_FOLDER_EXP);
    private final ImageView ICON_FOLDER_EXP_INV =
            new ImageView(IMAGE_FOLDER_EXP_INV);
    private final ImageView ICON_EXP = new ImageView(IMAGE_EXP);
    private final ImageView ICON_EXP_INV = new ImageView(IMAGE_EXP_INV);
    private final ImageView ICON_COL = new ImageView(IMAGE_COL);
    private final ImageView ICON_COL_INV = new ImageView(IMAGE_COL_INV);
    private final ImageView ICON_QST = new ImageView(IMAGE_QST);
    private final ImageView ICON_QST_INV = new ImageView(IMAGE_QST_INV);

    private TextField textField;
    /**
     * The list handed whole to DataService.updateMenu after every committed edit, so it must be
     * the same root structure the edited beans belong to.
     */
    private List<ProductMenuItem> rootMenus;
    private final ContextMenu contextMenu = new ContextMenu();
    private EventHandler<MouseEvent> mouseHandler;
    private EventHandler<MouseEvent> mouseDragEventHandler;
    private ChangeListener<Boolean> focusListener;
    /**
     * When false, updateItem never builds or installs a context menu.
     */
    private final boolean showContextMenu;
    /**
     * May stay null; every context menu action checks for that and then does nothing.
     */
    private ProductsSettingsTabController productsSettingsTabController;

    private final DataService dataService;
    
    /**
     * Defaults to showing the context menu.
     */
    public TreeCellQuestionsProduct(List<ProductMenuItem> rootMenus, DataService dataService) {
        this(rootMenus, true, dataService);
    }
    
    public TreeCellQuestionsProduct(List<ProductMenuItem> rootMenus,
            boolean showContextMenu, DataService dataService) {
        this.dataService = dataService;
        this.rootMenus = rootMenus;
        this.showContextMenu = showContextMenu;
        contextMenu.getStyleClass().add("bg_white");
        // Icons and listeners are set up before resetContent, so the cell starts empty with its
        // text on the left.
        initIcons();
        initListeners();
        resetContent();
    }

    private void initIcons() {
        ICON_FOLDER.setFitWidth(44);
        ICON_FOLDER.setFitHeight(35);
        ICON_FOLDER_INV.setFitWidth(44);
        ICON_FOLDER_INV.setFitHeight(35);
        ICON_FOLDER_EXP.setFitWidth(44);
        ICON_FOLDER_EXP.setFitHeight(35);
        ICON_FOLDER_EXP_INV.setFitWidth(44);
        ICON_FOLDER_EXP_INV.setFitHeight(35);
        ICON_EXP.setFitWidth(36);
        ICON_EXP.setFitHeight(27);
        // The viewport takes the full image height and 1.2 times its width, and that region is
        // then scaled into the 36 by 27 fit box; an image 30 pixels wide gets a 36-pixel viewport.
        ICON_EXP.setViewport(
                new Rectangle2D(0, 0, IMAGE_EXP.getWidth() * 1.2, IMAGE_EXP.getHeight()));
        ICON_EXP_INV.setFitWidth(36);
        ICON_EXP_INV.setFitHeight(27);
        ICON_EXP_INV.setViewport(
                new Rectangle2D(0, 0, IMAGE_EXP_INV.getWidth() * 1.2,
                IMAGE_EXP_INV.getHeight()));
        ICON_COL.setFitWidth(36);
        ICON_COL.setFitHeight(27);
        ICON_COL.setViewport(
                new Rectangle2D(0, 0, IMAGE_COL.getWidth() * 1.2,
                IMAGE_COL.getHeight()));
        ICON_COL_INV.setFitWidth(36);
        ICON_COL_INV.setFitHeight(27);
        ICON_COL_INV.setViewport(
                new Rectangle2D(0, 0, IMAGE_COL_INV.getWidth() * 1.2,
                IMAGE_COL_INV.getHeight()));
        // Question icons get only a fit width, so their height follows from that width and the
        // image's own proportions.
        ICON_QST.setFitWidth(26);
        ICON_QST_INV.setFitWidth(26);
    }

    private void initListeners() {
        // Selected and unselected icons differ, so a change of selected index anywhere in the tree
        // repaints this cell's disclosure node and content; the null guards skip cells not yet
        // attached to a tree or item.
        ChangeListener<Number> selectionListener = new ChangeListener<Number>() {

            @Override
            public void changed(
                    ObservableValue<? extends Number> observableValue,
                    Number oldValue,
                    Number newValue) {
                if (getTreeView() != null && getTreeItem() != null) {
                    updateDisclosureNode();
                    updateContent();
                }
            }
        };

        treeViewProperty().addListener(
                new ChangeListener<TreeView<MenuItem>>() {

            @Override
            public void changed(
                    ObservableValue<? extends TreeView<MenuItem>> observableValue,
                    TreeView<MenuItem> oldValue,
                    TreeView<MenuItem> newValue) {
                // Moving the selection listener with the cell stops a tree that no longer holds
                // this cell from repainting it.
                if (oldValue != null) {
                    oldValue.getSelectionModel().selectedIndexProperty().
                            removeListener(selectionListener);
                }
                if (newValue != null) {
                    newValue.getSelectionModel().selectedIndexProperty().
                            addListener(selectionListener);
                }
            }
        });
    }

    /**
     * Builds a fresh menu item on each call, so updateContextMenu can clear and refill the shared
     * ContextMenu on every update.
     */
    private javafx.scene.control.MenuItem getAddQuestionMenu() {
        javafx.scene.control.MenuItem addQuestionItem = new javafx.scene.control.MenuItem(
                ResManager.getInstance().getResources().getString(
                "sett_questions_contextmenu_addquestion"));
        addQuestionItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (getProductsSettingsTabController() != null) {
                    getProductsSettingsTabController().newQstPressed();
                }
            }
        });
        return addQuestionItem;
    }

    private javafx.scene.control.MenuItem getRemoveQuestionMenu() {
        javafx.scene.control.MenuItem removeQuestionItem = new javafx.scene.control.MenuItem(
                ResManager.getInstance().getResources().getString(
                "sett_questions_contextmenu_removequestion"));
        removeQuestionItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (getProductsSettingsTabController() != null) {
                    getProductsSettingsTabController().removeQuestion();
                }
            }
        });
        return removeQuestionItem;
    }

    private javafx.scene.control.MenuItem getAddAnswerMenu() {
        javafx.scene.control.MenuItem addAnswerItem = new javafx.scene.control.MenuItem(
                ResManager.getInstance().getResources().getString(
                "sett_questions_contextmenu_addanswer"));
        addAnswerItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (getProductsSettingsTabController() != null) {
                    getProductsSettingsTabController().newAnsPressed();
                }
            }
        });
        return addAnswerItem;
    }

    private javafx.scene.control.MenuItem getRemoveAnswerMenu() {
        javafx.scene.control.MenuItem removeAnswerItem = new javafx.scene.control.MenuItem(
                ResManager.getInstance().getResources().getString(
                "sett_questions_contextmenu_removeanswer"));
        removeAnswerItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (getProductsSettingsTabController() != null) {
                    getProductsSettingsTabController().removeAnswer();
                }
            }
        });
        return removeAnswerItem;
    }

    /**
     * Saves the whole rootMenus list, not only the edited bean; ServiceException is wrapped in the
     * unchecked TemporaryRethrow and leaves finishEdit at that point.
     */
    private void saveMenu() {
        try {
            dataService.updateMenu(rootMenus);
        } catch (ServiceException e) {
            // it is a temporary rethrow
            throw new TemporaryRethrow(e);
        }
    }

    /**
     * Created lazily once and then reused for every later edit in this cell; the price formatter
     * is installed only if the item at creation time is an AnswerCost.
     */
    private TextField getTextField() {
        if (textField == null) {
            textField = new TextField();

            if (getItem() instanceof AnswerCost) {
                CommonFx.installPriceTextFormatter(textField);
            }

            textField.setOnKeyReleased(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    if (event.getCode() == KeyCode.ENTER) {
                        finishEdit();
                    } else if (event.getCode() == KeyCode.ESCAPE) {
                        cancelEdit();
                    }
                }
            });
        }
        return textField;
    }

    @Override
    public void startEdit() {
        // Only Question, Answer and AnswerCost rows are made editable by updateIsEditable, so
        // other rows never show the field.
        if (!isEditable()) {
            return;
        }

        super.startEdit();
        updateTextField();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // the field gives way to the item's text and icon again
        updateContent();
    }

    /**
     * Order matters: the value is validated first, written into the bean, the row's object is
     * reselected in the tree, the edit is committed, and only then is the menu saved. On a failed
     * check nothing after verifyInput runs and the field stays open.
     */
    private void finishEdit() {
        try {
            String value = getTextField().getText();
            if (verifyInput(value, getTextField())) {
                setItemString(value);

                if (getTreeView() instanceof ProductsTreeView) {
                    ProductsTreeView productsTreeView =
                            (ProductsTreeView) getTreeView();
                    // a cost cell selects its parent (the answer) instead
                    if (getItem() instanceof AnswerCost) {
                        productsTreeView.setSelectedObject(
                                getTreeItem().getParent() == null ? null
                                : getTreeItem().getParent().getValue());
                    } else {
                        productsTreeView.setSelectedObject(getItem());
                    }
                }

                commitEdit(getItem());

                saveMenu();
            }
        } catch (NumberFormatException ex) {
            DevExceptionHandler.handle(ex);
        }
    }

    /**
     * Returns false and shows an error popup beside the given node when the value is empty or
     * would duplicate a sibling; for a valid answer or question the new text is already written
     * into the bean when this returns.
     */
    private boolean verifyInput(String input, Node node) {
        ResourceBundle resources = ResManager.getInstance().getResources();
        MenuItem item = getItem();

        // The error text key depends on the item type: answer_require for answers and
        // question_require for questions.
        if (TextUtils.isEmpty(input)) {
            String errorMessage = "";
            if (item instanceof Answer) {
                errorMessage = resources.getString("answer_require");
            } else if (item instanceof Question) {
                errorMessage = resources.getString("question_require");
            }
            PopupUtils.showErrorPopup(errorMessage, node);
            return false;
        }

        if (item instanceof Answer) {
            Answer answer = (Answer) item;
            String oldText = answer.getText();
            // The candidate text goes into the answer before the getPath comparison, and the old
            // text is restored when a sibling matches.
            answer.setText(input);

            if (answerIsDuplicate(answer)) {
                String errorMessage = resources.getString("answer_duplicate");
                PopupUtils.showErrorPopup(errorMessage, node);
                answer.setText(oldText);
                return false;
            }
        }

        if (item instanceof Question) {
            Question question = (Question) item;
            String oldText = question.getText();
            question.setText(input);

            if (questionIsDuplicate(question)) {
                String errorMessage = resources.getString("question_duplicate");
                PopupUtils.showErrorPopup(errorMessage, node);
                question.setText(oldText);
                return false;
            }
        }

        if (item instanceof AnswerCost) {
            TreeItem treeItem = getTreeItem();

            if (treeItem != null) {
                // A cost row is checked through its parent answer: the parsed cost is set on that
                // answer for the duplicate test and restored on a match.
                Answer parentAnswer = (Answer) treeItem.getParent().getValue();
                int oldCost = parentAnswer.getCost();
                // The comma becomes a dot and the value is turned into hundredths, so "12,5" gives
                // 12.5 times 100, which is 1250. Math.round, not a cast, keeps a float product
                // just under a whole number from dropping a unit.
                int cost =
                        Math.round(Float.parseFloat(input.replace(',', '.')) * 100);
                parentAnswer.setCost(cost);

                if (answerIsDuplicate(parentAnswer)) {
                    String errorMessage =
                            resources.getString("answer_duplicate");
                    PopupUtils.showErrorPopup(errorMessage, node);
                    parentAnswer.setCost(oldCost);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compares the answer's path with every other answer of the same question, skipping the answer
     * itself by identity; with no parent question or no answer list there is nothing to clash
     * with.
     */
    private boolean answerIsDuplicate(Answer answer) {
        Question question = answer.getParent();

        if (question == null || question.getAnswers() == null) {
            return false;
        }

        for (Answer otherAnswer : question.getAnswers()) {
            if (otherAnswer == answer) {
                continue;
            }
            if (otherAnswer.getPath().equals(answer.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sibling questions come from the parent answer or the parent product menu item, whichever the
     * question belongs to; if neither applies, or the parent or list is missing, the question
     * counts as unique.
     */
    private boolean questionIsDuplicate(Question question) {
        List<Question> questionList = null;

        if (question.isChildOfAnswer()) {
            Answer answer = question.getParentAsAnswer();

            if (answer == null) {
                return false;
            }

            questionList = answer.getQuestions();
        } else if (question.isChildOfProductMenuItem()) {
            ProductMenuItem productMenuItem =
                    question.getParentAsProductMenuItem();

            if (productMenuItem == null) {
                return false;
            }

            questionList = productMenuItem.getQuestions();
        }

        if (questionList == null) {
            return false;
        }

        for (Question otherQuestion : questionList) {
            if (otherQuestion == question) {
                continue;
            }
            if (otherQuestion.getPath().equals(question.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the text shown and edited for the row, or an empty string when the cell has no item.
     */
    protected String getItemString() {
        if (getItem() != null) {
            return getItem().getText();
        } else {
            return "";
        }
    }

    /**
     * Writes the edited value into the bean by type; a cost is stored in hundredths with the same
     * parsing verifyInput uses.
     */
    private void setItemString(String value) {
        Object item = getItem();
        if (item instanceof Question) {
            Question question = (Question) item;
            question.setText(value);
        }
        if (item instanceof Answer) {
            Answer answer = (Answer) item;
            answer.setText(value);
        }
        if (item instanceof AnswerCost) {
            AnswerCost answer = (AnswerCost) item;
            answer.setCost(Math.round(Float.parseFloat(
                    value.replace(',', '.')) * 100));
        }
    }

    /**
     * Compares the selected TreeItem with this cell's TreeItem by identity, so the cell needs a
     * tree view when this is called.
     */
    private <T> T chooseRightSelected(T selected, T notSelected) {
        boolean isSelected = getTreeView().getSelectionModel().getSelectedItem()
                == getTreeItem();
        return isSelected ? selected : notSelected;
    }

    /**
     * Requires a non-null TreeItem; both choosers run only from updateItem with an item or from
     * the guarded selection listener.
     */
    private <T> T chooseRightExpanded(T expanded, T collapsed) {
        return getTreeItem().isExpanded() ? expanded : collapsed;
    }

    /**
     * Clears text and graphic and puts the graphic back on the left, undoing the right-hand
     * placement used for product rows with questions.
     */
    private void resetContent() {
        setText(null);
        setGraphic(null);
        setContentDisplay(ContentDisplay.LEFT);
    }

    private void updateDisclosureNode() {
        // Picks one of four icons: expanded or collapsed, each in a selected and an unselected
        // version.
        ImageView disclosureIcon = chooseRightSelected(
                chooseRightExpanded(ICON_EXP_INV, ICON_COL_INV),
                chooseRightExpanded(ICON_EXP, ICON_COL));
        setDisclosureNode(disclosureIcon);
    }

    /**
     * Puts the current text into the field, selects it all so typing replaces it, and shows the
     * field as the only graphic with no label text.
     */
    private void updateTextField() {
        resetContent();
        getTextField().setText(getItemString());
        getTextField().selectAll();
        getTextField().requestFocus();
        setGraphic(getTextField());
    }

    private void updateIsEditable() {
        Object item = getItem();
        setEditable(item instanceof Question
                || item instanceof Answer
                || item instanceof AnswerCost);
    }

    private void updateUserData() {
        setUserData(getItem());
    }

    /**
     * Rebuilt on every update because a recycled cell can show a different kind of item. A product
     * gets "add question" only when it has no product list. An answer gets "add question", plus
     * "remove answer" only when its question has three or more answers, so at least two are left
     * after any removal from this menu. A question gets "remove question" and "add answer".
     */
    private void updateContextMenu() {
        contextMenu.getItems().clear();
        MenuItem item = getItem();
        if (item instanceof ProductMenuItem) {
            boolean hasProducts = ((ProductMenuItem) item).getProducts() != null;
            if (!hasProducts) {
                contextMenu.getItems().add(getAddQuestionMenu());
            }
        }
        if (item instanceof Answer) {
            contextMenu.getItems().add(getAddQuestionMenu());
            // Assumes an answer row's parent tree item holds its Question.
            Question parent = (Question) getTreeItem().getParent().getValue();
            List<Answer> parentAnswers = parent.getAnswers();
            if (parentAnswers != null && parentAnswers.size() >= 3) {
                contextMenu.getItems().add(getRemoveAnswerMenu());
            }
        }
        if (item instanceof Question) {
            contextMenu.getItems().addAll(getRemoveQuestionMenu(),
                    getAddAnswerMenu());
        }
        setContextMenu(contextMenu);
    }

    /**
     * Adds each style class only if missing, since updateItem runs many times on the same cell.
     */
    private void updateStyle() {
        final ObservableList<String> style = getStyleClass();
        if (!style.contains("font_roboto_cond")) {
            style.add("font_roboto_cond");
        }
        if (!style.contains("txt_size_16")) {
            style.add("txt_size_16");
        }
    }

    /**
     * Handlers passed to the setters take effect only at the next updateItem with an item, not
     * when they are set.
     */
    private void updateEventHandlers() {
        if (mouseHandler != null) {
            setOnMouseClicked(mouseHandler);
        }
        if (mouseDragEventHandler != null) {
            setOnDragDetected(mouseDragEventHandler);
        }
        if (focusListener != null) {
            // avoid registering the same listener again on every update
            focusedProperty().removeListener(focusListener);
            focusedProperty().addListener(focusListener);
        }
    }

    /**
     * A product with a product list shows a folder icon; failing that, one with at least one
     * question shows a question icon to the right of its name; other products show plain text.
     * Questions get a prefix mark from resources that depends on the question type, and cost rows
     * show their bare text.
     */
    private void updateContent() {
        resetContent();
        ResourceBundle resources = ResManager.getInstance().getResources();
        String itemString = getItemString();
        Object item = getItem();
        if (item instanceof ProductMenuItem) {
            setText(itemString);

            ProductMenuItem product = (ProductMenuItem) item;
            if (product.getProducts() != null) {
                ImageView folderIcon =
                        chooseRightSelected(
                        chooseRightExpanded(ICON_FOLDER_EXP_INV, ICON_FOLDER_INV),
                        chooseRightExpanded(ICON_FOLDER_EXP, ICON_FOLDER));
                setGraphic(folderIcon);
            } else if (product.getQuestions() != null
                    && product.getQuestions().size() > 0) {
                ImageView questionIcon =
                        chooseRightSelected(ICON_QST_INV, ICON_QST);
                setGraphic(questionIcon);
                setContentDisplay(ContentDisplay.RIGHT);
            }
        }
        if (item instanceof Question) {
            if (((Question) item).getType()
                    == Question.Type.MULTIPLE_CHOICE) {
                setText(
                        resources.getString("tree_view_question_multiple_mark")
                        + " " + itemString);
            } else {
                setText(resources.getString("tree_view_question_mark")
                        + " " + itemString);
            }
        }
        if (item instanceof Answer) {
            updateAsAnswer();
        }
        if (item instanceof AnswerCost) {
            setText(itemString);
        }
    }

    /**
     * Protected, so a subclass can change how answer rows are labelled; the default puts the
     * answer mark from resources before the text.
     */
    protected void updateAsAnswer() {
        ResourceBundle resources = ResManager.getInstance().getResources();
        setText(resources.getString("tree_view_answer_mark")
                + " " + getItemString());
    }

    @Override
    public void updateItem(MenuItem item, boolean empty) {
        super.updateItem(item, empty);

        // Empty or null rows are cleared so recycled cells show nothing stale.
        if (empty || item == null) {
            resetContent();
        } else {
            // A cell still editing keeps showing the field instead of being rebuilt as a label.
            if (isEditing()) {
                updateTextField();
            } else {
                // Editability and user data are set before the visual updates; the context menu
                // step also reads the tree item's parent for answer rows.
                updateIsEditable();
                updateUserData();
                if (showContextMenu) {
                    updateContextMenu();
                }
                updateStyle();
                updateEventHandlers();
                updateDisclosureNode();
                updateContent();
            }
        }
    }

    /**
     * Stored for updateEventHandlers, which installs it as the click handler.
     */
    public void setMouseHandler(EventHandler<MouseEvent> mouseHandler) {
        this.mouseHandler = mouseHandler;
    }

    public void setDragDetectedEvent(EventHandler<MouseEvent> mouseDragEventHandler) {
        this.mouseDragEventHandler = mouseDragEventHandler;
    }

    /**
     * Stored for updateEventHandlers, which removes and adds it again on each update so it stays
     * registered once.
     */
    public void setFocusListener(ChangeListener<Boolean> focusListener) {
        this.focusListener = focusListener;
    }

    public List<ProductMenuItem> getRootMenus() {
        return rootMenus;
    }

    /**
     * Replaces the list that later saves write, without refreshing the cell.
     */
    public void setRootMenus(List<ProductMenuItem> rootMenus) {
        this.rootMenus = rootMenus;
    }

    public ProductsSettingsTabController getProductsSettingsTabController() {
        return productsSettingsTabController;
    }

    /**
     * Target for all context menu actions; until set, those actions do nothing.
     */
    public void setProductsSettingsTabController(
            ProductsSettingsTabController 
            productsSettingsTabController) {
        this.productsSettingsTabController = productsSettingsTabController;
    }
}
