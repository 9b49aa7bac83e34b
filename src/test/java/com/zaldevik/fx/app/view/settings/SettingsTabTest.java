/*
 * Drives a running terminal's Settings tab as a user would, then reads the results back from the
 * data service or the terminal's own SettingsStorage. Every step goes through the JavaFX thread by
 * way of fx or act; act adds a half-second pause so the terminal can take in the change events its
 * saves raise. The tests share one terminal and its data, so each one names what it makes with
 * System.nanoTime() and finds it again by name. Lookup helpers walk the scene by CSS id, by button
 * text (hidden subtrees are skipped) or by the most recently shown popup. tab opens a sub-tab and
 * types the first admin's PIN when one is needed, while keepTheSettingsTabOpen sets the Settings
 * idle delay to zero before any test runs and again after the security test has stored one.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.beans.MenuItem;
import com.zaldevik.bl.ColorManager;
import com.zaldevik.bl.LanguageInfo;
import com.zaldevik.bl.beans.BackupDescription;
import com.zaldevik.bl.beans.BackupSettings;
import com.zaldevik.bl.beans.CommonSettings;
import com.zaldevik.bl.beans.PaymentMethod;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.beans.PromotionItem;
import com.zaldevik.bl.beans.Question;
import com.zaldevik.bl.beans.Remark;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.courses.Course;
import com.zaldevik.bl.beans.progress.BackupProgress;
import com.zaldevik.bl.beans.printing.CashDrawer;
import com.zaldevik.bl.beans.printing.ImmutableCashDrawer;
import com.zaldevik.bl.beans.printing.PresetCashDrawers;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrintTarget;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.fx.app.MainController;
import com.zaldevik.fx.app.RunningPos;
import com.zaldevik.fx.app.TabSecurityHandler;
import com.zaldevik.fx.app.api.services.SecurityService;
import com.zaldevik.fx.app.initialization.service.http.ServiceHttpConfiguration;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.view.customviews.HomeMatrixView;

import com.zaldevik.versioning.ApplicationVersion;

import org.comtel.javafx.control.KeyBoardPopup;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;
import javafx.stage.Window;

import static com.zaldevik.fx.app.RunningPos.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the Settings tab, pressed through its sub-tabs and the popups they open in the main
 * window of a running terminal; results are read back from the data service.
 */
class SettingsTabTest {

    /**
     * Set once before any test and read by every test and helper; all of them work against the
     * same terminal and leave their data in it.
     */
    private static MainController main;
    private static DataService data;

    /**
     * Runs once for the class: it takes the controller and data service of the already running
     * terminal and switches off the Settings tab's idle timer before the first tap.
     */
    @BeforeAll
    static void startTerminal() throws Exception {
        main = RunningPos.mainController();
        data = RunningPos.dataService();
        keepTheSettingsTabOpen();
    }

    @Test
    void usersAreCreatedEditedAndDeletedWithAnAdminPin() throws Exception {
        // Sub-tab 3 holds the user editor.
        Parent users = tab(3);
        // an admin to authorise the deletion: the first user of an empty list is one, else made one
        fx(() -> press(byText(users, "New user")));
        // A new user in a list that already has users may get another role, so it is promoted and
        // saved; either way the PIN field then holds an admin's PIN.
        if (!"Admin".equals(fx(() -> role(users).getValue()))) {
            fx(() -> { role(users).setValue("Admin"); return press(byText(users, "Save")); });
        }
        String adminPin = fx(() -> text(users, "#txf_pin").getText());

        fx(() -> press(byText(users, "New user")));
        // The nano-time suffix keeps the name unique across runs that share the same stored users.
        String name = "Bruno" + System.nanoTime();
        fx(() -> {
            text(users, "#txf_ttl").setText(name);
            // The new PIN keeps the admin PIN's last digits behind a leading 7; for example, admin
            // 1234 gives 7234.
            text(users, "#txf_pin").setText("7" + adminPin.substring(1));
            text(users, "#txf_user_cost").setText("12.5");
            role(users).setValue("Manager");
            return press(byText(users, "Save"));
        });
        User bruno = user(name).orElseThrow();
        // The stored PIN is an int, so the same string is parsed for the comparison.
        assertEquals(Integer.parseInt("7" + adminPin.substring(1)), bruno.getPin());
        assertEquals("Manager", bruno.getRole());
        assertEquals(12.5, bruno.getUserCost());

        // Remove asks for a confirmation first, then for an admin PIN in a keypad popup.
        fx(() -> press(byText(users, "Remove")));
        fx(() -> press(popup().lookup("#btn_confirm")));
        fx(() -> {
            for (char digit : adminPin.toCharArray()) {   // the fourth digit submits the PIN
                press(byText(popup(), String.valueOf(digit)));
            }
            return null;
        });
        // Deletion is checked against the live users that the data service returns.
        assertFalse(user(name).isPresent());
    }

