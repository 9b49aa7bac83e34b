package com.zaldevik.fx.app.view.dialogs;

import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.settings.SettingsStorage;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A class to show a loading dialog.
 */
public class LoadingDialog {

    /** Columns in the grid. */
    private static final int COLUMNS = 4;

    /** Count of the letters. */
    private static final int COUNT = 20;

    /** Offset for displaying the first symbol. */
    private static final int OFFSET_X = 0;

    /** Offset for displaying the first symbol. */
    private static final int OFFSET_Y = 0;

    /** Width of the logo in the loading splash. */
    private static final int WIDTH = 220;

    /** Height of the logo in the loading splash. */
    private static final int HEIGHT = 160;

    private Stage stage;
    private final ScrollPane scrollPane;
    private final Label backgroundText;
    private final ImageView logo;
    private final Label statusLabel;
    private final ProgressBar progressBar;

    /**
     * Must run on the JavaFX thread because it creates a Stage.
     */
    public LoadingDialog() throws IOException {
        Parent root = (Parent)FXMLLoader.load(getClass().getResource("LoadingDialog.fxml"),
                ResManager.getInstance().getResources());

        // The stylesheet folder comes from settings, so the theme in use picks the CSS.
        root.getStylesheets().setAll("/com/zaldevik/fx/app/resources/" + SettingsStorage.getInstance().getCssPath()
            + "app.css");

        stage = new Stage();
        // Must be set before the stage is first shown; it is set again below with the same value.
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/com/zaldevik/fx/app/resources/icons/logo_vertidian.png")));


        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);

        stage.initStyle(StageStyle.TRANSPARENT);

        scrollPane = (ScrollPane)root.lookup("#backgroundTextScrollPane");
        // Assumes the scroll pane's content is the Label that collects background text.
        backgroundText = (Label)scrollPane.getContent();

        logo = (ImageView) root.lookup("#loading_logo");
        statusLabel = (Label) root.lookup("#status_label");
        progressBar = (ProgressBar) root.lookup("#progressBar");

        // Scaled to 220 by 160 with aspect ratio kept and smooth filtering.
        this.logo.setImage(new Image(getClass().getResourceAsStream("/com/zaldevik/fx/app/resources/icons/zaldevik_logo.png"), WIDTH, HEIGHT, true, true));
    }

    public void appendBackgroundText(String text) {
        // Each append adds a newline first, so the text starts with a blank line when the label
        // began empty.
        backgroundText.setText(backgroundText.getText() + "\n" + text);
        // Scrolls to the bottom so the latest line stays visible.
        scrollPane.setVvalue(scrollPane.getVmax());
    }

    public void updateStatus(String text, double progress) {
        // Progress is usually 0 to 1; a negative value makes the bar indeterminate.
        progressBar.setProgress(progress);
        statusLabel.setText(text);
    }

    /** Hook for animating the image on the splash; currently does nothing. */
    private void animateLogo() {
    }

    public void showSplash() {
        animateLogo();
        stage.show();
    }

    /** Close the loading dialog. */
    public void close() {
        stage.close();
    }

    /** Hide the loading dialog. */
    public void hide() {
        stage.hide();
    }

    /** Show the loading dialog in front. */
    public void unhide() {
        stage.show();
    }

    public Stage getStage() {
        return stage;
    }
}
