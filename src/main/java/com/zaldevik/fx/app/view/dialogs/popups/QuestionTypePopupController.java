/*
 * Lets the user choose a question type: the two choice buttons pass SINGLE_CHOICE or
 * MULTIPLE_CHOICE to choiceConsumer, and the cancel button runs cancelConsumer. The caller
 * supplies both through the setters, and each must be set before its button is pressed, because
 * the handlers call them without a null check.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.Question;
import com.zaldevik.bl.functions.Consumer;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;

public class QuestionTypePopupController implements Initializable {

    @FXML
    private Button btnSingleChoice;
    @FXML
    private Button btnMultipleChoice;
    @FXML
    private Button btnCancel;

    /**
     * Uses the project's own Consumer type from its bl.functions package, not
     * java.util.function.Consumer.
     */
    private Consumer<Question.Type> choiceConsumer;
    private Runnable cancelConsumer;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    public Runnable getCancelConsumer() {
        return cancelConsumer;
    }

    public void setCancelConsumer(Runnable cancelConsumer) {
        this.cancelConsumer = cancelConsumer;
    }

    public Consumer<Question.Type> getChoiceConsumer() {
        return choiceConsumer;
    }

    public void setChoiceConsumer(Consumer<Question.Type> choiceConsumer) {
        this.choiceConsumer = choiceConsumer;
    }

    @FXML
    private void onSingleChoiceButton() {
        choiceConsumer.accept(Question.Type.SINGLE_CHOICE);
    }

    @FXML
    private void onMultipleChoiceButton() {
        choiceConsumer.accept(Question.Type.MULTIPLE_CHOICE);
    }

    @FXML
    private void onCancelButton() {
        cancelConsumer.run();
    }
}