    @Test
    void productsAndCategoriesAreMadeAskedMovedRoutedExportedAndRemoved() throws Exception {
        // Sub-tab 0 is the menu editor; #menuButton opens its products pane, which holds the tree
        // and the item fields.
        Parent menu = tab(0);
        act(() -> press(menu.lookup("#menuButton")));
        @SuppressWarnings("unchecked")
        TreeView<MenuItem> tree = fx(() -> (TreeView<MenuItem>) menu.lookup("#treeView"));
        String soups = "Soups" + System.nanoTime();
        // Selecting the root first puts the new category at the top level.
        act(() -> select(tree, tree.getRoot()));
        make(menu, tree, "#btn_new_ctg");
        // Enter is sent on key release, which is where the name field commits.
        act(() -> { text(menu, "#txf_nme").setText(soups); return enter(text(menu, "#txf_nme")); });
        // A second category, this time with a product inside it; the soup is later moved out of it
        // into the first category.
        act(() -> select(tree, tree.getRoot()));
        make(menu, tree, "#btn_new_ctg");
        make(menu, tree, "#btn_new_prd");
        String soup = "Soup" + System.nanoTime();
        act(() -> {
            text(menu, "#txf_nme").setText(soup);
            text(menu, "#txf_prc").setText("4.50");
            // The price field takes a decimal amount: 4.50 is stored as 450.
            return enter(text(menu, "#txf_prc"));
        });
        assertEquals(450, item(soup).getPrice());

        // a question with its two answers, through the action and type popups
        act(() -> press(menu.lookup("#btn_new_qst")));
        // The question button opens an action popup, and New question then opens the type popup;
        // Single choice gives the question two answers.
        act(() -> press(byText(popup(), "New question")));
        act(() -> press(popup().lookup("#btnSingleChoice")));
        assertEquals(2, item(soup).getQuestions().get(0).getAnswers().size());

        // a rename of the question left with Escape shows the question again
        TreeCell<?> question = fx(() -> {
            // find expands the path to the soup, and layout makes the question's cell exist before
            // it is searched for among the .tree-cell nodes.
            find(tree.getRoot(), soup);
            tree.layout();
            TreeCell<?> cell = (TreeCell<?>) tree.lookupAll(".tree-cell").stream().filter(c -> ((TreeCell<?>) c).getItem() instanceof Question).findFirst().orElseThrow();
            // Editing the cell puts a text field in its graphic, which is where the Escape key is
            // sent.
            tree.edit((TreeItem<MenuItem>) cell.getTreeItem());
            return cell;
        });
        act(() -> { Event.fireEvent(question.getGraphic(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ESCAPE, false, false, false, false)); return null; });
        // A null graphic shows that the editor is gone; the cell's text then ends with the stored
        // question text.
        assertEquals(null, fx(() -> question.getGraphic()));
        assertTrue(fx(() -> question.getText()).endsWith(item(soup).getQuestions().get(0).getText()));

        // a tap on the category shows the category, not the item tapped before it
        act(() -> select(tree, find(tree.getRoot(), soups)));
        assertEquals(soups, fx(() -> text(menu, "#txf_nme").getText()));

        // into the other category through the parent popup
        act(() -> select(tree, find(tree.getRoot(), soup)));
        // The parent label opens a popup tree of categories; the cell whose item is the first
        // category is pressed to move the soup there.
        act(() -> press(menu.lookup("#lbl_prnt_val")));
        act(() -> press(popup().lookupAll(".tree-cell").stream()
                .filter(c -> ((TreeCell<?>) c).getItem() instanceof ProductMenuItem
                        && soups.equals(((ProductMenuItem) ((TreeCell<?>) c).getItem()).getName()))
                .findFirst().orElseThrow()));
        // The parent is read from the data service, so the move has been saved and not only drawn.
        assertEquals(soups, ((ProductMenuItem) item(soup).getParent()).getName());

        // its course, and a kitchen printer (made as the Printing tab makes one) for it
        act(() -> select(tree, find(tree.getRoot(), soup)));
        @SuppressWarnings("unchecked")
        ChoiceBox<Course> courses = fx(() -> (ChoiceBox<Course>) menu.lookup("#coursesCombo"));
        // The last course in the choice box is taken; the course mapping must then give that
        // course's id for the soup.
        act(() -> { courses.getSelectionModel().select(courses.getItems().size() - 1); return null; });
        assertEquals(courses.getValue().getId(), data.getMenuCourseMapping().getCourseId(item(soup)));
        String kitchen = "Kitchen" + System.nanoTime();
        // The printer is put straight into the data service, and the empty act that follows only
        // waits for the products pane to list it as a checkbox labelled with its name.
        data.putPrinterReference(printer(kitchen, null, PrintDocumentType.ORDER));
        act(() -> null);
        // byText finds the checkbox because CheckBox is a ButtonBase whose label is the printer
        // name.
        act(() -> { ((CheckBox) byText(menu, kitchen)).setSelected(true); return null; });
        assertEquals(kitchen, data.getMenuPrinterMapping().getPrinters(item(soup)).iterator().next().getName());

        // the export goes to Desktop/Reports in the user's home
        String home = System.getProperty("user.home");
        // The fresh temporary home contains only an empty Desktop, so the first entry found in
        // Reports is the exported file.
        File desktop = Files.createDirectories(Files.createTempDirectory("home").resolve("Desktop")).toFile();
        // user.home is changed for the whole JVM and is restored in the finally block, even when
        // the export fails.
        System.setProperty("user.home", desktop.getParent());
        try {
            act(() -> press(menu.lookup("#btn_menu_export")));
            File reports = new File(desktop, "Reports");
            // Polls for the Reports folder up to 50 times at 200 ms, about 10 seconds, because the
            // export is written after the press returns.
            for (int i = 0; i < 50 && !reports.isDirectory(); i++) {
                Thread.sleep(200);
            }
            act(() -> null);
            act(() -> press(popup().lookup("#btn_confirm")));   // the message naming the file
            assertTrue(reports.list()[0].endsWith(".xls"));
        } finally {
            System.setProperty("user.home", home);
        }

        // a name typed without Return is saved onto its own row when a tap on another row takes the
        // focus (JavaFX 21 selects the tapped row before the field loses the focus)
        String broth = "Broth" + System.nanoTime();
        // The new name is typed into the focused field without Return, while the soup's row is
        // still the one being edited.
        act(() -> { select(tree, find(tree.getRoot(), soup)); text(menu, "#txf_nme").requestFocus(); text(menu, "#txf_nme").setText(broth); return null; });
        act(() -> { select(tree, find(tree.getRoot(), soups)); tree.requestFocus(); return null; });
        // The first category then holds one product, now renamed, with its 450 price kept; the
        // field shows the newly tapped category, not the typed name.
        assertEquals(Collections.singletonList(broth), item(soups).getProducts().stream().map(ProductMenuItem::getName).collect(Collectors.toList()));
        assertEquals(450, item(broth).getPrice());
        assertEquals(soups, fx(() -> text(menu, "#txf_nme").getText()));

        // Remove asks for a confirmation before the product goes from the category.
        act(() -> { select(tree, find(tree.getRoot(), broth)); return press(menu.lookup("#btn_remove")); });
        act(() -> press(popup().lookup("#btn_confirm")));
        assertTrue(item(soups).getProducts().isEmpty());
    }

