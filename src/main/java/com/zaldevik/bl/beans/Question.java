/*
 * Models a question node in a menu tree. Its parent is a product menu item or an answer, and its
 * answers can hold further questions. Jackson builds it through QuestionConverter, and the derived
 * views below are excluded from JSON. Equality covers type, text and last-use timestamp, while the
 * content hash also walks the answers recursively. Paths, nesting depth, sibling-unique default
 * names and fresh questions with two default answers are all derived from the parent and answer
 * links.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.serialization.json.QuestionConverter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(converter = QuestionConverter.class)
public class Question extends MenuItem implements HasPath {

    public enum Type {SINGLE_CHOICE, MULTIPLE_CHOICE};

    // Type of question
    private Type type;

    // Text name
    private String text;


    // Answers
    private List<Answer> answers;

    /**
     * Zero until a caller records a use. It takes part in equals and hashCode, so otherwise
     * identical questions with different timestamps are unequal.
     */
    private long timeStampOfLastUse = 0L;

    public Question() {
        type = Type.SINGLE_CHOICE;
    }

    public Question(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String getText() {
        // Returns an empty string for unset text, so getPath and the name comparisons can
        // lowercase it without a null check.
        return (this.text != null) ? this.text : "";
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    public long getTimeStampOfLastUse() {
        return timeStampOfLastUse;
    }

    public void setTimeStampOfLastUse(long timeStampOfLastUse) {
        this.timeStampOfLastUse = timeStampOfLastUse;
    }

    @JsonIgnore
    public boolean isChildOfProductMenuItem() {
        if (parent == null) {
            return false;
        } else if (parent instanceof ProductMenuItem) {
            return true;
        }

        return false;
    }

    @JsonIgnore
    public boolean isChildOfAnswer() {
        if (parent == null) {
            return false;
        } else if (parent instanceof Answer) {
            return true;
        }

        return false;
    }

    @Override
    @JsonIgnore
    public void setParent(MenuItem parent) {
        // A null parent is accepted, which detaches the question. Any type other than the two
        // allowed ones is rejected with IllegalArgumentException.
        if (parent == null) {
            this.parent = null;
            return;
        }

        if (parent instanceof ProductMenuItem || parent instanceof Answer) {
            this.parent = parent;
        } else {
            throw new IllegalArgumentException(
                    "Parent of question should be instance of ProductMenuItem or instance of Answer!");
        }
    }

    @JsonIgnore
    public Answer getParentAsAnswer() {
        if (!isChildOfAnswer()) {
            return null;
        }

        return (Answer) parent;
    }

    @JsonIgnore
    public ProductMenuItem getParentAsProductMenuItem() {
        if (!isChildOfProductMenuItem()) {
            return null;
        }

        return (ProductMenuItem) parent;
    }

    /**
     * Delegates to equals, so answers and parent are ignored but the timestamp counts.
     */
    public boolean compareToItem(Question question2) {
        return this.equals(question2);
    }

    /**
     * Compare two top-level questions for existence (including their child answers and questions) in different product fields.
     */
    public static boolean compare(Question q1, Question q2) {

        // Compares the content hashes instead of equals, so the type and timestamp are ignored
        // while answers and nested questions count.
        if (Objects.equals(q1.getHashWithAnswers(), q2.getHashWithAnswers())) {
            return true;
        }

        return false;
    }

    @JsonIgnore
    public Integer getHashWithAnswers() {
        // The builder is seeded from the raw text field rather than getText. With text "Size" and
        // answers hashing to 12 and -5, the hashed string is "Size12-5".
        StringBuilder hashString = new StringBuilder(this.text);

        if(answers != null) {
            for(Answer answer: answers) {
                hashString.append(answer.getHashWithQuestions());
            }
        }

        return hashString.toString().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Question question = (Question) o;

        if (timeStampOfLastUse != question.timeStampOfLastUse) return false;
        if (type != question.type) return false;
        return text != null ? text.equals(question.text) : question.text == null;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (text != null ? text.hashCode() : 0);
        // Folds the 64-bit timestamp into an int by XOR-ing its high and low halves, the same
        // fields equals compares.
        result = 31 * result + (int) (timeStampOfLastUse ^ (timeStampOfLastUse >>> 32));
        return result;
    }

    @Override
    @JsonIgnore
    public String getPath() {
        // The segment is "Q@" plus the lowercased text, so "Size" with no parent gives "/Q@size".
        // Under a parent whose path is P, it gives P + "/Q@size".
        String itemId = "Q@" + getText().toLowerCase();
        if (getParent() == null) {
            return "/" + itemId;
        }

        Answer parentAnswer = getParentAsAnswer();
        String parentId = "";
        if (parentAnswer != null) {
            parentId = parentAnswer.getPath();
        }
        else {
            // setParent admits only the two types, so a non-null parent that is not an answer is
            // treated as the product menu item.
            parentId = getParentAsProductMenuItem().getPath();
        }

        return parentId + "/" + itemId;
    }

    /* Calculate nested question level of this question.
    If Question has no child questions the level will be 1, if
    it has the level will be 2 and so on. */
    @JsonIgnore
    public int getChildQuestionNestedLevel() {
        return getChildQuestionNestedLevel(1);
    }

    @JsonIgnore
    private int getChildQuestionNestedLevel(int level) {
        // Starts at this question's depth and takes the maximum over every question under every
        // answer. A chain of question, answer, question, answer, question yields 3.
        int child_level = level;
        if (answers != null) {
            for (Answer answer : answers) {
                if (answer.getQuestions() != null) {
                    for (Question question : answer.getQuestions()) {
                        int nestedLevel = question.getChildQuestionNestedLevel(level + 1);
                        if (nestedLevel > child_level) {
                            child_level = nestedLevel;
                        }
                    }
                }
            }
        }
        return child_level;
    }

    /**
     * Creates base recommended name for new question. The passed parameter must be Answer,
     * ProductMenuItem or null. A counter will be appended to the base recommended name
     * until it will be not already exist on the same level (in the sibling-elements list).
     */
    @JsonIgnore
    public static String recommendNewQuestionName(Object parent, ResourcesFacade resources) {

        // The base name comes from the resource bundle. A null parent, or a parent with no
        // questions, gets it unchanged.
        String prefix = resources.getResources().getString("sett_products_default_newqst_text");

        if (parent == null) {
            return prefix;
        }

        Set<String> lowercaseNames = new HashSet<>();

        // Retrieve the list of questions nested in parent and add their names to lowercaseNames
        if (parent instanceof Answer) {
            Answer parentAnswer = (Answer) parent;

            if (parentAnswer.getQuestions() == null || parentAnswer.getQuestions().isEmpty()) {
                return prefix;
            }

            for (Question question: parentAnswer.getQuestions()){
                lowercaseNames.add(question.getText().toLowerCase());
            }
        }
        else if (parent instanceof ProductMenuItem) {
            ProductMenuItem parentProductMenuItem = (ProductMenuItem) parent;

            if (parentProductMenuItem.getQuestions() == null || parentProductMenuItem.getQuestions().isEmpty()) {
                return prefix;
            }

            for (Question question: parentProductMenuItem.getQuestions()) {
                lowercaseNames.add(question.getText().toLowerCase());
            }
        }
        else {
            // Any parent other than an answer or a product menu item throws here.
            throw new RuntimeException("Unexpected!!! Parent is not instance of Answer nor Question!");
        }

        String testedName = prefix;
        int counter = 2;
        // The comparison ignores case and numbering starts at 2. With prefix P and siblings "p"
        // and "P 2", the loop returns "P 3".
        while(lowercaseNames.contains(testedName.toLowerCase())){
            testedName = prefix + " " + Integer.toString(counter);
            ++counter;
        }

        return testedName;
    }

    /**
     * @param parent Parent of new question. Must be Answer or ProductMenuItem object if not null.
     */
    @JsonIgnore
    public static Question createNewQuestion(MenuItem parent, ResourcesFacade resources) {
        Question question = new Question();
        // The name is computed before the parent is set, and an unsupported parent type throws
        // there first. The question is only linked to its parent and is not added to the parent's
        // question list.
        question.setText(recommendNewQuestionName(parent, resources));
        question.setParent(parent);
        question.setAnswers(new ArrayList<>());
        // Each new question starts with two default answers, each created with this question as
        // its parent.
        question.getAnswers().add(Answer.createNewAnswer(question, resources));
        question.getAnswers().add(Answer.createNewAnswer(question, resources));
        return question;
    }

    public void addAnswer(Answer templateAnswer) {
        // Copies only text and cost from the template into a new answer owned by this question.
        // The list is created lazily, and the answer is added before the template's nested
        // questions are passed to it.
        Answer newAnswer = new Answer();
        newAnswer.setParent(this);
        newAnswer.setText(templateAnswer.getText());
        newAnswer.setCost(templateAnswer.getCost());

        if (answers == null) {
            answers = new ArrayList<>();
        }
        answers.add(newAnswer);

        if (templateAnswer.getQuestions() != null) {
            for (Question question: templateAnswer.getQuestions()) {
                newAnswer.addQuest(question);
            }
        }
    }

}
