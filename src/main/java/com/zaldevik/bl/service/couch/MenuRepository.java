/*
 * Loads and saves the single "menu" document, which holds a tree of product items. Categories nest
 * further products, and items, questions and answers can nest questions and answers. After
 * loading, getMenu gives each category a depth-first weight. The private helpers walk the same
 * tree recursively: one set links each node to its parent, and the other renames same-named
 * siblings by adding numeric suffixes. updateMenu reads the stored document's current revision
 * before writing, so the save replaces it rather than creating a new document.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.Menu;
import com.zaldevik.bl.beans.MenuItem;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.Question;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.ektorp.CouchDbConnector;

class MenuRepository {

    private final CouchDbConnector couchDbConnector;

    public MenuRepository(CouchDbConnector couchDbConnector) {
        this.couchDbConnector = couchDbConnector;
    }

    /**
     * Together with setQuestionsParents, this recurses through alternating answer and question
     * levels, pointing each node at the node that contains it.
     */
    private void setAnswersParents(List<Answer> answers, Question parent)
    {
        if (answers == null || answers.isEmpty()) {
            return;
        }

        for(Answer answer: answers) {
            answer.setParent(parent);
            setQuestionsParents(answer.getQuestions(), answer);
        }
    }

    private void setQuestionsParents(List<Question> questions, MenuItem parent) {
        if (questions == null || questions.isEmpty()) {
            return;
        }

        for(Question question: questions) {
            question.setParent(parent);
            setAnswersParents(question.getAnswers(), question);
        }
    }

    /**
     * Links each item to its parent product item, then handles its nested products and its
     * questions. Top-level items receive whatever parent is passed in.
     */
    private void setProductMenuItemsParents(List<ProductMenuItem> items, ProductMenuItem parent) {
        if (items == null || items.isEmpty()) {
            return;
        }

        for(ProductMenuItem item: items) {
            item.setParent(parent);
            setProductMenuItemsParents(item.getProducts(), item);
            setQuestionsParents(item.getQuestions(), item);
        }
    }

    private void fixDuplicateAnswers(List<Answer> answers) {
        if (answers == null || answers.isEmpty()) {
            return;
        }

        // Holds lower-cased texts, so a duplicate is detected regardless of case. The set covers
        // one sibling list only, and nested lists each start their own.
        Set<String> lowercaseAnswerNames = new HashSet<>();

        for (Answer answer: answers) {
            int counter = 2;

            String originalText = answer.getText();
            String tested = answer.getText();
            // Example: for sibling texts "Yes", "yes", "Yes", the second becomes "yes 2" and the
            // third tries "Yes 2", which clashes with "yes 2", so it becomes "Yes 3".
            while (lowercaseAnswerNames.contains(tested.toLowerCase())) {
                tested = originalText + " " + Integer.toString(counter);
                ++counter;
            }

            // Both the original and the chosen text are recorded, so a later sibling can take
            // neither of them.
            lowercaseAnswerNames.add(originalText.toLowerCase());
            lowercaseAnswerNames.add(tested.toLowerCase());

            if (!tested.equals(originalText)) {
                answer.setText(tested);
            }

            List<Question> childQuestions = answer.getQuestions();
            fixDuplicateQuestionNames(childQuestions);
        }
    }

    /**
     * Mirrors fixDuplicateAnswers for questions, and recurses through each question's answers.
     */
    private void fixDuplicateQuestionNames(List<Question> questions) {
        if (questions == null || questions.isEmpty()) {
            return;
        }

        Set<String> lowercaseQuestionNames = new HashSet<>();

        for (Question question: questions) {
            int counter = 2;

            String originalText = question.getText();
            String tested = question.getText();
            while (lowercaseQuestionNames.contains(tested.toLowerCase())) {
                tested = originalText + " " + Integer.toString(counter);
                counter++;
            }

            lowercaseQuestionNames.add(originalText.toLowerCase());
            lowercaseQuestionNames.add(tested.toLowerCase());

            if (!tested.equals(originalText)) {
                question.setText(tested);
            }

            List<Answer> childAnswers = question.getAnswers();
            fixDuplicateAnswers(childAnswers);
        }
    }

    private void fixDuplicateProductMenuItemsNames(List<ProductMenuItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        // Categories and products are checked against separate sets, so a category and a product
        // may share a name.
        Set<String> lowercaseCategoryNames = new HashSet<>();
        Set<String> lowercaseProductNames = new HashSet<>();

        for (ProductMenuItem item : items) {
            int counter = 2;
            String originalName = item.getName();
            String newName = null;

            if (item.isCategory()) {
                String testedName = item.getName();
                while (lowercaseCategoryNames.contains(testedName.toLowerCase())) {
                    testedName = item.getName() + " " + Integer.toString(counter);
                    counter++;
                }

                lowercaseCategoryNames.add(originalName.toLowerCase());
                lowercaseCategoryNames.add(testedName.toLowerCase());

                newName = testedName;
            } else {    // Not category
                String testedName = item.getName();
                while (lowercaseProductNames.contains(testedName.toLowerCase())) {
                    testedName = item.getName() + " " + Integer.toString(counter);
                    counter++;
                }

                lowercaseProductNames.add(originalName.toLowerCase());
                lowercaseProductNames.add(testedName.toLowerCase());

                newName = testedName;
            }

            // The new name can differ from the old one only by an appended suffix, so a
            // case-insensitive comparison is enough to detect a rename.
            if (!newName.equalsIgnoreCase(originalName)) {
                item.setName(newName);
            }

            fixDuplicateProductMenuItemsNames(item.getProducts());
            fixDuplicateQuestionNames(item.getQuestions());
        }
    }

    /**
     * Numbers categories in depth-first pre-order and returns the last weight used. Starting from
     * 0, categories A (holding B) and then C get weights 1, 2 and 3. Non-category items are
     * skipped along with anything nested under them.
     */
    private int calculateCategoryWeights(List<ProductMenuItem> menu, int startingWeight)
    {
        int currentWeight = startingWeight;

        for(ProductMenuItem pmi: menu) {
            if (!pmi.isCategory()) {
                continue;
            }

            ++currentWeight;
            pmi.setCategoryWeight(currentWeight);

            currentWeight = calculateCategoryWeights(pmi.getProducts(), currentWeight);
        }

        return currentWeight;
    }

    public Menu getMenu() {
        try {
            InputStream menuStream = couchDbConnector.getAsStream("menu");

            StringWriter writer = new StringWriter();
            try {
                // Reads the stored document as UTF-8 text, and the finally block closes the stream
                // even when the copy fails.
                IOUtils.copy(menuStream, writer, "UTF-8");
            } finally {
                menuStream.close();
            }

            JsonFactory factory = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(factory);
            Menu menu = mapper.readValue(writer.toString(), Menu.class);

            List<ProductMenuItem> items = menu.getProducts();
            calculateCategoryWeights(items, 0);

            return menu;
        } catch(Throwable t) {
            // Unchecked exceptions pass through unchanged. Any other throwable is handed to
            // Throwables.propagate, which wraps checked exceptions in a RuntimeException.
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }

            throw Throwables.propagate(t);
        }
    }

    public void updateMenu(List<ProductMenuItem> menus) {
        Menu menu = new Menu();
        // A null list writes nothing; the menu built here is then discarded.
        menu.setProducts(menus);

        // Need to update the revision internally by simply getting the object first, updating and then putting back
        if(menus!= null) {
            InputStream menuStream = couchDbConnector.getAsStream("menu");

            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode node = mapper.readTree(menuStream);
                // CouchDB rejects an update whose revision does not match the stored one, so the
                // current _rev is copied over. If reading fails, the revision stays unset.
                menu.setRevision(node.get("_rev").asText());
            } catch (IOException ignored) {
            }

            menu.setId("menu");
            couchDbConnector.update(menu);
        }
    }
}
