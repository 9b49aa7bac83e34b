/*
 * Receives the tab-button handlers from the FXML layout and has the injected view show one
 * sub-pane per handler. It keeps no state of its own, and the view tracks which tab is shown.
 */
package com.zaldevik.fx.app.view.settings;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;

public class AllmenuSettingsTabController implements Initializable
{
	@FXML private AllmenuSettingsTabView root;

	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
	}

	@FXML
	private void switchToProducts()
	{
		// The products pane belongs to the MENU tab, not to a tab named after products.
		root.switchPanes(AllmenuSettingsTabView.Tab.MENU);
	}

	@FXML
	private void switchToDisplay()
	{
		root.switchPanes(AllmenuSettingsTabView.Tab.MENU_DISPLAY);
	}
	
	@FXML
	private void switchToRemarks()
	{
		root.switchPanes(AllmenuSettingsTabView.Tab.REMARKS);
	}

	@FXML
    private void switchToCourses() {
        root.switchPanes(AllmenuSettingsTabView.Tab.COURSES);
    }
}
