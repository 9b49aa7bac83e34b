/*
 * Edits advanced printer options in a popup: paper width, header space, print offset, margins and
 * font. setData copies an AdvancedPrinterSettings value into the controls, and predicates on the
 * text fields hold typed values to numeric rules. Apply reads the controls back into a new
 * settings value, hands it to the consumer and hides the popup. A null paper width or header space
 * means the system setting, shown as a ticked checkbox with an empty, disabled field. Validation
 * failures open a separate OK popup over the main stage and leave the settings popup open.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.functions.Consumer;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.utils.CommonFx;
import com.zaldevik.fx.app.utils.FontUtils;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.google.common.base.Predicate;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.stage.Popup;

import javax.annotation.Nullable;

public class AdvancedPrinterSettingsController implements Initializable {

    /**
     * Inclusive upper bound used by the header space predicate.
     */
    private static final int MAX_HEADER_SPACE = 30;
    @FXML
    private CheckBox checkbox_no_margins;
    @FXML
    private Button off_right;
    @FXML
    private Button off_left;
    @FXML
    private CheckBox chck_offset;
    @FXML
    private TextField txf_offset;
    @FXML
    private TextField txf_paper_width;
    @FXML
    private CheckBox chck_use_system_paper_width;
    @FXML
    private TextField txf_header_space;
    @FXML
    private CheckBox chck_use_system_header_space;
    @FXML
    private ChoiceBox font;
    @FXML
    private ChoiceBox fontSize;

    /**
     * The popup hosting this controller; it must be set before Apply or Cancel, since both hide
     * it.
     */
    Popup popup;
    AdvancedPrinterSettings advancedPrinterSettings;

    private Popup errorPopup;

    /**
     * Receives the settings on Apply; when it is null, Apply only hides the popup.
     */
    Consumer<AdvancedPrinterSettings> consumer;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        setTextFormatters();

        List<String> fontNames = getFontFamilyNames();

        font.setItems(FXCollections.observableList(fontNames));
    }

    private void setTextFormatters() {
        // Accepts empty text or a non-negative integer. For example "12" passes, while "-" or "-3"
        // fails because it does not parse or is below zero.
        CommonFx.installTextFormatter(txf_paper_width, new Predicate<String>() {
            @Override
            public boolean apply(@Nullable String input) {

                if (input != null) {
                    try {
                        return input.isEmpty() || Integer.parseInt(input) >= 0;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
                return false;
            }
        });

        // Accepts empty text or an integer from 0 to MAX_HEADER_SPACE, so 30 passes and 31 fails.
        CommonFx.installTextFormatter(txf_header_space, new Predicate<String>() {
            @Override
            public boolean apply(@Nullable String input) {

                if (input != null) {
                    if (input.isEmpty()) {
                        return true;
                    }
                    try {
                        int value = Integer.parseInt(input);
                        return value >= 0 && value <= MAX_HEADER_SPACE;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
                return false;
            }
        });

        // Accepts only text that Double.parseDouble parses; empty text fails to parse and is
        // rejected.
        CommonFx.installTextFormatter(txf_offset, new Predicate<String>() {
            @Override
            public boolean apply(@Nullable String input) {
                try {
                    Double.parseDouble(input);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        });
    }

    public void setConsumer(Consumer<AdvancedPrinterSettings> consumer) {
        this.consumer = consumer;
    }

    public void setData(AdvancedPrinterSettings advancedPrinterSettings) {
        this.advancedPrinterSettings = advancedPrinterSettings;

        // A null width means the system value: the checkbox is ticked and the handler clears and
        // disables the field.
        boolean useSystemSettingsForPaperWidth = advancedPrinterSettings.getPaperWidth() == null;
        chck_use_system_paper_width.setSelected(useSystemSettingsForPaperWidth);
        if (useSystemSettingsForPaperWidth) {
            onUseSystemPaperWidth();
        } else {
            txf_paper_width.setText(advancedPrinterSettings.getPaperWidth().toString());
        }

        boolean useSystemSettingsForHeaderSpace = advancedPrinterSettings.getHeaderSpace() == null;
        chck_use_system_header_space.setSelected(useSystemSettingsForHeaderSpace);
        if (useSystemSettingsForHeaderSpace) {
            onUseSystemHeaderSpace();
        } else {
            txf_header_space.setText(advancedPrinterSettings.getHeaderSpace().toString());
        }

        // The offset checkbox is inverted, so ticked means the offset is disabled, matching the
        // !isSelected stored by onApply.
        chck_offset.setSelected(!advancedPrinterSettings.isOffsetEnabled());
        onDisableOffset();

        txf_offset.setText(String.valueOf(advancedPrinterSettings.getOffset()));
        checkbox_no_margins.setSelected(advancedPrinterSettings.isNoMargins());

        font.getSelectionModel().select(advancedPrinterSettings.getFontName());
        // Font size is selected by its string form because the choice items are read back as
        // strings in onApply.
        fontSize.getSelectionModel().select(String.valueOf(advancedPrinterSettings.getFontSize()));
    }

    @FXML
    public void onUseSystemPaperWidth() {
        // Ticking disables and clears the field. Unticking enables it but also clears it, so the
        // user must type a value before Apply.
        boolean useSystemPaperWidth = chck_use_system_paper_width.isSelected();
        txf_paper_width.setDisable(useSystemPaperWidth);
        txf_paper_width.setText("");
    }

    @FXML
    public void onUseSystemHeaderSpace() {
        boolean useSystemHeaderSpace = chck_use_system_header_space.isSelected();
        txf_header_space.setDisable(useSystemHeaderSpace);
        txf_header_space.setText("");
    }

    public void setPopup(Popup popup) {
        this.popup = popup;
    }

    @FXML
    public void onAddOffset() {
        changeOffset(0.5);
    }

    @FXML
    public void onDecOffset() {
        changeOffset(-0.5);
    }

    /**
     * Steps from the current text, and unparseable text counts as 0. The result is clamped at
     * zero, so 0.3 minus 0.5 gives 0.0 and 1.0 plus 0.5 gives 1.5.
     */
    private void changeOffset(Double value) {
        Double current;
        try {
            current = Double.valueOf(txf_offset.getText());
        } catch (NumberFormatException ex) {
            current = 0.0;
        }

        current += value;
        if (current < 0) {
            current = 0.0;
        }
        txf_offset.setText(current.toString());
    }

    @FXML
    public void onDisableOffset() {
        // Ticked means disabled, so the field and both step buttons are locked and unlocked
        // together.
        txf_offset.setDisable(chck_offset.isSelected());
        off_left.setDisable(chck_offset.isSelected());
        off_right.setDisable(chck_offset.isSelected());
    }

    @FXML
    private void onApply() {
        if (consumer != null) {
            boolean useSystemPaperWidth = chck_use_system_paper_width.isSelected();
            boolean useSystemHeaderSpace = chck_use_system_header_space.isSelected();

            Integer paperWidth;
            Integer headerSpace;
            try {
                // An empty field is allowed only when the matching system checkbox is ticked.
                if (txf_paper_width.getText().isEmpty() && !useSystemPaperWidth) {
                    showError(R.string("sett_technical_paper_width_cannot_be_empty"));
                    return;
                }

                if (txf_header_space.getText().isEmpty() && !useSystemHeaderSpace) {
                    showError(R.string("sett_technical_paper_width_cannot_be_empty"));
                    return;
                }

                // A width below 60 is raised to 60, so 45 becomes 60 and 80 stays 80; null keeps
                // the system setting.
                paperWidth = useSystemPaperWidth ? null : Math.max(60, Integer.parseInt(txf_paper_width.getText()));
                headerSpace = useSystemHeaderSpace ? null : Integer.parseInt(txf_header_space.getText());
            } catch (NumberFormatException ex) {
                showError(ex.getMessage());
                return;
            }
            // The offset is stored even when disabled, so its last value survives toggling the
            // checkbox.
            AdvancedPrinterSettings advancedPrinterSettings = new AdvancedPrinterSettings(
                    paperWidth,
                    headerSpace,
                    Double.valueOf(txf_offset.getText()),
                    !chck_offset.isSelected(),
                    checkbox_no_margins.isSelected(),
                    (String) font.getSelectionModel().getSelectedItem(),
                    Integer.valueOf((String) fontSize.getSelectionModel().getSelectedItem())
            );
            consumer.accept(advancedPrinterSettings);
        }
        // Runs even when no consumer is set, so Apply then behaves like Cancel.
        popup.hide();
    }

    private void showError(String errorText) {
        // Both callback paths hide the error popup through the field, which is assigned before the
        // user can press OK.
        errorPopup = PopupsFactory.getInstance().getOkConfirmDialog(errorText, R.string("btn_ok"), new DialogCallback<Integer>() {
            @Override
            public void onInputFinish(Integer value) {
                AdvancedPrinterSettingsController.this.errorPopup.hide();
            }

            @Override
            public void onInputCancel() {
                AdvancedPrinterSettingsController.this.errorPopup.hide();
            }
        });
        // Passing the popup's own X and Y keeps its current position.
        errorPopup.show(Main.getInstance().getMainStage(), errorPopup.getX(), errorPopup.getY());
    }

    @FXML
    private void onCancel() {
        popup.hide();
    }

    /**
     * Value passed into setData and produced by onApply, with no setters. A null paperWidth or
     * headerSpace means the system value.
     */
    public static class AdvancedPrinterSettings {
        private Integer paperWidth;
        private Integer headerSpace;
        private double offset;
        private boolean isOffsetEnabled;
        private boolean noMargins;
        private String fontName;
        private Integer fontSize;

        public AdvancedPrinterSettings(Integer paperWidth, Integer headerSpace, double offset, boolean isOffsetEnabled, boolean noMargins, String fontName, Integer fontSize) {
            this.paperWidth = paperWidth;
            this.headerSpace = headerSpace;
            this.offset = offset;
            this.isOffsetEnabled = isOffsetEnabled;
            this.noMargins = noMargins;
            this.fontName = fontName;
            this.fontSize = fontSize;
        }

        public Integer getPaperWidth() {
            return paperWidth;
        }

        public Integer getHeaderSpace() {
            return headerSpace;
        }

        public double getOffset() {
            return offset;
        }

        public boolean isNoMargins() {
            return noMargins;
        }

        public String getFontName() {
            return fontName;
        }

        public Integer getFontSize() {
            return fontSize;
        }

        public boolean isOffsetEnabled() {
            return isOffsetEnabled;
        }
    }

    /**
     * Custom fonts come first, and each group is sorted alphabetically on its own; a name present
     * in both groups appears twice.
     */
    private List<String> getFontFamilyNames() {
        List<String> customFonts = new ArrayList(FontUtils.getInstance().getCustomFontFamilyNames());
        List<String> systemFonts = new ArrayList(FontUtils.getInstance().getSystemFontFamilyNames());

        Collections.sort(customFonts);
        Collections.sort(systemFonts);

        List<String> allFonts = new ArrayList();
        allFonts.addAll(customFonts);
        allFonts.addAll(systemFonts);

        return allFonts;
    }
}
