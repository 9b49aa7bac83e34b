/*
 * Product grid button whose graphic is a vertical box stacking a wrapping product label above a
 * bottom-right count label. The setUserData overloads store either a menu link (resolved to its
 * menu item) or the item itself, then pass the item and its count in the given order to
 * manageButtonStyles. That method sets the count text, background colour and marker style classes.
 * It also adds size listeners that pick the largest font-size class, stepping down by two, at
 * which the wrapped text fits the label's height. setBackButton and setOutOff restyle the button
 * outside that path.
 */
package com.zaldevik.fx.app.controls;

import com.zaldevik.bl.ColorManager;
import com.zaldevik.bl.LogFacade;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.ProductMenuLink;
import com.zaldevik.fx.app.api.MenuUtils;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Slf4jLog;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import org.slf4j.LoggerFactory;

public class MatrixButton extends Button {

    final static private LogFacade log = new Slf4jLog(LoggerFactory.getLogger(MatrixButton.class));

    final Label productLabel;
    final Label countLabel;
    final VBox vBox;

    public MatrixButton(String text) {
        super(text);

        // Only the graphic is drawn, so the button's own text is kept but hidden and the label
        // copy is what appears.
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        productLabel = new Label(text);

        productLabel.setTextAlignment(TextAlignment.CENTER);
        productLabel.setAlignment(Pos.CENTER);
        productLabel.setWrapText(true);
        productLabel.setMaxHeight(Double.MAX_VALUE);
        productLabel.setMaxWidth(Double.MAX_VALUE);

        countLabel = new Label("");
        countLabel.setMaxWidth(Long.MAX_VALUE);
        countLabel.setAlignment(Pos.BOTTOM_RIGHT);
        countLabel.getStyleClass().add("font_roboto_cond");
        // The count colour is read from settings once, at construction; later settings changes do
        // not reach this label.
        countLabel.setStyle("-fx-text-fill:" + SettingsStorage.getInstance().getProductFontColor() + ";-fx-font-size:1.6em;");

        vBox = new VBox();
        vBox.getChildren().addAll(productLabel, countLabel);
        //noinspection NullableProblems
        VBox.setVgrow(productLabel, Priority.ALWAYS);

        setGraphic(vBox);
    }

    public void setUserData(ProductMenuLink link, Order order) {
        // The link itself, not the resolved item, is what getUserData returns afterwards.
        super.setUserData(link);

        ProductMenuItem productMenuItem = link.resolve(MenuUtils.getInstance(), log);

        int count;
        // Without an order the count is 0, which leaves the count label's text as it was.
        if (order != null) {
            count = order.getCountMenuItem(productMenuItem);
        } else {
            count = 0;
        }

        manageButtonStyles(productMenuItem, count);

    }

    public void setUserData(ProductMenuItem menuItem, Order order) {
        super.setUserData(menuItem);

        int count;
        if (order != null) {
            count = order.getCountMenuItem(menuItem);
        } else {
            count = 0;
        }

        manageButtonStyles(menuItem, count);
    }

    public void setBackButton(){
        getStyleClass().add("btn_standard_out_off");
        productLabel.setStyle("-fx-text-fill: "+ SettingsStorage.getInstance().getProductFontColor());
        productLabel.getStyleClass().add("text_out_off");
        productLabel.getStyleClass().add("txt_size_"+ SettingsStorage.getInstance().getProductFontSize().toString());
        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(Double.MAX_VALUE);
    }


    public void setOutOff(ProductMenuItem item){
        if (item.isOutOff()) {
            //Out off control styles; the inline colour set earlier would win over the class
            setStyle("");
            getStyleClass().add("btn_standard_out_off");
        } else {
            // Loops because the style class list can hold the same class more than once, and each
            // remove takes out only one occurrence.
            while (getStyleClass().contains("btn_standard_out_off")) {
                getStyleClass().remove("btn_standard_out_off");
            }
            setStyle("-fx-background-color: " + ColorManager.getCustomColor(item.getColor()) + ";"
                    + "-fx-text-fill: " + ColorManager.getTextWebColor() + ";"
                    + "-fx-border-color: transparent;  -fx-effect: null;");
        }
    }

    public void setCustomColor(String stdColor){
         setStyle("-fx-background-color: " + ColorManager.getCustomColor(stdColor)+";"
                    +"-fx-border-color: transparent; -fx-effect: null;");
    }

