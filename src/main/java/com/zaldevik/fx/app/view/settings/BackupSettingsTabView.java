/*
 * Builds the backup settings tab from its FXML layout, with this pane as the root, and forwards
 * update, isSaved and leave to the controller that the loader creates.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.BoxyGridPane;
import com.zaldevik.fx.app.view.Updatable;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.util.Callback;

public class BackupSettingsTabView extends BoxyGridPane implements Updatable, Preservable {

	private BackupSettingsTabController controller;

	public BackupSettingsTabView() {
		// The layout is looked up beside this class in the same package.
		URL location = this.getClass().getResource("backup_settings_tab_layout.fxml");
		FXMLLoader fxmlLoader = new FXMLLoader(location);
		fxmlLoader.setResources(ResManager.getInstance().getResources());
		fxmlLoader.setRoot(this);

		try {
			fxmlLoader.load();
			controller = (BackupSettingsTabController) fxmlLoader.getController();
		} catch (IOException exception) {
			// A layout that cannot be loaded fails construction with an unchecked exception.
			throw new RuntimeException(exception);
		}
	}

	@Override
	public void update(String... documents) {
		// An empty array reloads everything.
		if (documents != null && documents.length == 0) {
			controller.update(false);
			return;
		}

		// "backup_settings" is checked before "_backup_files". Names that match neither leave the
		// tab untouched.
		if (Utils.arrayContains(documents, "backup_settings")) {
			controller.update(true);
		} else if(Utils.arrayContains(documents, "_backup_files") ) {
			controller.update(false);
		}

	}

	@Override
	public boolean isSaved() {
		return controller.isSaved();
	}

	@Override
	public void leave(Integer newPage, Callback<Integer, Void> callback) {
		controller.leave(newPage, callback);
	}

}