    @Test
    void theMenuLayoutTakesADroppedButtonSortsAToZAndColoursTheText() throws Exception {
        // Builds a fresh category holding the products Bb… and Aa…, made in that order, so that
        // the A-Z sort has something to reorder.
        Parent menu = tab(0);
        act(() -> press(menu.lookup("#menuButton")));
        // The products pane is found as the grandparent of the new-category button, so later
        // lookups stay inside it rather than in the layout pane.
        Parent products = fx(() -> (Parent) menu.lookup("#btn_new_ctg").getParent().getParent());
        @SuppressWarnings("unchecked")
        TreeView<MenuItem> tree = fx(() -> (TreeView<MenuItem>) products.lookup("#treeView"));
        String layout = "Layout" + System.nanoTime();
        act(() -> select(tree, tree.getRoot()));
        make(products, tree, "#btn_new_ctg");
        act(() -> { text(products, "#txf_nme").setText(layout); return enter(text(products, "#txf_nme")); });
        for (String name : new String[]{"Bb" + layout, "Aa" + layout}) {
            act(() -> select(tree, find(tree.getRoot(), layout)));
            make(products, tree, "#btn_new_prd");
            act(() -> { text(products, "#txf_nme").setText(name); return enter(text(products, "#txf_nme")); });
        }

        // The layout pane has its own tree, under #rootGp.
        act(() -> press(menu.lookup("#menuDisplayButton")));
        Parent display = fx(() -> (Parent) menu.lookup("#rootGp"));
        @SuppressWarnings("unchecked")
        TreeView<MenuItem> layoutTree = fx(() -> (TreeView<MenuItem>) display.lookup("#treeView"));
        // Selecting the category and then pressing its cell, matched by identity with the selected
        // value, loads the category into the button matrix.
        act(() -> {
            select(layoutTree, find(layoutTree.getRoot(), layout));
            return press(layoutTree.lookupAll(".tree-cell").stream()
                    .filter(c -> ((TreeCell<?>) c).getItem() == layoutTree.getSelectionModel().getSelectedItem().getValue())
                    .findFirst().orElseThrow());
        });
        GridPane matrix = fx(() -> (GridPane) display.getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof HomeMatrixView).findFirst().orElseThrow());
        act(() -> {
            // The drop target is the grid child at column 5, row 3; the Bb button is given as the
            // gesture source and the drop uses the MOVE transfer mode.
            Node empty = matrix.getChildren().stream()
                    .filter(n -> GridPane.getColumnIndex(n) == 5 && GridPane.getRowIndex(n) == 3).findFirst().orElseThrow();
            Event.fireEvent(empty, new DragEvent(DragEvent.DRAG_DROPPED, null, 0, 0, 0, 0, TransferMode.MOVE,
                    byText(matrix, "Bb" + layout), empty, null));
            return null;
        });
        // position packs x and y into one list, so a single assertion checks both.
        assertEquals(Arrays.asList(5, 3), position(item("Bb" + layout)));

        // After Sort A-Z the buttons are expected in name order along row 0 from column 2: Aa at
        // (2, 0), then Bb at (3, 0).
        act(() -> press(byText(display, "Sort A-Z")));
        assertEquals(Arrays.asList(2, 0), position(item("Aa" + layout)));
        assertEquals(Arrays.asList(3, 0), position(item("Bb" + layout)));

        // The tax entry is the last item of the button's context menu; it opens a keypad popup on
        // which 7 and OK are pressed, followed by a confirmation.
        act(() -> {   // the tax of a product, set from its button's menu
            List<javafx.scene.control.MenuItem> entries = ((ButtonBase) byText(matrix, "Aa" + layout)).getContextMenu().getItems();
            entries.get(entries.size() - 1).fire();
            return null;
        });
        act(() -> { press(popup().lookup("#btn_seven")); return press(popup().lookup("#btn_ok")); });
        act(() -> press(popup().lookup("#btn_confirm")));
        assertEquals(7.0, item("Aa" + layout).getVat());

