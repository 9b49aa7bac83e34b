/*
 * Builds a settings panel from its own FXML layout, which holds the tab buttons, and then loads
 * four sub-panes, each with its controller. One pane at a time sits in cell (1, 0). switchPanes
 * swaps panes, moves the selected style to the matching button and records the tab in
 * currentlyDisplayed. update routes document-change names to the controller of whichever pane that
 * field says is visible. The own layout must load before switchPanes runs, because its lookups
 * search the loaded buttons.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.Closeable;
import com.zaldevik.fx.app.view.Updatable;
import com.zaldevik.fx.app.view.settings.courses.CoursesEditorController;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;

public class AllmenuSettingsTabView extends GridPane implements Updatable, Closeable
{
	private final Node products, display, remarks, courses;
	private final ProductsSettingsTabController productsController;
	private final MenuSettingsTabController displayController;
	private final RemarksSettingsTabController remarksController;
	private final CoursesEditorController coursesController;

	/**
	 * Written only by switchPanes and read by update to decide which controller refreshes.
	 */
	private Tab currentlyDisplayed;

	public AllmenuSettingsTabView()
	{
		FXMLLoader loader;

		try
		{
			loader = new FXMLLoader(getClass().getResource("allmenu_settings_tab_layout.fxml"), ResManager.getInstance().getResources());
			// Making this GridPane the layout root puts the buttons among its own children, so
			// lookup finds them and child 0 holds them.
			loader.setRoot(this);
			loader.load();

			loader = new FXMLLoader(getClass().getResource("products_settings_tab_layout.fxml"), ResManager.getInstance().getResources());
			products = loader.load();
			productsController = loader.getController();

			loader = new FXMLLoader(getClass().getResource("menu_settings_tab_layout.fxml"), ResManager.getInstance().getResources());
			display = loader.load();
			displayController = loader.getController();
			
			loader = new FXMLLoader(getClass().getResource("remarks_settings_tab_layout.fxml"), ResManager.getInstance().getResources());
			remarks = loader.load();
			remarksController = loader.getController();

			loader = new FXMLLoader(getClass().getResource("courses/CoursesEditor.fxml"),
			        ResManager.getInstance().getResources());
			courses = loader.load();
			coursesController = loader.getController();
		}
		catch (IOException e)
		{
			// Wrapping the checked exception means a failed load aborts construction entirely.
			throw new TemporaryRethrow(e);
		}

		// This must come after every load, since switchPanes reads the panes and calls the
		// controllers through update.
		switchPanes(Tab.MENU);
	}

	@Override
	public void onClose()
	{
		// Only the products controller is told about closing.
		productsController.onClose();
	}

	public enum Tab
	{
		/**
		 * Each constant holds the CSS id selector of its button, which switchPanes passes to
		 * lookup.
		 */
		MENU("#menuButton"),
		MENU_DISPLAY("#menuDisplayButton"),
		REMARKS("#remarksButton"),
        COURSES("#coursesButton");

		private final String buttonId;

		private Tab(String buttonId)
		{
			this.buttonId = buttonId;
		}

		public String getButtonId()
		{
			return buttonId;
		}
	}

	public void switchPanes(Tab tab)
	{
		currentlyDisplayed = tab;

		List<String> styleClasses;

		// A node carrying this class must already exist in the layout.
		styleClasses = lookup(".btn_standard_sel").getStyleClass();
		styleClasses.remove("btn_standard_sel");
		styleClasses.add("btn_standard");

		// Reselecting the shown tab works because the previous step demoted this same button, and
		// this step promotes it again.
		styleClasses = lookup(tab.getButtonId()).getStyleClass();
		styleClasses.remove("btn_standard");
		styleClasses.add("btn_standard_sel");

		while (getChildren().size() > 1)
			getChildren().remove(1); // keep only the first child, the tab buttons

		// Column 1, row 0 places the pane beside the buttons.
		add(getTabPane(tab), 1, 0);

		// Passing "menu" refreshes the new pane. MENU and MENU_DISPLAY refresh, while REMARKS and
		// COURSES do nothing because "def_remarks" is absent.
		update("menu");
	}

	private Node getTabPane(Tab tab)
	{
		switch (tab)
		{
			case MENU:
				return products;

			case MENU_DISPLAY:
				return display;
				
			case REMARKS:
				return remarks;
			case COURSES:
				return courses;

			default:
				throw new IllegalStateException("unrecognized tab");
		}
	}

	@Override
	public void update(String... documents)
	{
		// no documents given: refresh the display and products panes
		if (documents != null && documents.length == 0)
		{
			displayController.update();
			productsController.update();
			return;
		}

		// update displayed components
		if (Utils.arrayContains(documents, "menu"))
		{
			// For MENU the names are forwarded to the products controller. MENU_DISPLAY refreshes
			// without arguments. REMARKS and COURSES fall through to nothing.
			switch (currentlyDisplayed)
			{
				case MENU:
					productsController.update(documents);
					break;

				case MENU_DISPLAY:
					displayController.update();
					break;
				case REMARKS:

				default:
					break;
			}
		}
		// Remarks refresh only while visible and when "def_remarks" is named. The courses
		// controller is never updated here.
		if (Tab.REMARKS.equals(currentlyDisplayed) && Utils.arrayContains(documents, "def_remarks"))
			remarksController.update();
	}
}
