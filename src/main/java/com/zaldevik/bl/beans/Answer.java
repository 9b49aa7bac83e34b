/*
 * Models one answer in a tree of questions and answers: its text, a cost in hundredths held in an
 * AnswerCost, a list of follow-up questions and a back-link to the parent Question. Equality,
 * hashCode and getPath all use the same three parts: text ignoring case, cost and parent. Static
 * helpers build a new answer whose name does not clash with its siblings' names. addQuest copies a
 * template question under this answer, and checkNestedLimit counts Question ancestors to bound
 * nesting depth.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.serialization.json.AnswerConverter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(converter = AnswerConverter.class)
public class Answer extends MenuItem implements HasPath, HasQuestion {

    /**
     * Kept out of serialized form, by transient for Java serialization and by JsonIgnore on its
     * accessors for JSON, so a read answer has no parent until one is set.
     */
    private transient Question parent;

    private String text;

    private List<Question> questions;

    private AnswerCost answerCost;

    @Override
    public String getText() {
        // Null text reads as empty, so equals, hashCode, toString and getPath work on "" rather
        // than null.
        return text != null ? text : "";
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    public AnswerCost getAnswerCost() {
        return answerCost;
    }

    /**
     * If there is no AnswerCost yet, this getter creates one at 0 through setCost, so even reading
     * the cost changes the object.
     */
    public int getCost() {
        if (answerCost == null) {
            setCost(0);
        }
        return answerCost.getCost();
    }

    public double getCostDbl() {
        // Cost is kept in hundredths, so 250 gives 2.5.
        return getCost() / 100.0;
    }

    /**
     * Cost is carried by answerCost; the marker leaves this setter out of JSON binding.
     */
    @JsonIgnore
    public void setCost(int cost) {
        // The first call creates the AnswerCost and links it back to this answer; later calls
        // update that same object, so the link is kept.
        if (answerCost == null) {
            answerCost = new AnswerCost(cost);
            answerCost.setParent(this);
        } else {
            answerCost.setCost(cost);
        }
    }

    @Override
    @JsonIgnore
    public Question getParent() {
        return parent;
    }

    @JsonIgnore
    public void setParent(Question parent) {
        this.parent = parent;
    }

    public boolean compareToItem(Answer answer2) {
        return equals(answer2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Answer answer2 = (Answer) o;

        // Text comparison ignores case, and hashCode folds case the same way.
        if (!getText().equalsIgnoreCase(answer2.getText())) return false;
        if (getCost() != answer2.getCost()) return false;

        // Parent comparison goes through Question.equals, so two answers match only under equal
        // parents; two answers with no parent compare by text and cost alone.
        return getParent() == null ? answer2.getParent() == null : getParent().equals(answer2.getParent());
    }

    @Override
    public int hashCode() {
        // Mixes the parent, the case-folded text and the cost with factor 31, the same three parts
        // that equals checks.
        int result = parent != null ? parent.hashCode() : 0;
        int textHash = 0;
        for (char c : getText().toCharArray())
            textHash = 31 * textHash + Character.toLowerCase(Character.toUpperCase(c));
        result = 31 * result + textHash;
        result = 31 * result + getCost();
        return result;
    }

    @JsonIgnore
    public Integer getHashWithQuestions() {
        // Unlike hashCode, this uses the text with its case, leaves out the parent and covers the
        // children. It joins text, cost and each child question's getHashWithAnswers into one
        // string and hashes that, so any change in nested content changes the result.
        StringBuilder hashString = new StringBuilder(text);
        hashString.append(getCost());
        if (questions != null)
            for (Question question : questions)
                hashString.append(question.getHashWithAnswers());
        return hashString.toString().hashCode();
    }

    @Override
    public String toString() {
        // A cost of 0 shows only the text; a cost of 150 shows the text, " + " and
        // formatPrice(1.5).
        return
                getText() +
                        ((getCost() == 0) ? "" : " + " + FormatterUtils.formatPrice(getCost() / 100.0));
    }

    @Override
    @JsonIgnore
    public String getPath() {
        // For text "Fries" and cost 150 this gives "A@fries[cost=150]", appended after the
        // parent's path, or after a lone "/" when there is no parent.
        String itemId = "A@" + getText().toLowerCase() + "[cost=" + Integer.toString(getCost()) + "]";
        if (getParent() == null)
            return "/" + itemId;
        return getParent().getPath() + "/" + itemId;
    }

    /**
     * Generates name for new answer object
     */
    @JsonIgnore
    public static String recommendNewAnswerName(Question parent, ResourcesFacade resources) {
        // The prefix comes from the resource bundle and is returned unchanged when the parent has
        // no answers.
        String prefix = resources.getResources().getString("sett_products_default_newans_text");
        if (parent == null || parent.getAnswers() == null || parent.getAnswers().isEmpty())
            return prefix;
        String testedName = prefix;
        Set<String> lowercaseNames = new HashSet<String>();
        for (Answer answer : parent.getAnswers())
            lowercaseNames.add(answer.getText().toLowerCase());
        // Matching ignores case and numbering starts at 2: with prefix P and siblings "p" and "P
        // 2", the loop tries P, then P 2, and returns P 3.
        int counter = 2;
        while (lowercaseNames.contains(testedName.toLowerCase())) {
            testedName = prefix + " " + Integer.toString(counter);
            counter++;
        }
        return testedName;
    }

    @JsonIgnore
    public static Answer createNewAnswer(Question parent, ResourcesFacade resources) {
        // The new answer points at its parent but is not added to the parent's answer list.
        Answer answer = new Answer();
        answer.setText(Answer.recommendNewAnswerName(parent, resources));
        answer.setCost(0);
        answer.setParent(parent);
        return answer;
    }

    @Override
    public Question addQuest(Question templateQuestion) {
        // Only type and text are copied from the template. The new question joins this answer's
        // list, created on first use, before each template answer is passed to addAnswer.
        Question newQuestion = new Question(templateQuestion.getType());
        newQuestion.setParent(this);
        newQuestion.setText(templateQuestion.getText());
        if (questions == null)
            questions = new ArrayList<Question>();
        questions.add(newQuestion);

        if (templateQuestion.getAnswers() != null) {
            for (Answer answerTemplate : templateQuestion.getAnswers())
                newQuestion.addAnswer(answerTemplate);
        }
        return newQuestion;
    }

    private int getParentQuestionCount() {
        int parentQuestionCount = 0;
        MenuItem parent = getParent();
        // Walks up through getParent and counts only Question ancestors: for question > answer >
        // question > this answer, the count is 2.
        while (parent != null) {
            if (parent instanceof Question)
                parentQuestionCount++;
            parent = parent.getParent();
        }
        return parentQuestionCount;
    }

    @Override
    public boolean checkNestedLimit(int limit, Question question) {
        // The ancestor count plus the question's own nested level must not exceed the limit: 2
        // ancestors and level 1 pass a limit of 3 but fail a limit of 2.
        return getParentQuestionCount() + question.getChildQuestionNestedLevel() <= limit;
    }
}
