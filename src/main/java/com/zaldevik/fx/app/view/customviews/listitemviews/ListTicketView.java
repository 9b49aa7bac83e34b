/*
 * Renders an Order as a ticket row in a ListView: each update loads a fresh FXML layout and fills
 * its controller with the waiter's name from the DataService, the latest ticket's total and the
 * table number. The row is highlighted green when the order's latest ticket has the same time as
 * the ticket given to the constructor.
 */
package com.zaldevik.fx.app.view.customviews.listitemviews;

import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Node;
import javafx.scene.control.ListCell;

public class ListTicketView extends ListCell<Order> {

    /**
     * Reference ticket for highlighting; when null, no row is highlighted.
     */
    private final Ticket currentTicket;
    /**
     * Fetched from Main once per cell, when the cell is constructed.
     */
    private DataService dataService = Main.getDataService();

    public ListTicketView(Ticket current) {
        this.currentTicket = current;
    }

    @Override
    protected void updateItem(Order orderWithTicket, boolean b) {
        super.updateItem(orderWithTicket, b);
        getStyleClass().add("list-cell-ticket");

        // Empty cells and orders without tickets have their previous graphic cleared.
        if(orderWithTicket!=null && orderWithTicket.getTickets().size()>0) {
            // The layout is resolved relative to this class's package, and a new node tree and
            // controller are built on every update, so nothing from the previous item carries
            // over.
            URL location = getClass().getResource("ticket_item_layout.fxml");
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(location);
            fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
            try {
                Node root = fxmlLoader.load(location.openStream());
                ListTicketViewController controller = (ListTicketViewController)fxmlLoader.getController();

                // The last element of the tickets list is taken as the latest ticket; the size
                // check above makes sure the list is not empty.
                Ticket lastTicket = orderWithTicket.getTickets().get(orderWithTicket.getTickets().size()-1);
                if(currentTicket!=null && currentTicket.getTime()==lastTicket.getTime())
                    controller.makeGreen();

                User waiter;
                try {
                    // A checked ServiceException cannot leave updateItem, so it is wrapped in the
                    // unchecked TemporaryRethrow.
                    waiter = dataService.getUserById(orderWithTicket.getWaiter_id());
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
                // When no user is returned, the main text keeps whatever the FXML layout sets.
                if(waiter!=null) {
                    // Concatenating with an empty string turns a null name into the text "null".
                    controller.setTicketMainText(waiter.getName()+"");
                }

                controller.setTicketTotal(lastTicket.getTotalDblString());
                controller.setTicketTableNumber(orderWithTicket.getTable());
                setGraphic(root);
            } catch (IOException ioe) {
                // A failure to read the FXML surfaces as an unchecked exception.
                throw new IllegalStateException(ioe);
            }
        } else {
            setGraphic(null);
        }
    }
}