        // The colour boxes store a name in the shared settings; white_box is pressed afterwards,
        // and its value is not checked.
        act(() -> press(display.lookup("#black_box")));
        assertEquals("black", data.getCommonSettings().getProductFontColor());
        act(() -> press(display.lookup("#white_box")));
    }

    /**
     * Returns the category grid position as [x, y].
     */
    private static List<Integer> position(ProductMenuItem item) {
        return Arrays.asList(item.getCategoryPositionX(), item.getCategoryPositionY());
    }

    @Test
    void defaultRemarksAreMadeColouredMovedAndRemoved() throws Exception {
        Parent menu = tab(0);
        // #remarksButton opens the default remarks editor; the remarks fields and the pane that
        // holds the list buttons are found from the title field.
        act(() -> press(menu.lookup("#remarksButton")));
        Parent remarks = fx(() -> (Parent) menu.lookup("#txf_ttl").getParent());
        Parent pane = fx(() -> remarks.getParent());
        String title = "No onions " + System.nanoTime();
        act(() -> press(byText(pane, "New remark")));
        act(() -> press(byText(pane, "New remark")));   // the last made is the one edited
        act(() -> {
            text(remarks, "#txf_ttl").setText(title);
            text(remarks, "#tags").setText("kitchen");
            return enter(text(remarks, "#txf_ttl"));
        });
        // The first child of #vb_crutch opens the colour popup, where the second swatch is chosen;
        // that swatch is expected to match ColorManager's colour at index 1.
        act(() -> press(((Parent) remarks.lookup("#vb_crutch")).getChildrenUnmodifiable().get(0)));
        act(() -> press(((Parent) popup().lookup("#hld_colors_gp")).getChildrenUnmodifiable().get(1)));
        act(() -> press(byText(popup(), "OK")));
        Remark made = remark(title).orElseThrow();
        assertEquals("kitchen", made.getTags());
        assertEquals(ColorManager.getColors().get(1), made.getColor());

        // The remark's index in the stored order before Up is pressed; afterwards it must be
        // exactly one less.
        int at = titles().indexOf(title);
        act(() -> press(pane.lookup("#btn_up")));
        assertEquals(at - 1, titles().indexOf(title));

        // Remove acts on the remark still being edited, after a confirmation.
        act(() -> press(byText(pane, "Remove")));
        act(() -> press(popup().lookup("#btn_confirm")));
        assertFalse(remark(title).isPresent());
    }

    /**
     * Stored default remark titles in their stored order, which the Up button changes.
     */
    private static List<String> titles() throws Exception {
        return data.getDefaultRemarks().stream().map(Remark::getTitle).collect(Collectors.toList());
    }

    /**
     * Empty when no stored remark has this title; that is how the deletion is checked.
     */
    private static Optional<Remark> remark(String title) throws Exception {
        return data.getDefaultRemarks().stream().filter(r -> title.equals(r.getTitle())).findFirst();
    }

    @Test
    void coursesAreMadeRenamedMovedAndRemoved() throws Exception {
        Parent menu = tab(0);
        act(() -> press(menu.lookup("#coursesButton")));
        // The course editor is the grandparent of #courseList, and its buttons act on the course
        // being edited.
        Parent editor = fx(() -> (Parent) menu.lookup("#courseList").getParent().getParent());
        act(() -> press(editor.lookup("#addCourseButton")));
        String name = "Soups " + System.nanoTime();
        act(() -> { text(editor, "#courseName").setText(name); return press(editor.lookup("#saveCourseButton")); });
        List<Course> courses = data.getCourses().getCourses();
        // A new course goes to the end of the stored list, and one press of Up moves it to the
        // second-to-last place.
        assertEquals(name, courses.get(courses.size() - 1).getName());

        act(() -> press(editor.lookup("#moveUpButton")));
        courses = data.getCourses().getCourses();
        assertEquals(name, courses.get(courses.size() - 2).getName());

        act(() -> press(editor.lookup("#removeCourseButton")));
        assertTrue(data.getCourses().getCourses().stream().noneMatch(c -> name.equals(c.getName())));
    }

    @Test
    void marketingKeepsTheSloganReceiptTextAndAPromotion() throws Exception {
        Parent menu = tab(0);
        act(() -> press(menu.lookup("#menuButton")));
        @SuppressWarnings("unchecked")
        TreeView<MenuItem> tree = fx(() -> (TreeView<MenuItem>) menu.lookup("#treeView"));
        String promoted = "Promoted" + System.nanoTime();
        act(() -> select(tree, tree.getRoot()));
        // The new category stays selected, so the product made next goes inside it.
        make(menu, tree, "#btn_new_ctg");
        make(menu, tree, "#btn_new_prd");
        act(() -> { text(menu, "#txf_nme").setText(promoted); return enter(text(menu, "#txf_nme")); });

        // Sub-tab 7 is marketing; its save button stores the slogan in the restaurant details.
        Parent marketing = tab(7);
        String slogan = "Best soup " + System.nanoTime();
        act(() -> { text(marketing, "#restaurantSlogan").setText(slogan); return press(marketing.lookup("#btn_save")); });
        assertEquals(slogan, data.getRestaurantDetails().getSlogan());

        act(() -> press(marketing.lookup("#btn_printout")));
        act(() -> {
            text(marketing, "#headerFirstLine").setText("Soup Palace");
            text(marketing, "#footerFirstLine").setText(slogan);
            return press(byText(marketing, "Save"));   // the receipt page's: the general page is hidden
        });
        // A fixed one-second wait before the restaurant details are read, instead of the half
        // second that act gives.
        Thread.sleep(1000);
        assertEquals("Soup Palace", data.getRestaurantDetails().getName());
        assertEquals(slogan, data.getRestaurantDetails().getFooterPrintInfo().get(0));

        // promotions, through their page (the controller hides its button): a free product today
        act(() -> press(marketing.lookup("#btn_promo")));
        @SuppressWarnings("unchecked")
        TreeView<MenuItem> products = fx(() -> (TreeView<MenuItem>) marketing.lookup("#treeView"));
        // The promoted product is picked in the promotions page's own tree, and Add opens the
        // promotion popup.
        act(() -> { select(products, find(products.getRoot(), promoted)); return press(marketing.lookup("#btn_add")); });
        act(() -> { ((CheckBox) popup().lookup("#chk_free_product")).setSelected(true); return press(popup().lookup("#btn_ok")); });
        PromotionItem promotion = data.getPromotedItems().stream()
                .filter(p -> promoted.equals(p.getProductMenuItem().getName())).findFirst().orElseThrow();
        // A free product is stored as a 100 percent discount, running from no later than now until
        // some time after now.
        assertEquals(100.0, promotion.getDiscount());
        assertTrue(promotion.getDateStart() <= System.currentTimeMillis() && System.currentTimeMillis() < promotion.getDateEnd());

        // removed, and gone from the list once the terminal has the change (opening the Menu tab
        // reloads every tab): a tap on the row that held it then picks nothing to edit
        TableView<?> promotions = fx(() -> (TableView<?>) marketing.lookup("#table_promoted_info"));
        // The first row is tapped to select the promotion before Remove; the data service is empty
        // right after.
        act(() -> { press(firstRow(promotions)); return press(marketing.lookup("#btn_remove")); });
        assertTrue(data.getPromotedItems().isEmpty());
        // Each poll opens the Menu tab and then marketing again so the list reloads, returning
        // true once it is empty and null to keep polling.
        until(() -> { tab(0); tab(7); return fx(() -> promotions.getItems().isEmpty()) ? true : null; });
        act(() -> { press(firstRow(promotions)); return press(marketing.lookup("#btn_edit")); });
        // No showing window holds the promotion popup's free-product box, so the edit opened
        // nothing.
        assertFalse(fx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().lookup("#chk_free_product") != null)));

        // a discount under 100 picked while the free-product box is ticked is the one kept
        act(() -> { select(products, find(products.getRoot(), promoted)); return press(marketing.lookup("#btn_add")); });
        // The promotion popup is kept here because popup() will next return the discount keypad
        // that opens on top of it.
        Parent promote = popup();
        act(() -> { ((CheckBox) promote.lookup("#chk_free_product")).setSelected(true); return press(byText(promote, "Discount")); });
        act(() -> {
            // Three backspaces clear a value of up to three digits, such as 100 from the
            // free-product box, before 2 and 0 make 20.
            for (String key : new String[] {"←", "←", "←", "2", "0"}) {
                press(byText(popup(), key));
            }
            return press(popup().lookup("#btn_ok"));
        });
        // OK on the promotion popup saves; the only stored promotion then has a discount of 20,
        // though the free-product box is still ticked.
        act(() -> press(promote.lookup("#btn_ok")));
        assertEquals(20.0, data.getPromotedItems().get(0).getDiscount());
    }

    /**
     * TableView keeps spare row cells, so only a visible row with index 0 counts; it throws when
     * no such row is laid out.
     */
    private static Node firstRow(TableView<?> table) {
        return table.lookupAll(".table-row-cell").stream().filter(row -> row.isVisible() && ((TableRow<?>) row).getIndex() == 0).findFirst().orElseThrow();
    }

    @Test
    void paymentMethodsAreMadeEditedMadeDefaultAndRemoved() throws Exception {
        // Sub-tab 1 holds the terminal options, the payment methods and the shared settings.
        Parent options = tab(1);
        String card = "Card" + System.nanoTime();
        act(() -> press(byText(options, "New")));
        act(() -> {
            text(popup(), "#txf_txt").setText(card);
            ((CheckBox) popup().lookup("#openCashDrawer")).setSelected(true);
            return press(popup().lookup("#btn_ok"));
        });
        assertTrue(method(card).isOpenCashDrawer());

        @SuppressWarnings("unchecked")
        ListView<PaymentMethod> list = fx(() -> (ListView<PaymentMethod>) options.lookup("#listView"));
        // The list's own object is selected: the selection model and the cell search below match
        // by identity, not by name.
        act(() -> { list.getSelectionModel().select(method(list, card)); return press(byText(options, "Edit")); });
        act(() -> {
            text(popup(), "#txf_txt").setText(card + "!");
            ((CheckBox) popup().lookup("#reqChanges")).setSelected(true);
            return press(popup().lookup("#btn_ok"));
        });
        assertTrue(method(card + "!").isRequiresChange());

        act(() -> {
            // Laying out the list makes sure the cells exist before the one holding the renamed
            // method is looked for.
            list.layout();
            CheckBox standard = (CheckBox) list.lookupAll(".list-cell").stream()
                    .filter(c -> ((ListCell<?>) c).getItem() == method(list, card + "!"))
                    .findFirst().orElseThrow().lookup("#defaultCheckBox");
            standard.setSelected(true);
            return press(standard);
        });
        assertEquals(card + "!", data.getDefaultPaymentMethod().getName());

        act(() -> { list.getSelectionModel().select(method(list, card + "!")); return press(byText(options, "Remove")); });
        // The confirmation names the method, ending in a question mark.
        assertEquals("Remove payment method " + card + "!?", fx(() -> ((Labeled) popup().lookup("#lbl_message")).getText()));
        act(() -> press(popup().lookup("#btn_confirm")));
        assertTrue(data.getPaymentMethods().stream().noneMatch(m -> (card + "!").equals(m.getName())));
    }

    /**
     * From the data service; throws when no stored method has the name.
     */
    private static PaymentMethod method(String name) throws Exception {
        return data.getPaymentMethods().stream().filter(m -> name.equals(m.getName())).findFirst().orElseThrow();
    }

    /**
     * The list's instance of the method, which is what selection and cell identity need.
     */
    private static PaymentMethod method(ListView<PaymentMethod> list, String name) {
        return list.getItems().stream().filter(m -> name.equals(m.getName())).findFirst().orElseThrow();
    }

    @Test
    @SuppressWarnings("unchecked")
    void terminalPreferencesAreKeptOnThisTerminal() throws Exception {
        Parent options = tab(1);
        // These preferences are read from the terminal's own SettingsStorage, not from the data
        // service.
        SettingsStorage settings = SettingsStorage.getInstance();
        // Each box is flipped from its current state, so the test works whatever values earlier
        // runs left.
        for (String box : new String[]{"#chk_forcepay", "#chk_askprintbill", "#chk_extra_info_labels"}) {
            act(() -> { CheckBox check = (CheckBox) options.lookup(box); check.setSelected(!check.isSelected()); return press(check); });
        }
        assertEquals(fx(() -> ((CheckBox) options.lookup("#chk_forcepay")).isSelected()), settings.isForcePay());
        assertEquals(fx(() -> ((CheckBox) options.lookup("#chk_askprintbill")).isSelected()), settings.isAskPrintBill());
        assertEquals(fx(() -> ((CheckBox) options.lookup("#chk_extra_info_labels")).isSelected()), settings.isShowExtraInfoLabels());

        act(() -> { ((Slider) options.lookup("#virtualKeyboardScaleSlider")).setValue(1.5); return null; });
        assertEquals(1.5, settings.getVirtualKeyboardScale());

        // the theme box shows its choice, and a change asks for a restart
        @SuppressWarnings("unchecked")
        ComboBox<String> theme = fx(() -> (ComboBox<String>) options.lookup("#cmb_theme"));
        // A width over 100 is taken as the box showing its chosen text.
        assertTrue(fx(() -> theme.getWidth()) > 100);
        int before = settings.getTheme();
        // 1 - before swaps theme 0 and theme 1; the setting changes at once, and the restart
        // question is then confirmed.
        act(() -> { theme.getSelectionModel().select(1 - before); return null; });
        assertEquals(1 - before, settings.getTheme());
        act(() -> press(popup().lookup("#btn_confirm")));
        // The old theme is put back, and its restart question is confirmed too.
        act(() -> { theme.getSelectionModel().select(before); return press(popup().lookup("#btn_confirm")); });

        act(() -> press(byText(options, "Table buttons")));
        // The Table buttons popup stores a font size of 24 and, for the black box, a table font
        // colour of 1.
        act(() -> {
            ((ChoiceBox<Integer>) popup().lookup("#fontSize")).getSelectionModel().select(Integer.valueOf(24));
            press(popup().lookup("#black_box"));
            return press(byText(popup(), "OK"));
        });
        assertEquals(24, settings.getTableFontSize());
        assertEquals(1, settings.getTableFontColor());

        // printers with a cash drawer are offered for cash bills
        String drawer = "Drawer" + System.nanoTime();
        // A bill printer with the preset default cash drawer is put into the data service; the
        // empty act only waits for the drawer box to offer it.
        data.putPrinterReference(printer(drawer, new ImmutableCashDrawer(PresetCashDrawers.DEFAULT.makeAndModel(),
                PresetCashDrawers.DEFAULT.openCode(), false), PrintDocumentType.BILL));
        act(() -> null);
        @SuppressWarnings("unchecked")
        ComboBox<PrinterReference> drawers = fx(() -> (ComboBox<PrinterReference>) options.lookup("#cmb_open_cash_drawer_on_cash_bill"));
        act(() -> {
            drawers.getSelectionModel().select(drawers.getItems().stream().filter(r -> drawer.equals(r.getName())).findFirst().orElseThrow());
            return null;
        });
        assertEquals(drawer, settings.getCashDrawerName());
        // Once a drawer is chosen, the open-drawer button is enabled.
        assertFalse(fx(() -> options.lookup("#btn_open_cash_drawer").isDisabled()));
    }

    @Test
    void theOnScreenKeyboardOpensOnATextFieldWhileItIsOn() throws Exception {
        Parent options = tab(1);
        for (boolean on : new boolean[]{true, false}) {
            act(() -> {
                // Keyboard popups still open from an earlier pass or test are hidden first, so the
                // check below sees only one opened now.
                Window.getWindows().filtered(w -> w instanceof KeyBoardPopup).forEach(Window::hide);
                CheckBox keys = (CheckBox) options.lookup("#chk_show_keyboard");
                keys.setSelected(on);
                return press(keys);
            });
            act(() -> press(byText(options, "New")));   // the payment method popup and its name field
            assertEquals(on, fx(() -> {
                // Focusing the cancel button first makes the name field gain focus anew, which is
                // what opens the keyboard when it is on.
                popup().lookup("#btn_cancel").requestFocus();
                popup().lookup("#txf_txt").requestFocus();
                return Window.getWindows().stream().anyMatch(w -> w instanceof KeyBoardPopup && w.isShowing());
            }));
            // The popup holding the name field is searched for and cancelled by name, because the
            // keyboard popup may be the one shown last.
            act(() -> press(Window.getWindows().stream().filter(w -> w instanceof Popup && w.isShowing()
                    && ((Popup) w).getContent().get(0).lookup("#txf_txt") != null)
                    .map(w -> ((Popup) w).getContent().get(0).lookup("#btn_cancel")).findFirst().orElseThrow()));
        }
    }

    @Test
    void sharedSettingsAreSavedForEveryTerminalAndReachTheOtherTabs() throws Exception {
        Parent options = tab(1);
        // Taking the nano time modulo 1000 keeps the custom tax name short: BTW followed by at
        // most three digits.
        String tax = "BTW" + System.nanoTime() % 1000;
        act(() -> press(options.lookup("#tax_name_custom")));
        act(() -> typeAndLeave(options, "#txt_tax_name_custom", tax));
        act(() -> typeAndLeave(options, "#txt_default_tax_perc", "21.0"));
        act(() -> press(options.lookup("#exclude_tax")));
        act(() -> press(options.lookup("#us_date")));
        // The currency list is expected to start with USD.
        act(() -> { ((ComboBox<?>) options.lookup("#cmb_currency")).getSelectionModel().select(0); return null; });   // USD
        act(() -> { ((CheckBox) options.lookup("#chk_tip")).setSelected(true); return null; });
        // The box is cleared and then pressed; the expected value for seating below is true.
        act(() -> { ((CheckBox) options.lookup("#chk_seats_enabled")).setSelected(false); return press(options.lookup("#chk_seats_enabled")); });
        CommonSettings shared = data.getCommonSettings();
        // The expected list, in order: tax name choice 1 after the custom option is pressed, the
        // custom string, 21.0, tax excluded from menu prices, date region 0 after the US date
        // option, USD, tip on the bill, and table seating on.
        assertEquals(Arrays.asList(1, tax, 21.0, false, 0, "USD", true, true),
                Arrays.asList(shared.getTaxName(), shared.getCustomTaxString(), shared.getDefaultTaxPercentage(), shared.isTaxIncludedInMenu(),
                        shared.getDateRegion(), shared.getCurrencyCode(), shared.isTipInBill(), shared.isTableSeatingEnable()));

        // the language is this terminal's, and asks for a restart
        @SuppressWarnings("unchecked")
        ComboBox<LanguageInfo> languages = fx(() -> (ComboBox<LanguageInfo>) options.lookup("#cmb_language"));
        LanguageInfo language = fx(() -> languages.getValue());
        // Any language other than the current one; this throws when only one is listed.
        LanguageInfo other = fx(() -> languages.getItems().stream().filter(l -> !l.equals(language)).findFirst().orElseThrow());
        act(() -> { languages.getSelectionModel().select(other); return null; });
        assertEquals(other.getShortCode(), SettingsStorage.getInstance().getLanguageInfo().getShortCode());
        act(() -> press(popup().lookup("#btn_confirm")));
        // The original language is selected again after the restart question is confirmed.
        act(() -> { languages.getSelectionModel().select(language); return null; });

        // the products pane names the tax and currency as set
        Parent menu = tab(0);
        act(() -> press(menu.lookup("#menuButton")));
        // The products pane labels the VAT field with the custom tax name followed by " %" and
        // shows $ for USD.
        assertEquals(Arrays.asList(tax + " %", "$"),
                fx(() -> Arrays.asList(((Labeled) menu.lookup("#lbl_vat")).getText(), ((Labeled) menu.lookup("#lbl_curr")).getText())));
    }

    /** Types into a field and moves the focus on, as a tap on another control does. */
    private static Void typeAndLeave(Parent root, String field, String text) {
        // Focus is given first so that the field later loses it; the currency box on the same
        // options page takes the focus afterwards.
        root.lookup(field).requestFocus();
        text(root, field).setText(text);
        root.lookup("#cmb_currency").requestFocus();
        return null;
    }

    @Test
    void securityKeepsTheIdleDelaysAndThePinPerAction() throws Exception {
        // Sub-tab 5 holds the security settings; the delay fields are in seconds as stored.
        Parent security = tab(5);
        act(() -> {
            text(security, "#reports_time_delay").setText("45");
            text(security, "#tickets_time_delay").setText("60");
            text(security, "#settings_time_delay").setText("90");
            // Each list cell is labelled with an action name, and the products-send cell's
            // checkbox marks whether that action needs a PIN; it throws when no cell has that
            // name.
            CheckBox send = (CheckBox) security.lookupAll(".list-cell").stream()
                    .filter(c -> SecurityService.ACTION_PRODUCTS_SEND.equals(((Labeled) c).getText()))
                    .findFirst().orElseThrow(() -> new AssertionError("no actions listed")).lookup(".check-box");
            send.setSelected(!send.isSelected());
            return press(byText(security, "Save"));
        });
        SecuritySettingsStorage stored = data.getSecuritySettingsStorage();
        try {
            // The stored map keys are used exactly as they stand, including RepotsTab.
            assertEquals(Arrays.asList(45, 60, 90), Arrays.asList(stored.getTabDelays().get("RepotsTab"),
                    stored.getTabDelays().get("TicketsTab"), stored.getTabDelays().get("SettingsTab")));
            assertTrue(stored.getPinProtectedTabs().get(SecurityService.ACTION_PRODUCTS_SEND));
        } finally {
            // Turns the PIN requirement back off, and keepTheSettingsTabOpen then replaces the
            // 90-second Settings delay saved above with 0.
            stored.getPinProtectedTabs().put(SecurityService.ACTION_PRODUCTS_SEND, false);
            data.saveSecuritySettingsStorage(stored);
            keepTheSettingsTabOpen();
        }
    }

    /** No mouse presses keep the Settings tab's idle timer going here, so it runs without one. */
    private static void keepTheSettingsTabOpen() throws Exception {
        // A delay of 0 under SettingsTab in the shared security storage is taken as no idle timer
        // for the Settings tab.
        SecuritySettingsStorage stored = data.getSecuritySettingsStorage();
        stored.getTabDelays().put("SettingsTab", 0);
        data.saveSecuritySettingsStorage(stored);
        Thread.sleep(500);
        // The timer is refreshed on the JavaFX thread only after the zero delay has been saved and
        // the pause has passed.
        fx(() -> { TabSecurityHandler.getInstance().refreshTimer(); return null; });
    }

    @Test
    void backupsAreMadeListedRestoredAndDeletedAndTheScheduleIsSaved() throws Exception {
        // The terminal asks the server for progress events when the backup starts, and events
        // sent before the server takes that request are lost; here the request is made first.
        RunningPos.module().getServiceBundle().getEventStream().addListener(BackupProgress.class, event -> { }, Runnable::run);
        // Sub-tab 6 holds the backups and their schedule.
        Parent backup = tab(6);
        act(() -> {
            ((CheckBox) backup.lookup("#chkEnableAutoBackup")).setSelected(true);
            text(backup, "#txtBackupEveryHours").setText("12");
            text(backup, "#txtSaveLastBackups").setText("5");
            return press(byText(backup, "Save"));
        });
        BackupSettings schedule = data.getBackupSettings();
        assertEquals(Arrays.asList(true, 12, 5), Arrays.asList(schedule.isAutoBackupEnabled(), schedule.getBackupEveryHours(), schedule.getSaveLastBackups()));

        // A slogan saved just before the backup; the restore below must bring it back after it is
        // changed.
        String slogan = "Kept " + System.nanoTime();
        RestaurantDetails details = data.getRestaurantDetails();
        details.setSlogan(slogan);
        data.saveRestaurantDetails(details);
        Set<String> before = backups();
        act(() -> press(backup.lookup("#btnMakeBackup")));
        act(() -> press(popup().lookup("#btn_confirm")));
        @SuppressWarnings("unchecked")
        TableView<Object> table = fx(() -> (TableView<Object>) backup.lookup("#tblBackups"));
        // Waits until the data service lists a backup name not seen before the press.
        String made = until(() -> backups().stream().filter(name -> !before.contains(name)).findFirst().orElse(null));
        // The table lists names in its first column; the assertion compares the name once it shows
        // there, or null if a minute passes.
        assertEquals(made, until(() -> fx(() -> table.getItems().stream().map(row -> ((TableColumn<Object, ?>) table.getColumns().get(0)).getCellData(row))
                .filter(made::equals).findFirst().orElse(null))));   // listed once the backup is done
        // The backups directory holds subdirectories; the one that contains the new backup file is
        // later blocked in order to make a backup fail.
        File directory = Arrays.stream(SettingsStorage.getInstance().getBackupsPath().listFiles()).filter(d -> new File(d, made).isFile()).findFirst().orElseThrow();

        details = data.getRestaurantDetails();
        details.setSlogan("Changed since");
        data.saveRestaurantDetails(details);
        act(() -> { table.getSelectionModel().select(row(table, made)); return press(backup.lookup("#btnRestore")); });
        act(() -> press(popup().lookup("#btn_confirm")));
        assertEquals(slogan, until(() -> slogan.equals(data.getRestaurantDetails().getSlogan()) ? slogan : null));

        // Waits until the table lists the backup again after the restore, before selecting it for
        // deletion.
        until(() -> fx(() -> row(table, made)));
        act(() -> { table.getSelectionModel().select(row(table, made)); return press(backup.lookup("#btnDelete")); });
        act(() -> press(popup().lookup("#btn_confirm")));
        assertFalse(backups().contains(made));

        // after a backup that can't be stored, the list and its buttons come back
        File moved = new File(directory.getPath() + ".moved");
        // The directory is moved aside and a plain file takes its path, so a new backup there
        // cannot be stored.
        assertTrue(directory.renameTo(moved) && directory.createNewFile());
        try {
            act(() -> press(backup.lookup("#btnMakeBackup")));
            act(() -> press(popup().lookup("#btn_confirm")));
            assertEquals(true, until(() -> fx(() -> table.getItems().isEmpty() && !table.isDisabled() && !backup.lookup("#btnMakeBackup").isDisabled() ? true : null)));
        } finally {
            // Deletes the blocking file and moves the directory back, even when the check above
            // fails.
            assertTrue(directory.delete() && moved.renameTo(directory));
        }
    }

    /**
     * Names of the backups the data service lists now.
     */
    private static Set<String> backups() throws Exception {
        return data.getBackups().stream().map(BackupDescription::getName).collect(Collectors.toSet());
    }

    /**
     * The table row whose first-column cell equals the name, or null, which lets until keep
     * polling.
     */
    private static Object row(TableView<Object> table, String name) {
        return table.getItems().stream().filter(row -> name.equals(((TableColumn<Object, ?>) table.getColumns().get(0)).getCellData(row)))
                .findFirst().orElse(null);
    }

    /** The value once it is there, within a minute. */
    private static <T> T until(Callable<T> value) throws Exception {
        // 300 tries at 200 ms each give about 60 seconds; after that null is returned, so the
        // caller's assertion fails.
        for (int i = 0; i < 300; i++) {
            T found = value.call();
            if (found != null) {
                return found;
            }
            Thread.sleep(200);
        }
        return null;
    }

    @Test
    void technicalShowsTheServerModeAddressVersionAndAccount() throws Exception {
        // Sub-tab 4 is technical; the four labels are compared as one list against the mode, the
        // configured host and port, the application version and the web login.
        Parent technical = tab(4);
        ServiceHttpConfiguration service = RunningPos.module().getServiceHttpConfiguration();
        assertEquals(Arrays.asList("Server", service.getHost() + ":" + service.getPort(), ApplicationVersion.VERSION.getFullVersionString(),
                        SettingsStorage.getInstance().getWebUserLogin()),
                fx(() -> Arrays.asList(label(technical, "#modeLabel"), label(technical, "#connectedToLabel"),
                        label(technical, "#versionLabel"), label(technical, "#accountLabel"))));
        // signing out asks first (the answer yes ends the program)
        act(() -> press(byText(technical, "Sign out")));
        assertEquals("Sign out and exit the program?", fx(() -> label(popup(), "#lbl_message")));
        // Declining keeps the terminal running for the other tests.
        act(() -> press(popup().lookup("#btn_decline")));
    }

    /**
     * The text of the labelled control with this id under the root.
     */
    private static String label(Parent root, String id) {
        return ((Labeled) root.lookup(id)).getText();
    }

    /**
     * Presses a "new" button, then taps the item it added: the terminal reads the menu back from
     * the change stream, so the tree does not always hold the new item when it selects it.
     */
    private static void make(Parent menu, TreeView<MenuItem> tree, String button) throws Exception {
        // Records the root's UUID and every stored item's UUID before the press; the first tree
        // item with an unknown UUID is then the new one.
        Set<UUID> known = new HashSet<>(Collections.singleton(fx(() -> tree.getRoot().getValue().getUuid())));
        uuids(data.getMenuItems(), known);
        act(() -> press(menu.lookup(button)));
        TreeItem<MenuItem> made = fx(() -> find(tree.getRoot(), v -> !known.contains(v.getUuid())));
        act(() -> select(tree, made));
    }

    /**
     * Adds each item's UUID, then descends into its products; leaves may have null products.
     */
    private static void uuids(List<ProductMenuItem> items, Set<UUID> uuids) {
        for (ProductMenuItem item : items) {
            uuids.add(item.getUuid());
            if (item.getProducts() != null) {
                uuids(item.getProducts(), uuids);
            }
        }
    }

    /**
     * Searches the stored menu, not the tree, so the values come from the data service; null when
     * no item has the name.
     */
    private static ProductMenuItem item(String name) throws Exception {
        return find(data.getMenuItems(), name);
    }

    /**
     * Depth-first over the items and their nested products, returning the first with the name, or
     * null.
     */
    private static ProductMenuItem find(List<ProductMenuItem> items, String name) {
        for (ProductMenuItem item : items) {
            ProductMenuItem found = name.equals(item.getName()) ? item
                    : item.getProducts() == null ? null : find(item.getProducts(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TreeItem<MenuItem> find(TreeItem<MenuItem> item, String name) {
        // The cast is reached only for values the predicate overload has already found to be
        // ProductMenuItem.
        return find(item, v -> name.equals(((ProductMenuItem) v).getName()));
    }

    private static TreeItem<MenuItem> find(TreeItem<MenuItem> item, Predicate<MenuItem> which) {
        // Each visited item is expanded, so the path to the match is open and its cell can be laid
        // out.
        item.setExpanded(true);
        // Only ProductMenuItem values are tested; the root and other kinds are passed through to
        // their children.
        if (item.getValue() instanceof ProductMenuItem && which.test(item.getValue())) {
            return item;
        }
        for (TreeItem<MenuItem> child : item.getChildren()) {
            TreeItem<MenuItem> found = find(child, which);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap on a row: its cell takes the focus, then the row is selected. */
    private static Void select(TreeView<MenuItem> tree, TreeItem<MenuItem> item) {
        // Expands the root and lays out the tree so the row cells exist before the selection.
        tree.getRoot().setExpanded(true);
        tree.applyCss();
        tree.layout();
        tree.getFocusModel().focus(-1);   // the tapped row's cell gains the focus anew
        tree.getSelectionModel().select(item);
        return null;
    }

    /**
     * Enter as a released key, which the editor fields react to.
     */
    private static Void enter(Node node) {
        Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
        return null;
    }

    /** A printer as the Printing tab makes one (that tab belongs to the printing work). */
    private static PrinterReference printer(String name, CashDrawer drawer, PrintDocumentType type) {
        // The printer is made for the given document type, with a print target named
        // this-terminal.
        return new PrinterReference(name, drawer, Collections.singleton(type), new PrintTarget("this-terminal", name), null);
    }

    /**
     * Only the live users that the data service returns are searched.
     */
    private static Optional<User> user(String name) throws Exception {
        return data.getLiveUsers().stream().filter(u -> name.equals(u.getName())).findFirst();
    }

    /**
     * The content of the settings sub-tab at this index, selected as taps on the headers do; the
     * Settings tab asks for an admin's PIN once there is an admin.
     */
    private static Parent tab(int index) throws Exception {
        // Main tab 5 is taken as the Settings tab; the PIN is typed only when that tab is newly
        // selected and an admin exists.
        TabPane mainTabs = fx(() -> (TabPane) main.getSettingsTabView().getScene().lookup("#mainTabPane"));
        if (fx(() -> mainTabs.getSelectionModel().getSelectedIndex()) != 5) {
            act(() -> { mainTabs.getSelectionModel().select(5); return null; });
            List<User> admins = data.getAdminUsers();
            if (!admins.isEmpty()) {
                act(() -> {
                    // The first admin's PIN is padded to four digits, for example 42 becomes 0042,
                    // and each digit is pressed on the keypad popup.
                    for (char digit : String.format("%04d", admins.get(0).getPin()).toCharArray()) {
                        press(byText(popup(), String.valueOf(digit)));
                    }
                    return null;
                });
            }
        }
        return fx(() -> {
            // After the sub-tab is selected, CSS and layout are applied to the scene root so
            // lookups can find the new content's nodes.
            TabPane tabs = (TabPane) main.getSettingsTabView().lookup(".tab-pane");
            tabs.getSelectionModel().select(index);
            tabs.getScene().getRoot().applyCss();
            tabs.getScene().getRoot().layout();
            return (Parent) tabs.getTabs().get(index).getContent();
        });
    }

    /**
     * Runs a tap on the JavaFX thread, then lets the terminal take in the change events its saves
     * raise (each one reloads the tab), as the pause before the next tap does.
     */
    private static void act(Callable<Void> tap) throws Exception {
        // fx returns once the tap has run; the empty fx after the pause is the same wait that
        // act(() -> null) gives when used alone.
        fx(tap);
        Thread.sleep(500);
        fx(() -> null);
    }

    /** The popup shown last. */
    private static Parent popup() {
        // The last showing Popup in the window list; the get throws when no popup is showing.
        List<Window> shown = Window.getWindows().filtered(w -> w instanceof Popup && w.isShowing());
        return (Parent) ((Popup) shown.get(shown.size() - 1)).getContent().get(0);
    }

    private static Node byText(Parent root, String text) {
        // An invisible node and its subtree never match, which is how buttons on a hidden page of
        // the same pane are skipped.
        if (!root.isVisible() || root instanceof ButtonBase && text.equals(((Labeled) root).getText())) {
            return root.isVisible() ? root : null;
        }
        // Depth-first over the children: the first visible ButtonBase with exactly this text is
        // returned.
        for (Node child : root.getChildrenUnmodifiable()) {
            if (child instanceof Parent) {
                Node found = byText((Parent) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The TextField with this CSS id under the root; the cast throws if the node is of another
     * type.
     */
    private static TextField text(Parent root, String id) {
        return (TextField) root.lookup(id);
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<String> role(Parent users) {
        // The role box of the user editor.
        return (ComboBox<String>) users.lookup("#cmb_role");
    }

    /** A tap: a mouse click where the node handles one, else the button's own firing. */
    private static Void press(Node node) {
        // A button without a click handler is fired, since a synthetic click does not trigger a
        // button's action.
        if (node instanceof ButtonBase && node.getOnMouseClicked() == null) {
            ((ButtonBase) node).fire();
        } else {
            // A primary-button, single, synthesized click at (0, 0), marked as still since press,
            // for nodes whose own click handler does the work.
            Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, true, null));
        }
        return null;
    }
}
