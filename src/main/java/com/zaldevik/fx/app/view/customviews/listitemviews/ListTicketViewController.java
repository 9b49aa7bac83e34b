/*
 * Holds the labels and background grid that FXMLLoader injects from the ticket item layout, and
 * offers the setters that ListTicketView uses to fill one row.
 */
package com.zaldevik.fx.app.view.customviews.listitemviews;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public class ListTicketViewController {

    @FXML Label tv_main_text;
    @FXML Label tv_table_number;
    @FXML Label tv_number;
    @FXML GridPane bg_layout;
    public void setTicketMainText(String text){
        tv_main_text.setText(text);
    }

    public void setTicketTableNumber(int table_number){
        // A table number of 0 is shown as " - " instead of a number.
        if(table_number != 0)
        tv_table_number.setText(String.valueOf(table_number));
        else
            tv_table_number.setText(" - ");
    }

    public void setTicketTotal(String totalDblString) {
        tv_number.setText(totalDblString);
    }

    public void makeGreen() {
        // Swaps the black style class for the green one; the null check skips this when the layout
        // has no bg_layout element.
        if(bg_layout != null){
            bg_layout.getStyleClass().remove("btn_black");
            bg_layout.getStyleClass().add("btn_green");
        }
    }
}
