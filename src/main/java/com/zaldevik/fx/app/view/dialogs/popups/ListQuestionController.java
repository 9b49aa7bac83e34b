/*
 * Shows a tree of questions and their answers, nested to any depth, and hands the top-level
 * question the user picks to a callback. setTreeQuest builds the tree under a hidden root:
 * addAllAnswers and addAllQuestions call each other, alternating question and answer levels. A
 * focus listener enables the Select button only while a top-level question is focused, and
 * onSelect checks the same rule again before calling the callback. setCallback must be called
 * before the buttons do anything, since both handlers ignore a null callback.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.MenuItem;
import com.zaldevik.bl.beans.Question;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.customviews.listitemviews.TreeCellQuestionsProduct;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

public class ListQuestionController implements Initializable {

    @FXML
    private TreeView<MenuItem> treeQuest;
    @FXML
    private Button btnSelect;

    /**
     * Hidden parent of the top-level questions; both the focus listener and onSelect test a row's
     * parent against it to tell top-level questions from nested ones.
     */
    private TreeItem<MenuItem> root;

    private DialogCallback<Question> callback;

    private DataService dataService = Main.getDataService();

    public void setCallback(DialogCallback<Question> callback) {
        this.callback = callback;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        treeQuest.setCellFactory(new Callback<TreeView<MenuItem>, TreeCell<MenuItem>>() {
            @Override
            public TreeCell<MenuItem> call(TreeView<MenuItem> menuItemTreeView) {
                // Every row uses a TreeCellQuestionsProduct, with answer rows relabelled so that
                // they show their cost.
                return new TreeCellQuestionsProduct(null, false, dataService) {
                    @Override
                    protected void updateAsAnswer() {
                        ResourceBundle resourceBundle = ResManager.getInstance().getResources();
                        Answer answer = (Answer) getItem();
                        // The label is the localized answer mark, the item's text, then a plus
                        // sign and the answer cost text.
                        setText(resourceBundle.getString("tree_view_answer_mark") + " " + getItemString() + " +" + answer.getAnswerCost().getText());
                    }
                };
            }
        });
        // With the root hidden, row 0 is the first question and not the empty root item.
        treeQuest.showRootProperty().set(false);
        treeQuest.getFocusModel().focusedItemProperty().addListener(new ChangeListener<TreeItem<MenuItem>>() {
            @Override
            public void changed(ObservableValue<? extends TreeItem<MenuItem>> observableValue, TreeItem<MenuItem> menuItemTreeItem, TreeItem<MenuItem> newValue) {
                // The button is enabled only when the focused item's parent is the root, so nested
                // questions and answers cannot be chosen; a null focus (for example an empty tree)
                // disables it.
                btnSelect.setDisable(newValue == null || !newValue.getParent().equals(root));

            }
        });
    }

    /**
     * Replaces any previous tree on each call; an empty list gives a root with no children.
     */
    public void setTreeQuest(final List<Question> questionList) {

        root = new TreeItem<>(null);
        root.setExpanded(true);

        TreeItem<MenuItem> questionItem;
        for (Question question : questionList) {
            // Each question is expanded so that its whole subtree is visible at once.
            questionItem = new TreeItem<MenuItem>(question);
            questionItem.setExpanded(true);
            addAllAnswers(questionItem);
            root.getChildren().add(questionItem);
        }

        // transfers the generated TreeItem and all of its childs to the TreeView which will display them
        treeQuest.setRoot(root);
        // Selects the first question and scrolls to the top so that a fresh list always opens at
        // its start.
        treeQuest.getSelectionModel().selectFirst();
        treeQuest.scrollTo(0);
    }

    /**
     * A question with null answers becomes a leaf; otherwise each answer is added and then filled
     * with its own follow-up questions.
     */
    private void addAllAnswers(TreeItem<MenuItem> questionItem) {
        final Question question = (Question) questionItem.getValue();
        if (question.getAnswers() != null) {
            TreeItem<MenuItem> currentItem;
            for (Answer answer : question.getAnswers()) {
                currentItem = new TreeItem<MenuItem>(answer);
                questionItem.getChildren().add(currentItem);
                addAllQuestions(currentItem);
            }
        }
    }

    /**
     * The counterpart of addAllAnswers: a null question list ends the recursion at this answer.
     */
    private void addAllQuestions(TreeItem<MenuItem> answerItem) {
        final Answer answer = (Answer) answerItem.getValue();
        if (answer.getQuestions() != null) {
            TreeItem<MenuItem> currentItem;
            for (Question question : answer.getQuestions()) {
                currentItem = new TreeItem<MenuItem>(question);
                answerItem.getChildren().add(currentItem);
                addAllAnswers(currentItem);
            }
        }
    }

    @FXML
    private void onSelect() {
        if (callback != null) {
            TreeItem<MenuItem> selectedItem = treeQuest.getSelectionModel().getSelectedItem();
            // Selection is checked again here because the button state follows focus, which can
            // differ from the selection.
            if (selectedItem != null && selectedItem.getParent().equals(root))

                callback.onInputFinish((Question) selectedItem.getValue());
        }
    }

    @FXML
    private void onCancel() {
        if (callback != null) {
            callback.onInputCancel();
        }
    }
}
