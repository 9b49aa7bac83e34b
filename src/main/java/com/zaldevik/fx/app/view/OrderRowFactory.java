/*
 * Builds rows for the order table that react to their own selection. A selected row is brought to
 * the front of its parent and a deselected one is sent to the back. Each real selection change is
 * reported to the ticket tab controller through manageCellSelection.
 */
package com.zaldevik.fx.app.view;

import com.zaldevik.bl.beans.Order;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

class OrderRowFactory implements Callback<TableView<Order>, TableRow<Order>> {

    final TicketsTabController controller;

    OrderRowFactory(TicketsTabController controller) {
        this.controller = controller;
    }

    @Override
    public TableRow<Order> call(TableView<Order> orderTableView) {
        // Rows are reused for different items, so each non-empty update removes any earlier
        // listener before adding a fresh one, leaving at most one attached.
        TableRow<Order> old_row = new TableRow<Order>() {
            @Override
            protected void updateItem(Order item, boolean empty) {
                super.updateItem(item,empty);
                if (!empty) {
                    this.selectedProperty().removeListener(getListener());
                    this.selectedProperty().addListener(getListener());
                }
            }

            // Inside the anonymous listener, this means the listener itself, so getThis is how the
            // listener reaches the enclosing row.
            final TableRow getThis() {
                return this;
            }

            private ChangeListener<Boolean> getListener() {
                return new ChangeListener<Boolean>() {

                    @Override
                    public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldVal, Boolean newVal) {
                        if (newVal) {
                            getThis().toFront();
                        } else {
                            getThis().toBack();
                        }
                        /*will be called only when value changes*/
                        if (!oldVal.equals(newVal)) {
                            controller.manageCellSelection(getThis(), newVal);
                        }
                    }

                    @Override
                    public boolean equals(Object obj) {
                        return true; /*all listeners count as equal, so removeListener drops the previously added one*/
                    }

                    @Override
                    public int hashCode() {return 1; /* arbitrary value, required to override "equals"*/}
                };
            }
        };
        return old_row;
    }
}
