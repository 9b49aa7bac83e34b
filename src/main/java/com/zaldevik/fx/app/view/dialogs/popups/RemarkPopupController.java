/*
 * Shows a remark picker: remark tiles in a six-column grid, filtered by a tag chosen from a row of
 * toggle buttons, plus a free-text field with a send button. setDefaultRemarks must supply the
 * list; building the tag buttons selects a tag, and that selection fills the grid. The chosen tag
 * is written to SettingsStorage and preselected the next time tags are built. A plain remark
 * finishes with its title, while a remark marked for added text copies its title into the field to
 * be completed. The callback must be set before any tile, Enter or send press.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.ColorManager;
import com.zaldevik.bl.beans.Remark;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

import javax.annotation.Nullable;

public class RemarkPopupController implements Initializable {
    @FXML
    private GridPane icons_holder;
    @FXML
    private TextField edt_txt;
    @FXML
    private Button btn_text;
    @FXML
    private ScrollPane scroll;
    @FXML
    private FlowPane flow;

    /**
     * Read by tag extraction and filtering, so it must be set before a tag can be selected.
     */
    private List<Remark> remarks;
    private DialogCallback<String> callback;
    private ToggleGroup group;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Adds the listener from the application module's keyboard opener, which runs whenever the
        // field joins or leaves a scene.
        edt_txt.sceneProperty().addListener(Main.getApplicationModule().getKeyboardOpener().get());

        edt_txt.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Send is enabled only while the field has text.
                btn_text.setDisable(Utils.isNullOrEmpty(newValue));
            }
        });

        edt_txt.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.ENTER) {
                    // Enter submits the typed text the same way the send button does.
                    finish(edt_txt.getText());
                }
            }
        });

        // ensure the fit height is equal to the internal flow height
        scroll.prefHeightProperty().bind(flow.heightProperty().add(4));

        // remarks button must stay selected
        group = new PersistentButtonToggleGroup();

        // on check event - update selected tag in settings
        group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                // A null selection, as when fillTagsButton clears the group, is ignored so the
                // grid is not rebuilt then; the "All" button's user data is null.
                if (newValue != null) {
                    String tag = (String) newValue.getUserData();

                    SettingsStorage.getInstance().setActiveRemarkTag(tag);

                    fillButtonsGridPane(tag);
                }
            }
        });
    }

    private void finish(String text) {
        callback.onInputFinish(text);
        // The field is cleared after the callback so the next remark starts empty.
        edt_txt.setText("");
    }

    private void remarkPressed(MouseEvent event) {
        Remark remark = (Remark) ((Node) event.getSource()).getUserData();
        String remarkText = remark.getTitle();

        if (!remark.isAddText()) {
            finish(remarkText);
        } else {
            // The field gets "title: " with the caret at the end and nothing selected, so the user
            // types the rest and submits with Enter or send.
            edt_txt.setText(remarkText + ": ");
            edt_txt.requestFocus();
            edt_txt.selectEnd();
            edt_txt.deselect();
        }
    }

    private Button getFormattedButton(Remark remark) {
        Button btn = new Button(remark.getTitle());
        btn.setUserData(remark);

        btn.getStyleClass().add("btn_black");
        btn.getStyleClass().add("txt_size_22");
        btn.getStyleClass().add("font_roboto_cond");
        btn.getStyleClass().add(ColorManager.getRemarkCornerIconStyleClass(remark.getColor()));

        // The inline style sets colors from ColorManager, and inline style takes precedence over
        // the style classes added above.
        final String style = new StringBuilder()
                .append("-fx-background-color: ")
                .append(ColorManager.getCustomColor(remark.getColor())).append(";")
                .append("-fx-text-fill: ").append(ColorManager.getTextWebColor()).append(";")
                .append("-fx-border-color: transparent;")
                .append("-fx-text-alignment: center;")
                .toString();
        btn.setStyle(style);
        btn.setAlignment(Pos.CENTER);
        btn.setWrapText(true);
        btn.setMaxHeight(Double.MAX_VALUE);
        btn.setMaxWidth(Double.MAX_VALUE);
        btn.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                remarkPressed(event);
            }
        });

        return btn;
    }

    private void fillButtonsGridPane(String tag) {
        // Children and both constraint lists are cleared so each tag change rebuilds the grid from
        // scratch.
        icons_holder.getChildren().clear();
        icons_holder.getRowConstraints().clear();
        icons_holder.getColumnConstraints().clear();

        List<Remark> filteredRemarks = Lists.newArrayList(getFilteredRemarks(tag));

        final int REMARKS_IN_ROW = 6;

        // add columns constraints to ensure same size of the remarks tiles
        // assume 6 columns so each column is 1/6 of the screen (minus padding)
        for (int i = 0; i < REMARKS_IN_ROW; i++) {
            ColumnConstraints column = new ColumnConstraints();
            // Six equal columns of 100/6 percent each.
            column.setPercentWidth(100.0 / 6);
            icons_holder.getColumnConstraints().add(column);
        }

        // assume 2 rows, but increase number of rows if number of elements is > 12
        // so each row has a fixed height
        int maxRemarksInColumn = Math.max(2, (int) Math.ceil(filteredRemarks.size() / (double) REMARKS_IN_ROW));
        for (int i = 0; i < maxRemarksInColumn; i++) {
            RowConstraints row = new RowConstraints();
            row.setPrefHeight(60);
            icons_holder.getRowConstraints().add(row);
        }

        // add remarks tiles
        for (int i = 0; i < filteredRemarks.size(); i++) {
            Button btn = getFormattedButton(filteredRemarks.get(i));

            // set row and column position
            GridPane.setRowIndex(btn, i / REMARKS_IN_ROW);
            GridPane.setColumnIndex(btn, i - REMARKS_IN_ROW * (i / REMARKS_IN_ROW));

            icons_holder.getChildren().add(btn);
        }
    }

    private Collection<Remark> getFilteredRemarks(final String tag) {
        // Guava returns a live filtered view; the caller copies it into a list so it can be
        // indexed.
        return Collections2.filter(remarks, new Predicate<Remark>() {
            @Override
            public boolean apply(@Nullable Remark input) {
                return input != null && input.isTagPresent(tag);
            }
        });
    }

    private void fillTagsButton() {
        // extract all tags from remarks
        List<String> tags = extractTags();

        // clean shown tags
        group.selectToggle(null);
        group.getToggles().clear();
        flow.getChildren().clear();

        // add a button "All" to show all remarks
        ToggleButton allToggleButton = getTagButton(null, group);
        flow.getChildren().add(allToggleButton);

        // add all other tags as buttons
        for (String tag : tags) {
            ToggleButton tb = getTagButton(tag, group);
            flow.getChildren().add(tb);

            // Selecting the stored tag fires the selection listener, which stores the same tag
            // again and fills the grid.
            if (Objects.equals(tag, SettingsStorage.getInstance().getActiveRemarkTag())) {
                tb.setSelected(true);
            }
        }

        // no toggle button were checked, so set the "All" button as the default button
        if (group.getSelectedToggle() == null) {
            allToggleButton.setSelected(true);
        }
    }

    /**
     * Splits each remark's tags on semicolons, trims them, drops empty ones, and removes
     * case-insensitive duplicates, keeping the first spelling and first-seen order: "Hot; cold"
     * then "COLD;x" gives [Hot, cold, x].
     */
    private List<String> extractTags() {
        Set<String> tagSet = new HashSet<String>();
        List<String> tagList = new ArrayList<String>();

        for (Remark remark : remarks) {
            for (String tag : remark.getTags().split(";")) {
                String cleanTag = tag.trim();
                String lowerTag = cleanTag.toLowerCase();
                if (cleanTag.isEmpty() || tagSet.contains(lowerTag)) {
                    continue;
                }
                tagSet.add(lowerTag);
                tagList.add(cleanTag);
            }
        }
        return tagList;
    }

    private ToggleButton getTagButton(String tag, ToggleGroup group) {
        ToggleButton btnTag;
        if (tag == null) {
            btnTag = new ToggleButton(R.string("all.remarks"));
        } else {
            btnTag = new ToggleButton(tag);
        }
        btnTag.getStyleClass().add("tag-button");
        btnTag.setToggleGroup(group);
        // The tag string, or null for "All", is read back by the selection listener.
        btnTag.setUserData(tag);
        btnTag.setPrefHeight(40);
        btnTag.setPrefWidth(145);

        return btnTag;
    }

    @FXML
    private void onFunctionalButtonPressed(MouseEvent event) {
        Button pressedButton = (Button) event.getSource();
        String pressedButtonId = pressedButton.getId();
        // Dispatches on the fx:id; cancel notifies the callback without clearing the field.
        if (pressedButtonId.equals("btn_cancel")) {
            callback.onInputCancel();
        } else if (pressedButtonId.equals("btn_text")) {
            finish(edt_txt.getText());
        }
    }

    public void setDefaultRemarks(List<Remark> defRemarks) {
        remarks = defRemarks;
        fillTagsButton();
    }

    public void setPresetValue(String presetValue) {
        edt_txt.setText(presetValue);
    }

    public void setCallback(DialogCallback<String> c) {
        callback = c;
    }

    public void updateFocus() {
        btn_text.requestFocus();
        edt_txt.requestFocus();
        // Selecting all the text makes typing replace a preset value.
        edt_txt.selectAll();
    }

    /**
     * a custom ToggleGroup that discards changes in selected button when clicked once
     * (i.e. make a toggle button behave as a radio button)
     */
    class PersistentButtonToggleGroup extends ToggleGroup {
        PersistentButtonToggleGroup() {
            getToggles().addListener(new ListChangeListener<Toggle>() {
                public void onChanged(ListChangeListener.Change<? extends Toggle> c) {
                    // Each added toggle gets a mouse-release filter that consumes the release when
                    // that toggle is already selected, so clicking the selected tag leaves it
                    // selected and the grid never loses its filter.
                    while (c.next()) {
                        for (final Toggle addedToggle : c.getAddedSubList()) {
                            ((ToggleButton) addedToggle).addEventFilter(MouseEvent.MOUSE_RELEASED,
                                    new EventHandler<MouseEvent>() {
                                        @Override
                                        public void handle(MouseEvent mouseEvent) {
                                            if (addedToggle.equals(getSelectedToggle())) {
                                                mouseEvent.consume();
                                            }
                                        }
                                    }
                            );
                        }
                    }
                }
            });
        }
    }
}
