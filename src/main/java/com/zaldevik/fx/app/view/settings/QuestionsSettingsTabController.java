/*
 * Fills the questions settings tab with an editable tree of the product menu loaded from the data
 * service. initialize puts the top-level menu items under a synthetic root whose title comes from
 * the resource bundle. The three build methods then recurse through menu items, questions and
 * answers to mirror the data as TreeItems. The finished tree goes at cell 1,1 of the FXML grid,
 * and TreeCellQuestionsProduct draws each cell using the same menu list and data service.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.Question;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.view.customviews.listitemviews.TreeCellQuestionsProduct;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestionsSettingsTabController implements Initializable {
    private static final Logger log = LoggerFactory.getLogger(QuestionsSettingsTabController.class);

    @FXML private GridPane rootGp;
    List<ProductMenuItem> rootMenus;
    private TreeView treeView;
    /**
     * Taken from Main when the controller is created, before initialize runs.
     */
    private DataService dataService = Main.getDataService();

    @Override public void initialize(URL url, ResourceBundle resourceBundle) {
        long t0 = System.currentTimeMillis();

        try {
            // Service errors are rethrown unchecked and initialize stops here.
            rootMenus = dataService.getMenuItems();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        // A synthetic root with an empty product list gives the tree one top node, and the real
        // menu items become its children.
        ProductMenuItem rootItem = new ProductMenuItem();
        rootItem.setName(ResManager.getInstance().getResources().getString("sett_questions_root_node_title"));
        rootItem.setProducts(new ArrayList<>());
        TreeItem rootNode = new TreeItem(rootItem ,null);

        buildProductNode(rootMenus, rootNode);

        treeView = new TreeView(rootNode);
        treeView.getStyleClass().add("txt_big");
        treeView.setEditable(true);
        // Column 1, row 1 of rootGp; the tree is added in code rather than declared in the FXML.
        GridPane.setConstraints(treeView,1 ,1);
        rootGp.getChildren().add(treeView);

        treeView.setCellFactory(new Callback<TreeView<String>, TreeCell>() {
            @Override public TreeCell call(TreeView<String> view) {

                // A new cell is made for each call, and every cell shares the rootMenus list and
                // data service the tree was built from.
                return new TreeCellQuestionsProduct(rootMenus, dataService);
            }
        });

        log.debug("QuestionsSettingsTabController initialize took " + (System.currentTimeMillis()-t0) + "ms");
    }
    /**
     * this recursive method build from Menu tree which will be view in product settings
     * @param menuList IN current List of product menu item
     * @param parentRoot IN current item root where we append all children from menuList
     */
    private void buildProductNode(List<ProductMenuItem> menuList, TreeItem parentRoot) {
        TreeItem item =null;
        // A menu item with no product list gets its questions, if any, as children. Otherwise its
        // sub-items are added by recursion, and in that case its questions are not added.
        for(ProductMenuItem productMenuItem : menuList) {
            item = new TreeItem();
            if (productMenuItem.getProducts() == null) {
                item = new TreeItem(productMenuItem, null);
                if (productMenuItem.getQuestions() != null) {
                    buildQuestionsNode(productMenuItem.getQuestions(), item);
                }
            } else {
                item = new TreeItem(productMenuItem,null);
                buildProductNode(productMenuItem.getProducts(), item);
            }
            parentRoot.getChildren().add(item);
        }
    }

    /**
     * Each question becomes a node whose children are its answers; questions and answers recurse
     * into each other through the questions an answer holds.
     */
    private void buildQuestionsNode(List<Question> questions, TreeItem parentRoot) {
        TreeItem item = null;
        for(Question question : questions) {
            item = new TreeItem(question, null);
            if (question.getAnswers() != null) {
                buildAnswersNode(question.getAnswers(), item);
            }
            parentRoot.getChildren().add(item);
        }
    }

    private void buildAnswersNode(List<Answer> answers, TreeItem parentRoot) {
        TreeItem item = null;
        for (Answer answer: answers) {
            item = new TreeItem(answer, null);
            // The answer cost is always its first child, ahead of any nested questions.
            TreeItem itemPrice = new TreeItem(answer.getCost(), null);
            item.getChildren().add(itemPrice);
            if (answer.getQuestions() != null) {
                buildQuestionsNode(answer.getQuestions(), item);
            }
            parentRoot.getChildren().add(item);
        }
    }
}