    private void manageButtonStyles(ProductMenuItem menuItem, int count){

        // Only positive counts are written; with 0 the label keeps its current text, which is
        // empty on a fresh button.
        if (count > 0) {
            countLabel.setText(String.valueOf(count));
        }

        //Out off control styles
        if (menuItem.isOutOff()){
            getStyleClass().add("btn_standard_out_off");
        } else {
            getStyleClass().remove("btn_standard_out_off");
            setCustomColor(menuItem.getColor());
        }

        // The lower-left question icon class is present only when the item has at least one
        // question; a null or empty list removes it.
        if((menuItem.getQuestions() != null) && (!menuItem.getQuestions().isEmpty())){
            getStyleClass().add("product_question_lower_left_icon");
        } else {
            getStyleClass().remove("product_question_lower_left_icon");
        }

        // A non-null product list, even an empty one, is enough to add the group_corner class.
        if (menuItem.getProducts() != null) {
            getStyleClass().add("group_corner");
        } else {
            getStyleClass().removeAll("group_corner");
        }

        if (menuItem.isOutOff()) { //Out off control styles
            productLabel.getStyleClass().add("text_out_off");
        } else {
            productLabel.getStyleClass().add("text_standart");
        }

        productLabel.setStyle("-fx-text-fill: "+ SettingsStorage.getInstance().getProductFontColor());

        // Starting size class from settings, e.g. a font size of 20 gives txt_size_20, which the
        // shrinking loop below steps down from.
        final String fontSizeStyle = "txt_size_"+ SettingsStorage.getInstance().getProductFontSize().toString();

        // Shrinks the font size class step by step until the wrapped text fits the label height
        ChangeListener<Number> dimensionsListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                if (productLabel.getWidth() <=0 || productLabel.getHeight() <= 0){ //nothing to measure before the label is laid out
                    return;
                }
                String textStyleClass = fontSizeStyle;
                double width = productLabel.getWidth();
                double height = productLabel.getHeight();
                // The throwaway button collects the label's current style classes plus the
                // starting size class, so the measured text is styled like the label.
                Button tempButton = new Button(productLabel.getText());
                tempButton.getStyleClass().addAll(productLabel.getStyleClass());
                tempButton.getStyleClass().add(textStyleClass);

                Text testText = new Text(productLabel.getText());
                testText.setWrappingWidth(width);
                testText.getStyleClass().addAll(tempButton.getStyleClass());
                // A Text picks up CSS only inside a Scene; the snapshot forces styling and layout
                // so layoutBounds reports the wrapped height.
                new Scene(new Group(testText));

                testText.snapshot(null, null);

                // Each pass finds the last txt_size_ class, drops it and remeasures with a class
                // two sizes smaller, e.g. txt_size_20 that is too tall becomes txt_size_18, then
                // txt_size_16.
                while (testText.layoutBoundsProperty().getValue().getHeight() > height) {
                    String classForRemove = null;

                    for (String styleClass :testText.getStyleClass()) {
                        if(styleClass.contains("txt_size_")){
                            classForRemove = styleClass;
                        }
                    }

                    if(classForRemove == null){
                        continue;
                    }

                    testText.getStyleClass().remove(testText.getStyleClass().indexOf(classForRemove));
                    try {
                        Integer size = Integer.parseInt(classForRemove.substring("txt_size_".length())) - 2;
                        textStyleClass = "txt_size_" + (Integer.parseInt(classForRemove.substring("txt_size_".length())) - 2);
                        final ObservableList<String> classes = testText.getStyleClass();

                        // A fresh Text is built instead of restyling the old one, carrying over
                        // the classes left on the previous node.
                        testText = new Text(productLabel.getText());
                        testText.setWrappingWidth(width);
                        testText.getStyleClass().addAll(classes);
                        testText.getStyleClass().add(textStyleClass);

                        new Scene(new Group(testText));
                        testText.snapshot(null, null);
                        // Stops once the new size is 14 or less, so a 16 that overflows becomes 14
                        // and the search ends there even if the text still overflows.
                        if (size <= 14) {
                            break;
                        }
                    }catch (NumberFormatException ex){
                        log.debug("ex "+ex.getMessage());
                        break;
                    }
                }
                // The chosen size class is added to the real label alongside the classes it
                // already has.
                productLabel.getStyleClass().add(textStyleClass);
            }
        };
        productLabel.widthProperty().addListener(dimensionsListener);
        productLabel.heightProperty().addListener(dimensionsListener);
    }
}
