/*
 * Runs a question popup over a tree of questions, where any answer may carry follow-up questions,
 * and walks that tree depth first using a stack of iterators, one per question list. setQuestions
 * pushes the root list and shows its first question. A single-choice answer is a button: its click
 * handler records the answer, then either descends into the answer's follow-ups or moves on. A
 * multiple-choice question uses check boxes confirmed through the OK button. When every iterator
 * is used up, the collected answers go to the callback and the state is reset, which also drops
 * the callback.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.Question;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class QuestionsPopupController implements Initializable, EventHandler<MouseEvent> {
    /**
     * Preferred height of each single-choice answer button.
     */
    public static final double PREFERED_CONTROL_HEIGHT = 60.0;
    @FXML
    private Label lbl_question;
    @FXML
    private HBox okCancelPanel;
    @FXML
    private GridPane var_box;
    @FXML
    private Button okButton;
    @FXML
    private Button btn_cancel;

    private DialogCallback<List<Answer>> callback;
    /**
     * The top iterator belongs to the question list being asked now and has already returned the
     * question on screen; a lower iterator resumes once everything above it is used up.
     */
    private Stack<Iterator<Question>> questionIterators;
    /**
     * Every answer picked so far, across all levels, in the order picked; this is the list handed
     * to the callback on finish.
     */
    private List<Answer> answers;
    /**
     * Checked answers of the multiple-choice question on screen, kept in display order; recreated
     * each time such a question is shown.
     */
    private List<Answer> multiChoiceQuestionAnswers;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Makes the fields non-null before setQuestions; because this clears the callback,
        // setCallback has to be called after FXML loading.
        resetData();
    }

    @Override
    public void handle(MouseEvent event) {
        // Only single-choice answer buttons route clicks here, and setVariants stored their Answer
        // as user data.
        Utils.requireNonNull(event);
        Button pressedButton = (Button) event.getSource();
        Answer answer = (Answer) pressedButton.getUserData();
        answers.add(answer);

        // A leaf answer advances to the next question, unwinding finished lists, and finishes when
        // none remain; an answer with follow-ups pushes them and shows the first at once, so
        // nested questions come before remaining siblings.
        if (Utils.isNullOrEmpty(answer.getQuestions())) {
            if (!fillWithNextQuestionInSequence()) {
                finish();
            }
        } else {
            pushNextQuestionsSequence(answer.getQuestions());
        }
    }

    public void setCallback(DialogCallback<List<Answer>> callback) {
        Utils.requireNonNull(callback);
        this.callback = callback;
    }

    /**
     * Replaces the stack and answer list but keeps the callback, so it may be called before or
     * after setCallback.
     */
    public void setQuestions(List<Question> questions) {
        Utils.requireNonNull(questions);
        Utils.requireNonEmpty(questions);
        questionIterators = new Stack<>();
        answers = new ArrayList<>();
        pushNextQuestionsSequence(questions);
    }

    private void finish() {
        if (callback != null) {
            callback.onInputFinish(answers);
        }
        // Resetting clears the callback too, so a later round needs setCallback again.
        resetData();
    }

    private void cancel() {
        if (callback != null) {
            callback.onInputCancel();
        }
    }

    private void resetData() {
        callback = null;
        questionIterators = new Stack<>();
        answers = new ArrayList<>();
    }

    private void pushNextQuestionsSequence(Collection<Question> questions) {
        pushNextQuestionsSequence(questions, true);
    }

    /**
     * With fillDialog false a caller can push several lists and then let
     * fillWithNextQuestionInSequence show the first question of whichever list ended up on top;
     * the non-empty check keeps it.next() from failing.
     */
    private void pushNextQuestionsSequence(Collection<Question> questions, boolean fillDialog) {
        Utils.requireNonNull(questions);
        Utils.requireNonEmpty(questions);

        Iterator<Question> it = questions.iterator();
        questionIterators.push(it);
        if (fillDialog) {
            fillDialog(it.next());
        }
    }

    /**
     * Recursive: shows the next question from the top iterator, otherwise pops it and retries on
     * the parent; false only when the stack runs empty. Example: root [Q1,Q2], Q1 answered with
     * follow-up [F1]; after a leaf answer to F1 its iterator is popped and Q2 shows; after a leaf
     * answer to Q2 the root pops and false triggers finish.
     */
    private boolean fillWithNextQuestionInSequence() {
        Iterator<Question> it = questionIterators.peek();

        if (it.hasNext()) {
            fillDialog(it.next());
            return true;
        }

        questionIterators.pop();
        return !questionIterators.empty() && fillWithNextQuestionInSequence();
    }

    private void fillDialog(Question question) {
        setQuestionBody(question);
        setVariants(question.getAnswers(), question.getType());
        // Multiple-choice questions need OK to confirm; any other type is answered by clicking a
        // button.
        if (question.getType() == Question.Type.MULTIPLE_CHOICE) { //show ok button
            showOkButton();
        } else {
            hideOkButton();
        }
    }

    void showOkButton() {
        // OK starts disabled for each new question until a box is checked; the contains check
        // keeps it from being added twice, and index 0 puts it before the other panel children.
        okButton.setDisable(true);
        if (okCancelPanel.getChildren().contains(okButton)) {
            return;
        }
        okCancelPanel.getChildren().add(0, okButton);
        okCancelPanel.requestLayout();
    }

    void hideOkButton() {
        okCancelPanel.getChildren().remove(okButton);
    }

    private void setQuestionBody(Question question) {
        lbl_question.setText(question.getText());
        if (question.getType() == Question.Type.MULTIPLE_CHOICE) {
            lbl_question.setText(question.getText() + " " + R.string("question_multiple"));
        }
    }

    /**
     * The answers parameter hides the field of the same name, so within this method, including the
     * comparator, answers means the question's own answer list.
     */
    private void setVariants(List<Answer> answers, Question.Type questionType) {
        //clear var_box
        var_box.getChildren().clear();
        // add answers
        if (questionType == Question.Type.SINGLE_CHOICE) {
            // resize the columns
            ColumnConstraints column_1 = new ColumnConstraints();
            column_1.setHgrow(Priority.ALWAYS);
            var_box.getColumnConstraints().setAll(column_1);

            // add each of the buttons
            for (int answerIndex = 0; answerIndex < answers.size(); answerIndex++) {
                Answer currentAnswer = answers.get(answerIndex);
                StringBuilder builder = new StringBuilder();
                builder.append(currentAnswer.getText());
                // The price suffix appears only for a non-zero cost, formatted with the current
                // settings.
                if (currentAnswer.getCost() != 0) {
                    builder.append(" (")
                            .append(FormatterUtils.formatPriceCurrency(currentAnswer.getCostDbl(),
                                    SettingsStorage.getInstance()))
                            .append(")");
                }

                // create button with questions data
                Button answerButton = new Button();
                answerButton.getStyleClass().add("font_roboto_boldcond");
                answerButton.getStyleClass().add("txt_size_26");
                answerButton.setText(builder.toString());
                answerButton.setUserData(currentAnswer);
                answerButton.setMaxWidth(Double.MAX_VALUE);
                answerButton.setAlignment(Pos.CENTER);
                // The controller itself handles the click, see handle.
                answerButton.setOnMouseClicked(this);
                answerButton.setWrapText(true);
                answerButton.setTextOverrun(OverrunStyle.CENTER_WORD_ELLIPSIS);
                answerButton.setPrefHeight(PREFERED_CONTROL_HEIGHT);

                var_box.add(answerButton, /* COL */0, answerIndex /* ROW */);
            }
        } else {
            // A fresh list per question keeps earlier selections from leaking into this one.
            multiChoiceQuestionAnswers = new ArrayList<>();
            ChangeListener<Boolean> checkBoxChangeListener = new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue == null) {
                        return;
                    }
                    // The observable is a check box's selectedProperty, whose bean is that check
                    // box.
                    CheckBox source = (CheckBox)((BooleanProperty)observable).getBean();
                    final Answer answer = (Answer) source.getUserData();
                    if (newValue) {
                        multiChoiceQuestionAnswers.add(answer);
                    } else {
                        multiChoiceQuestionAnswers.remove(answer);
                    }

                    // sort answers per the initial order
                    Collections.sort(multiChoiceQuestionAnswers, new Comparator<Answer>() {
                        @Override
                        public int compare(Answer a, Answer b) {
                            // Ordering by index in the question's answer list keeps display order
                            // whatever order the boxes were checked in: with options [A,B,C],
                            // checking C then A gives [A,C].
                            return answers.indexOf(a) - answers.indexOf(b);
                        }
                    });

                    // if no answer is checked, we cannot process the dialog
                    if (!multiChoiceQuestionAnswers.isEmpty()) {
                        okButton.setDisable(false);
                    } else {
                        okButton.setDisable(true);
                    }
                }
            };

            final int COUNT_ANSWER_FOR_1_COLUMN = 6;
            // More than six answers use two columns filled row by row: with 7 answers, index 6
            // goes to column 0, row 3.
            if (answers.size() > COUNT_ANSWER_FOR_1_COLUMN) {
                // resize the columns
                ColumnConstraints column_1 = new ColumnConstraints();
                column_1.setHgrow(Priority.ALWAYS);
                ColumnConstraints column_2 = new ColumnConstraints();
                column_2.setHgrow(Priority.ALWAYS);
                var_box.getColumnConstraints().setAll(column_1, column_2);
            } else {
                // resize the columns
                ColumnConstraints column_1 = new ColumnConstraints();
                column_1.setHgrow(Priority.ALWAYS);
                var_box.getColumnConstraints().setAll(column_1);
            }
            // add each of the check box
            for (int answerIndex = 0; answerIndex < answers.size(); answerIndex++) {
                Answer answer = answers.get(answerIndex);

                CheckBox checkBox = new CheckBox();
                checkBox.getStyleClass().add("font_roboto_boldcond");
                checkBox.getStyleClass().add("txt_size_26");
                checkBox.setText(answer.getText() + (answer.getCost() == 0 ? "" :
                        " (" + FormatterUtils.formatPriceCurrency(answer.getCostDbl(), SettingsStorage.getInstance()) + ")"));
                checkBox.setUserData(answer);
                checkBox.setAlignment(Pos.CENTER_LEFT);
                checkBox.selectedProperty().addListener(checkBoxChangeListener);
                checkBox.setWrapText(true);
                checkBox.setTextOverrun(OverrunStyle.CENTER_WORD_ELLIPSIS);

                if (answers.size() > COUNT_ANSWER_FOR_1_COLUMN) {
                    var_box.add(checkBox, /* COL */ answerIndex % 2, /* ROW */ answerIndex / 2);
                } else {
                    var_box.add(checkBox, /* COL */ 0, /* ROW */ answerIndex);
                }
            }
        }
    }

    @FXML
    private void cancelBtnPressed() {
        // The callback is notified before resetData clears it.
        cancel();
        resetData();
    }

    @FXML
    private void onOkButton() {
        // check if any multichoice answer contain additional questions
        // sort answers by presence in the multichoice list
        List<Answer> answersWithQuestion = new ArrayList<Answer>();
        // Answers with follow-ups are collected in reverse display order, so after pushing, the
        // first one in display order sits on top. Example: checked [A,C], both with follow-ups:
        // the list becomes [C,A], C is pushed then A, so A's questions come first, then C's, then
        // the siblings of the multiple-choice question.
        for (Answer answer : multiChoiceQuestionAnswers) {
            if (answer.getQuestions() != null && !answer.getQuestions().isEmpty()) {
                // add first so last answer with question should be asked soon
                answersWithQuestion.add(0, answer);
            }
        }
        // set all answers in multi
        answers.addAll(multiChoiceQuestionAnswers);

        // we must ask additional questions - push them into stack
        if (!answersWithQuestion.isEmpty()) {
            for (Answer answer : answersWithQuestion) {
                pushNextQuestionsSequence(answer.getQuestions(), false);
            }
            // The result can be ignored here because a non-empty list was just pushed, so a
            // question is always shown.
            fillWithNextQuestionInSequence();
        } else { // no answers with questions
            if (!fillWithNextQuestionInSequence()) {
                finish();
            }
        }
    }
}
