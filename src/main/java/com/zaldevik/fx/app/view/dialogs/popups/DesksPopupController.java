/*
 * Wraps a DesksView in a table-selection popup and reports the chosen table number through the
 * callback. With the OK button hidden, clicking a table reports it at once; with OK shown, a click
 * only selects and onOk reports the selection. onNoTable reports 0, and the cancel, no-table and
 * OK handlers each switch off the view's updates after answering.
 */
package com.zaldevik.fx.app.view.dialogs.popups;

import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.bl.beans.User;
import com.zaldevik.fx.app.view.customviews.DesksView;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

@SuppressWarnings("CanBeFinal")
public class DesksPopupController implements Initializable {
	@FXML
	public GridPane grid_buttons;

	@FXML
	public Button btn_cancel;

	@FXML
	public Button btn_ok;

	@FXML
	public Label ttl_desks;

	@FXML
	public DesksView desks;

	private DialogCallback<Integer> callback;

	/**
	 * The visibility check is what separates the instant-pick mode from the confirm-with-OK mode.
	 */
	private void invokeOnInputFinish(int tableNumber) {
		// don't invoke if btn_ok is visible
		if (!btn_ok.isVisible() && callback != null) {
			callback.onInputFinish(tableNumber);
		}
	}

	private void invokeOnInputCancel() {
		if (callback != null) {
			callback.onInputCancel();
		}
	}

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		desks.setTableClickListener(new DesksView.OnTableClickListener() {
			@Override
			public void onTableClick(int tableNum, boolean isManual) {
				// don't invoke if table is deselected (like tableNum = 0)
				if (tableNum != 0) {
					invokeOnInputFinish(tableNum);
				}
			}
		});
	}

	public void setCallback(DialogCallback<Integer> callback) {
		this.callback = callback;
	}

	public void setData(List<Order> liveOrders, Map<Integer, TableProperty> tableNames, List<User> users) {
		desks.setData(liveOrders, tableNames, users);
	}

	public void setTitle(String title) {
		ttl_desks.setText(title);
	}

	public void setOkButtonVisible(boolean okVisible) {
		// Managed follows visible, so a hidden OK button also frees its layout space.
		btn_ok.setVisible(okVisible);
		btn_ok.setManaged(okVisible);
	}

	@FXML
	private void onCancel() {
		invokeOnInputCancel();
		desks.setUpdatesEnabled(false);
	}

	@FXML
	private void onNoTable() {
		if (callback !=  null) {
			callback.onInputFinish(0);
		}
		desks.setUpdatesEnabled(false);
	}

	@FXML
	private void onOk() {
		// Nothing happens until a table numbered above 0 is selected, so the popup stays open.
		if(getSelectedTable() > 0) {
			if (callback !=  null) {
				callback.onInputFinish(getSelectedTable());
			}
			desks.setUpdatesEnabled(false);
		}
	}

	private int getSelectedTable() {
		return desks.getSelectedTable();
	}
}
