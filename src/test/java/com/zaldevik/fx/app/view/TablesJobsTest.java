package com.zaldevik.fx.app.view;

import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.RunningPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tables tab, pressed in the running window: the floor map with a live order, a table named,
 * its items moved to another table with the PIN the move asks for.
 */
class TablesJobsTest {

    private static DataService dataService;

    @BeforeAll
    static void menuAndWaiter() throws Exception {
        RunningPos.mainController();
        dataService = RunningPos.dataService();
        // With a PIN asked for every action, the move to table 22 below only completes once "7373"
        // is keyed.
        RunningPos.askPinForEveryAction();
        dataService.saveUserCard(TopBarJobsTest.user("Tablewaiter", 7373, User.UserRole.User));
        dataService.updateMenu(OrderTakingJobsTest.menu());
    }

    @Test
    void aTableIsNamedAndItsOrderMovedToAnotherTable() throws Exception {
        OrderTakingJobsTest.sendOrder(21, "Bread", "7373");
        Ui.await(() -> tile(21).contains("Tablewaiter"));

        Ui.press(Ui.table(21));
        Ui.press(Ui.find("#btn_name"));
        TextField name = Ui.find("#txf_txt");
        // The text is set on the JavaFX thread.
        RunningPos.fx(() -> {
            name.setText("Bar");
            return null;
        });
        Ui.press("OK");
        Ui.await(() -> "Bar".equals(dataService.getTableName(21)));
        Ui.await(() -> tile(21).contains("Bar"));

        Ui.press(Ui.find("#btn_move"));
        TableView<?> items = Ui.find("#tableItemsFrom");
        RunningPos.fx(() -> {
            items.getSelectionModel().select(0);
            return null;
        });
        Ui.press("→");
        Ui.press("Move to table");
        Ui.press(Ui.table(22));
        Ui.key("7373");

        // Table 22 is awaited first; once it holds the bread the move is done, so table 21 is
        // checked once.
        Ui.await(() -> products(dataService.getOrderByTable(22)).equals(List.of("Bread")));
        assertTrue(products(dataService.getOrderByTable(21)).isEmpty());
    }

    /**
     * A table with no order gives null, read as an empty list, so the emptied table 21 passes the
     * last check.
     */
    private static List<String> products(Order order) {
        return order == null ? List.of() : order.getTickets().stream().flatMap(t -> t.getItems().stream())
                .map(Item::getItem).map(p -> p.getName()).collect(Collectors.toList());
    }

    /** The texts a tile of the floor map shows. */
    private static String tile(int table) throws Exception {
        Node tile = Ui.table(table);
        // lookupAll("*") takes the tile and every node in it; the texts of all labels are joined
        // with spaces so contains() can match any one of them.
        return RunningPos.fx(() -> tile.lookupAll("*").stream().filter(n -> n instanceof Labeled)
                .map(n -> ((Labeled) n).getText()).collect(Collectors.joining(" ")));
    }
}
