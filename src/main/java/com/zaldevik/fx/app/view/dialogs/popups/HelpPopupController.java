/*
 * Popup that shows a fixed help web page in a WebView, with a close button that runs a handler
 * supplied by the caller.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class HelpPopupController implements Initializable {

    @FXML
    private WebView wvHelpPage;

    @FXML
    private Button btn_close;

    private WebEngine webEngine = null;

    private Runnable closeHandler;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        webEngine = wvHelpPage.getEngine();
        // Close does nothing until setExecuteOnClose supplies a handler.
        btn_close.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (closeHandler != null)
                    closeHandler.run();
            }
        });
        reset();
    }

    /**
     * Reloads the help start page, discarding wherever the user navigated; initialize also calls
     * it, so the page loads once the view exists.
     */
    public void reset() {
        webEngine.load("https://help.example/hc/en-us");
    }

    public Runnable getCloseHandler() {
        return closeHandler;
    }

    public void setExecuteOnClose(Runnable closeHandler) {
        this.closeHandler = closeHandler;
    }
}
