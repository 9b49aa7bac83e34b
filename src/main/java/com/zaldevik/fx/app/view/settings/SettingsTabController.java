/*
 * Drives the settings TabPane that holds the settings sub-tabs. A listener on the selected index
 * guards leaving a tab. If the old tab's content is Preservable and unsaved, the selection is put
 * back and the content's leave may move on later through a callback that selects the requested
 * index. Otherwise a Closeable old tab is closed. A second listener swaps label style classes so
 * that only the selected tab's label is white. update, onClose, isSaved and leave pass on to all
 * tab contents or to the selected one.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.view.Closeable;
import com.zaldevik.fx.app.view.Updatable;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsTabController implements Initializable, Updatable,Closeable,Preservable {
    /**
     * Selecting this index reloads every tab with the "menu" document name.
     */
    private static final int MENU_TAB_INDEX = 0;
    private static final Logger log = LoggerFactory.getLogger(SettingsTabController.class);
    @FXML
    private Tab selfServiceTab;
    @FXML
    private Tab liveInfoTab;
    @FXML
    private TabPane tabPane;

    @FXML
    private AllmenuSettingsTabView allmenuSettingsTabView;



    /**
     * Subtracted once for each side of the tab header area before the width is shared among the
     * tabs.
     */
    private static final int PADDING_FOR_HEADERS_REGION = 40;
    public void initialize(URL location, ResourceBundle resources) {
        long t0 = System.currentTimeMillis();

        // Removed before the width binding below, so the tab count used there leaves this tab out.
        tabPane.getTabs().remove(liveInfoTab);


        tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observableValue, Tab oldTab, Tab newTab) {
              updateTabLabel(oldTab,newTab);
            }
        });
        tabPane.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                // The reload runs before the unsaved check, so it happens even when the move is
                // then refused.
                if (newValue.intValue() == MENU_TAB_INDEX) {
                    try {
                        update("menu");
                    } catch (ServiceException e) {
                        throw new TemporaryRethrow(e);
                    }
                }
                Tab leaveTab = tabPane.getTabs().get(oldValue.intValue());
                if (leaveTab.getContent() instanceof Preservable) {
                    Preservable preservable = (Preservable) leaveTab.getContent();
                    if (!preservable.isSaved()) {
                        // Selecting the old index fires this listener again with old and new
                        // swapped, so in that nested call the target tab's content is checked and
                        // may be closed.
                        tabPane.getSelectionModel().select(oldValue.intValue());
                        // Whether and when the callback runs is left to the content; the callback
                        // selects the requested index.
                        preservable.leave(newValue.intValue(), new Callback<Integer, Void>() {
                            @Override
                            public Void call (Integer integer)
                            {
                                tabPane.getSelectionModel().select(integer.intValue());
                                return null;
                            }});
                        // Returning here leaves the kept tab unclosed.
                        return;
                    }
                }
                if (leaveTab.getContent() instanceof Closeable) {
                    ((Closeable)leaveTab.getContent()).onClose();
                }
            }
        });
        // A pane 1000 pixels tall gives tabs at least about 75 pixels tall.
        tabPane.tabMinHeightProperty().bind(tabPane.heightProperty().multiply(0.07525655644));
        // Each tab gets an equal share of the width less 80 pixels. For example, a pane 1080 wide
        // with 4 tabs gives 250 per tab. The tab count is read only once, here.
        tabPane.tabMinWidthProperty().bind((tabPane.widthProperty().add(-(2 * PADDING_FOR_HEADERS_REGION))).divide(tabPane.getTabs().size()));
        // Styles the tab that is selected at startup, since no change event has fired yet.
        updateTabLabel(null,tabPane.getSelectionModel().getSelectedItem());
        log.debug("SettingsTabController init took "+(System.currentTimeMillis()-t0)+"ms");
    }

    /**
     * Each tab's graphic must contain a Label with the id tab_label, and newTab must not be null.
     * The contains checks keep each style class from being added twice.
     */
    private void updateTabLabel(Tab oldTab, Tab newTab)
    {
        if(oldTab!=null)
        {
            Label oldTabLabel=(Label)oldTab.getGraphic().lookup("#tab_label");
            if(oldTabLabel.getStyleClass().contains("txt_fill_white_tabs_imp"))
            {
                oldTabLabel.getStyleClass().remove("txt_fill_white_tabs_imp");
            }
            if(!oldTabLabel.getStyleClass().contains("txt_fill_black_tabs_imp"))
            {
                oldTabLabel.getStyleClass().add("txt_fill_black_tabs_imp");
            }
        }

        Label newTabLabel=(Label)newTab.getGraphic().lookup("#tab_label");

        if (newTabLabel.getStyleClass().contains("txt_fill_black_tabs_imp")) {
            newTabLabel.getStyleClass().remove("txt_fill_black_tabs_imp");
        }
        if (!newTabLabel.getStyleClass().contains("txt_fill_white_tabs_imp")) {
            newTabLabel.getStyleClass().add("txt_fill_white_tabs_imp");

        }
    }

    /**
     * Passes the same document names to every Updatable tab content.
     */
    public void update(String... documents) throws ServiceException{
        for (Tab t : tabPane.getTabs())
        {
            if(t.getContent() instanceof Updatable) {
                ((Updatable)t.getContent()).update(documents);
            }
        }
    }

    /**
     * Closes every Closeable tab content, not only the selected one.
     */
    public void onClose() {
        for (Tab t : tabPane.getTabs()) {
            if(t.getContent() instanceof Closeable) {
                ((Closeable)t.getContent()).onClose();
            }
        }
    }

    public void openTab(int index){tabPane.getSelectionModel().select(index);};

    public int getSelectedTabIndex(){return  tabPane.getSelectionModel().getSelectedIndex();}

    public AllmenuSettingsTabView getAllmenuSettingsTabView() {
        return allmenuSettingsTabView;
    }

    @Override
    public boolean isSaved() {
        // Only the selected tab counts, and content that is not Preservable counts as saved.
        Tab tab = tabPane.getTabs().get(tabPane.getSelectionModel().getSelectedIndex());

        return !(tab.getContent() instanceof Preservable) || ((Preservable)tab.getContent()).isSaved();
    }

    @Override
    public void leave(Integer newPage, Callback<Integer, Void> callback) {
        // When the selected content is not Preservable, nothing happens and the callback is never
        // called.
        Tab tab = tabPane.getTabs().get(tabPane.getSelectionModel().getSelectedIndex());
        if (tab.getContent() instanceof Preservable)
            ((Preservable)tab.getContent()).leave(newPage, callback);
    }
}
