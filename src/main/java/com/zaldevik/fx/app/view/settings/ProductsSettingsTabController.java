/*
 * Drives the products settings tab: a ProductsTreeView of categories, products, questions and
 * answers, next to an edit pane for the selected product or category. Selecting a row runs
 * managePanes, which snapshots the item, fills the pane and arranges the side buttons for what may
 * be added or removed at that row. Leaving a field, pressing Enter, or clicking a checkbox or the
 * color picker writes the pane back through updateItem. Structural changes mutate the tree from
 * treeView.getRootMenus(), save the whole menu with dataService.updateMenu, then refresh the tree
 * and panes, in that order. Printer and course mappings arrive from the service event stream, and
 * MenuExporter writes the menu to an .xls sheet on a background task.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.beans.Answer;
import com.zaldevik.bl.beans.HasQuestion;
import com.zaldevik.bl.beans.MenuItem;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.ProductMenuLink;
import com.zaldevik.bl.beans.Question;
import com.zaldevik.bl.beans.courses.Course;
import com.zaldevik.bl.beans.courses.Courses;
import com.zaldevik.bl.beans.courses.MenuCourseMapping;
import com.zaldevik.bl.beans.printing.MenuPrinterMapping;
import com.zaldevik.bl.beans.printing.PrinterReferences;
import com.zaldevik.bl.functions.Consumer;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.util.reflect.Publisher;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.TasksManager;
import com.zaldevik.fx.app.api.BaseOrderManager;
import com.zaldevik.fx.app.api.ColorPicker;
import com.zaldevik.fx.app.api.MenuUtils;
import com.zaldevik.fx.app.api.services.CouchFileService;
import com.zaldevik.fx.app.controls.CustomizedNumberField;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.CommonFx;
import com.zaldevik.fx.app.utils.FileCache;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.utils.PopupUtils;
import com.zaldevik.fx.app.utils.ReportUtils;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.Closeable;
import com.zaldevik.fx.app.view.FxStyle;
import com.zaldevik.fx.app.view.customviews.PrintersGridView;
import com.zaldevik.fx.app.view.customviews.listitemviews.TreeCellQuestionsProduct;
import com.zaldevik.fx.app.view.customviews.treeviews.ProductsTreeView;
import com.zaldevik.fx.app.view.customviews.treeviews.TreeCellFocusListener;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.ErrorDialog;
import com.zaldevik.fx.app.view.dialogs.popups.ConfirmPopupController;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.StringConverter;

import javax.annotation.Nullable;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("MagicNumber")
public class ProductsSettingsTabController implements Initializable, Closeable {

    /**
     * Depth bound shared by buildTreeView in initialize and by every checkNestedLimit call when a
     * question is added, so the tree and the question paths use the same limit.
     */
    private static final int NESTED_LIMIT = 5;
    private static final Logger log = LoggerFactory.getLogger(ProductsSettingsTabController.class);

    @FXML
    private GridPane gp_edit;
    @FXML
    private Button btn_menu_export;

    @FXML
    private Node category_order_buttons;

    @FXML
    private Button btn_move_category_down;

    @FXML
    private Button btn_move_category_up;
    @FXML
    private Button btn_new_prd;

    @FXML
    private Button btn_new_ctg;

    @FXML
    private Button btn_new_ans;

    @FXML
    private Button btn_new_qst;

    @FXML
    private Button btn_remove;

    @FXML
    private GridPane hld_visuals;

    @FXML
    private GridPane vb_crutch;
    @FXML
    private Label lbl_nme;
    @FXML
    private Label lbl_dsc;
    @FXML
    private Label lbl_code;
    @FXML
    private TextField txf_nme;
    @FXML
    private TextField txf_dsc;
    @FXML
    private CustomizedNumberField txf_prc;
    @FXML
    private Label lbl_curr;
    @FXML
    private CustomizedNumberField txf_vat;
    @FXML
    private CustomizedNumberField txf_code;
    @FXML
    private Label lbl_prnt_val;


    @FXML
    private PrintersGridView printers_view;

    @FXML
    private ScrollPane scroll_printers;

    @FXML
    private Button btn_add_image;

    @FXML
    private Button btn_remove_image;

    @FXML
    private CheckBox chk_hide_selfservice;

    @FXML
    private CheckBox chk_custom_price;

    @FXML
    private StackPane stack_add_image;

    @FXML
    private ChoiceBox<Course> coursesCombo;

    @FXML
    private Label inheritedCourseLabel;

    @FXML
    private Button removeCourseMappingButton;

    @FXML
    private Label lbl_prc;

    @FXML
    private TextField kitchenNotes;

    private final MenuUtils menuUtils = MenuUtils.getInstance();

    /**
     * Built in initialize over vb_crutch; a mouse click on it saves the edit pane through
     * updateSelectedItem, and setEditpane pushes the item's color into it or null when nothing is
     * selected.
     */
    private ColorPicker colorPicker;
    /**
     * Clone of the selected product taken by setSelItem. updateItem compares the edited item
     * against this snapshot and saves the menu only when they differ, so leaving a field without
     * changing it writes nothing.
     */
    private ProductMenuItem originalSelectedItem;
    // the item the edit pane shows: a click on another row may select that row before a field of
    // the pane loses the focus and saves
    private ProductMenuItem editedItem;
    /**
     * Loaded in initialize from a css resource; shown on the image button for categories, for an
     * empty selection and when a thumbnail download fails.
     */
    private Image emptyImage = null;

    /**
     * Compared with the fx id of the clicked side button: only the button whose id equals this
     * value creates a product, and any other id given to getDefaultProductMenuItem creates a
     * category.
     */
    private final String TYPE_PRODUCT = "btn_new_prd";
    @FXML
    private ProductsTreeView treeView;
    /**
     * Shared by the export result dialog and the three remove confirmations; each of their
     * callbacks hides whatever popup this field holds when it fires.
     */
    private Popup confirmPopup;
    private Popup parentDialog;
    /**
     * Set by the code and name validation errors in verifyInput and hidden at the start of the
     * next updateItem that passes validation.
     */
    private Popup lastErrorPopup;
    private Popup questionTypePopup;
    private final ImageView productImageView = new ImageView();
    /**
     * Last cell that took focus; the focus listener reruns managePanes only when focus moves to a
     * different cell.
     */
    private TreeCell prevFocusedCell = null;
    private Thread downloadImageThread = null;

    @FXML
    private Label lbl_vat;

    private DataService dataService = Main.getDataService();
    /**
     * Holds the four event stream registrations made in initialize, passed together through
     * Publisher.create.
     */
    private ListenerRegistration listenerRegistration;

    private Popup successPopup;

    /**
     * Together with menuCourseMappingProperty, filled first from dataService and later from stream
     * events; any change to either reruns the course combo refresh built in initialize.
     */
    private ObjectProperty<Courses> coursesProperty;
    private ObjectProperty<MenuCourseMapping> menuCourseMappingProperty;

    /**
     * Wires the tab in a fixed order: tree and focus handling, field save triggers, course combo
     * logic, stream listeners with initial data, then an empty edit pane. The course listeners
     * must exist before the properties are seeded so the first values already refresh the combo.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        long t0 = System.currentTimeMillis();
        // The resource URL is turned into a File and back into a URI string to build the
        // placeholder image.
        File imageFile = new File(R.class.getResource("css/transparent90x80.png").getFile());
        emptyImage = new Image(imageFile.toURI().toString());

        // A click in the color picker saves at once, like leaving a text field.
        colorPicker = new ColorPicker(vb_crutch);
        colorPicker.setMouseClickCallbackHandler(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                updateSelectedItem();
            }
        });
        treeView.setProductsSettingsTabController(this);
        treeView.setShowRoot(true);
        // Focus moving between cells rebuilds the panes; refocusing the same cell is ignored
        // through prevFocusedCell.
        treeView.setCellFocusListener(new TreeCellFocusListener() {
            @Override
            public void onFocusIn(TreeCellQuestionsProduct cell) {
                if (prevFocusedCell != cell) {
                    managePanes();
                    prevFocusedCell = cell;
                }
            }
        });
        // The tree is built with the same nesting bound used for questions, and the root is
        // selected so the tab opens on the top level with only the new-category button active.
        treeView.buildTreeView(NESTED_LIMIT);
        treeView.getSelectionModel().select(treeView.getRoot());
        CommonFx.installPriceTextFormatter(txf_prc);
        // Each of the six editors saves the pane when it loses focus or on Enter, through the
        // listeners from getTextFieldFocusListener and getTextFieldEnterKeyListener.
        updateSetup(txf_prc, txf_dsc, txf_code, txf_nme, txf_vat, kitchenNotes);
        txf_prc.setSettingsFacade(SettingsStorage.getInstance());
        txf_code.setSettingsFacade(SettingsStorage.getInstance());
        txf_vat.setSettingsFacade(SettingsStorage.getInstance());

        // Toggling custom price saves at once; updateItem then disables txf_prc while the box is
        // checked.
        chk_custom_price.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                updateSelectedItem();
            }
        });

        chk_hide_selfservice.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                updateSelectedItem();
            }
        });

        // Fills the tax and currency labels from SettingsStorage; update repeats this whenever the
        // menu document changes.
        updateCommonValue();

        coursesProperty = new SimpleObjectProperty<>();

        menuCourseMappingProperty = new SimpleObjectProperty<>();

        // Rebuilds the course combo from three inputs: the course list, the course mapping and the
        // tree selection. It clears the combo first and fills it only when all three are present
        // and a product is selected.
        InvalidationListener updateCourseCombo = new InvalidationListener() {
            // Writes a new mapping when the user picks a course; a null value, as produced by
            // clearing the combo, is ignored.
            private ChangeListener<Course> selectionListener = new ChangeListener<Course>() {
                @Override
                public void changed(ObservableValue<? extends Course> observable, Course oldValue, Course newValue) {
                    if (newValue == null) {
                        return;
                    }

                    MenuCourseMapping mapping = menuCourseMappingProperty.get();
                    TreeItem<MenuItem> treeItem = treeView.getSelectionModel().getSelectedItem();

                    MenuItem menuItem;
                    if (treeItem != null && (menuItem = treeItem.getValue()) instanceof ProductMenuItem) {
                        String existingCourseId;
                        // The mapping is written only when the item has no course or a different
                        // one, so reselecting the current course causes no save.
                        if ((existingCourseId = mapping.getCourseId(menuItem)) == null || !newValue.getId().equals(existingCourseId)) {
                            try {
                                dataService.updateMenuCourseMapping(mapping.withMapping(menuItem, newValue.getId()));
                            } catch (ServiceException e) {
                                throw new TemporaryRethrow(e);
                            }
                        }
                    }
                }
            };

            @Override
            public void invalidated(Observable observable) {
                // The selection listener is detached before the combo is reset and reselected, so
                // these programmatic changes are not written back as user choices.
                coursesCombo.valueProperty().removeListener(selectionListener);
                coursesCombo.getSelectionModel().clearSelection();
                coursesCombo.setItems(FXCollections.<Course>emptyObservableList());
                coursesCombo.disableProperty().set(true);
                inheritedCourseLabel.setVisible(false);

                Courses courses = coursesProperty.get();
                MenuCourseMapping courseMapping = menuCourseMappingProperty.get();
                TreeItem<MenuItem> selectedItem = treeView.getSelectionModel().getSelectedItem();

                // For categories, questions or answers the combo stays empty and disabled, and the
                // listener is not reattached.
                if (courses != null && courseMapping != null && selectedItem != null) {
                    MenuItem item = selectedItem.getValue();
                    if (item instanceof ProductMenuItem) {
                        coursesCombo.setItems(FXCollections.observableList(courses.getCourses()));
                        coursesCombo.disableProperty().set(false);

                        String courseId = courseMapping.getCourseId(item);
                        // A course id that is null or not in the course list leaves the combo
                        // empty; otherwise inheritedCourseLabel shows when the course comes from a
                        // parent rather than a direct setting on the item.
                        if (courses.hasCourse(courseId)) {
                            coursesCombo.getSelectionModel().select(courses.getCourse(courseId));
                            inheritedCourseLabel.setVisible(!courseMapping.hasDirectCourseSetting(item));
                        } else {
                            coursesCombo.getSelectionModel().clearSelection();
                        }

                        // Reattached only after the combo reflects the stored mapping, so from
                        // here on only user picks reach selectionListener.
                        coursesCombo.valueProperty().addListener(selectionListener);
                    }
                }
            }
        };

        // The same listener runs on new courses, a new mapping or a new tree selection.
        coursesProperty.addListener(updateCourseCombo);

        menuCourseMappingProperty.addListener(updateCourseCombo);

        treeView.getSelectionModel().selectedItemProperty().addListener(updateCourseCombo);

        // Names courses by their name in the combo, with an empty string for null; turning text
        // back into a course is rejected.
        coursesCombo.setConverter(new StringConverter<Course>() {
            @Override
            public String toString(Course object) {
                return object == null ? "" : object.getName();
            }

            @Override
            public Course fromString(String string) {
                throw new UnsupportedOperationException();
            }
        });

        // Removing a mapping is possible only when a course is shown and it is set directly on the
        // item, not inherited.
        removeCourseMappingButton.disableProperty().bind(coursesCombo.valueProperty().isNull().or(inheritedCourseLabel.visibleProperty()));

        // Saves the current mapping without an entry for the selected item; ServiceException is
        // rethrown wrapped in TemporaryRethrow, as elsewhere in this class.
        removeCourseMappingButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                try {
                    dataService.updateMenuCourseMapping(
                            menuCourseMappingProperty.get().withoutMapping(treeView.getSelectionModel().getSelectedItem().getValue())
                    );
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
            }
        });

        // Four stream listeners, one each for printer mapping, printer references, courses and
        // course mapping, push new content into the matching properties through a
        // PlatformExecutor.
        try {
            listenerRegistration = Publisher.create(ListenerRegistration.class, Arrays.asList(
                    Main.getServiceEventStream().addListener(MenuPrinterMapping.class, new EventListener<MenuPrinterMapping>() {
                        @Override
                        public void notify(StreamEvent<MenuPrinterMapping> event) {
                            printers_view.printerMappingProperty().setValue(event.getContent());
                        }
                    }, new PlatformExecutor()),
                    Main.getServiceEventStream().addListener(PrinterReferences.class, new EventListener<PrinterReferences>() {
                        @Override
                        public void notify(StreamEvent<PrinterReferences> event) {
                            printers_view.printerReferencesProperty().setValue(event.getContent());
                        }
                    }, new PlatformExecutor()),
                    Main.getServiceEventStream().addListener(Courses.class, new EventListener<Courses>() {
                        @Override
                        public void notify(StreamEvent<Courses> event) {
                            coursesProperty.setValue(event.getContent());
                        }
                    }, new PlatformExecutor()),
                    Main.getServiceEventStream().addListener(MenuCourseMapping.class, new EventListener<MenuCourseMapping>() {
                        @Override
                        public void notify(StreamEvent<MenuCourseMapping> event) {
                            menuCourseMappingProperty.setValue(event.getContent());
                        }
                    }, new PlatformExecutor())
            ));

            // Seeds the four properties with values read from dataService; later stream events
            // replace them.
            printers_view.printerMappingProperty().setValue(dataService.getMenuPrinterMapping());
            printers_view.printerReferencesProperty().setValue(dataService.getPrinterReferences());
            coursesProperty.setValue(dataService.getCourses());
            menuCourseMappingProperty.setValue(dataService.getMenuCourseMapping());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        // pass dataService to PrintersGridView
        printers_view.setDataService(dataService);

        // Starts with an empty, disabled edit pane before any row is chosen.
        setEditpane(null, null);
        setSelItem();
        productImageView.setPreserveRatio(true);
        productImageView.setSmooth(true);
        productImageView.setStyle("-fx-border-color: black; -fx-border-width: 4 4 4 4;");
        // The product image is fitted 16 pixels narrower and 8 pixels lower than the add-image
        // button, tracking the button's size.
        productImageView.fitWidthProperty().bind(btn_add_image.widthProperty().add(-16));
        productImageView.fitHeightProperty().bind(btn_add_image.heightProperty().add(-8));

        log.debug("ProductsSettingsTabController initialize took " + (System.currentTimeMillis() - t0) + "ms");
        // Binding managed to visible lets the hidden checkbox give up its layout space instead of
        // leaving a gap.
        chk_hide_selfservice.managedProperty().bind(chk_hide_selfservice.visibleProperty());
        chk_hide_selfservice.setVisible(false);

    }

    /**
     * Attaches a new focus listener and Enter handler to every node given; calling it twice for a
     * node would add a second focus listener.
     */
    private void updateSetup(Node... nodes) {
        for (Node node : nodes) {
            node.focusedProperty().addListener(getTextFieldFocusListener());
            node.setOnKeyReleased(getTextFieldEnterKeyListener());
        }
    }

    private void updateCommonValue() {
        updateTax();
        updateCurrency();
    }

    /**
     * Shows the tax rate from SettingsStorage next to the VAT field, switches the price label
     * between tax-included and tax-excluded wording, and formats the rate into the VAT prompt used
     * by categories.
     */
    private void updateTax() {
        lbl_vat.setText(SettingsStorage.getInstance().getTaxString() + " %");
        txf_vat.setPrompt(lbl_vat.getText());

        ResourceBundle resBundle = ResManager.getInstance().getResources();
        lbl_prc.setText(SettingsStorage.getInstance().isTaxIncludedInMenu() ?
                resBundle.getString("sett_products_price_include_tax") :
                resBundle.getString("sett_products_price_exclude_tax"));

        txf_vat.setPromptText(String.format(ResManager.getInstance().getResources().getString("sett_products_vat_def_categ"),
                SettingsStorage.getInstance().getTaxString()));
    }

    /**
     * Reacts only when "menu" is among the changed documents: reloads the tree, refreshes tax and
     * currency labels, and rebuilds the panes if a row with a value is still selected.
     */
    public void update(String... documents) {
        if (Utils.arrayContains(documents, "menu")) {
            Utils.requireNonNull(treeView);
            treeView.update(true);
            updateCommonValue();
            if (treeView.getSelectionModel().getSelectedItem() != null && treeView.getSelectionModel().getSelectedItem().getValue() != null) {
                managePanes();
            }
        }
    }


    /**
     * Value of the selected tree row of any kind, or null when nothing is selected.
     */
    private MenuItem getSelectedItem() {
        return treeView.getSelectionModel().getSelectedItem() != null ? treeView.getSelectionModel().getSelectedItem().getValue() : null;
    }

    /**
     * Order matters: setSelItem takes the snapshot and sets editedItem before setEditpane fills
     * the fields, so a later save compares against the item now shown; the edit grid is enabled
     * only for products and categories.
     */
    private void managePanes() {
        setSelItem();
        setEditpane(getSelectedProductItem(), getSelectedProductItemParent());
        gp_edit.setDisable(!(getSelectedItem() instanceof ProductMenuItem));
        configureSideNodes();
    }

    /**
     * Hides every side button, then collects the ones valid for the selection and stacks them from
     * the bottom up in list order.
     */
    private void configureSideNodes() {
        setSideNodePosition(category_order_buttons, 0);
        setSideNodePosition(btn_new_ans, 0);
        setSideNodePosition(btn_new_qst, 0);
        setSideNodePosition(btn_new_prd, 0);
        setSideNodePosition(btn_new_ctg, 0);
        setSideNodePosition(btn_remove, 0);
        btn_remove.setDisable(false);

        List<Node> new_nodes = new ArrayList<>();
        ProductMenuItem selectedItem = getSelectedProductItem();
        boolean changeNodesEnabledState = true;
        // At the root only a category may be added; the product button is shown but disabled, and
        // changeNodesEnabledState keeps these two enabled states from being overwritten below.
        if (selectedItem == treeView.getRoot().getValue()) {
            new_nodes.add(btn_new_ctg);
            btn_new_ctg.setDisable(false);
            new_nodes.add(btn_new_prd);
            btn_new_prd.setDisable(true);
            changeNodesEnabledState = false;
        } else if (selectedItem != null) {
            new_nodes.add(btn_remove);
            // A null product list marks a plain product, which can take questions; categories
            // instead get new-category, new-product and ordering buttons by nesting level.
            if (selectedItem.getProducts() == null) {
                new_nodes.add(btn_new_qst);
            }
            // Subcategories may be added at nesting levels 0 to 2 and products at levels 0 to 4,
            // so a category at level 3 or 4 can hold products but no further categories.
            if (selectedItem.getNesting_level() >= 0 && selectedItem.getNesting_level() < 3 && selectedItem.getProducts() != null) {
                new_nodes.add(btn_new_ctg);
            }
            if (selectedItem.getNesting_level() >= 0 && selectedItem.getNesting_level() <= 4) {
                new_nodes.add(btn_new_prd);
            }
            if (selectedItem.getProducts() != null) {
                new_nodes.add(category_order_buttons);
                UUID uuid = selectedItem.getUuid();

                // The ordering buttons are disabled at the ends of the category list, so the first
                // category cannot move up nor the last one down.
                btn_move_category_down.setDisable(menuUtils.isLastInCategory(uuid));
                btn_move_category_up.setDisable(menuUtils.isFirstInCategory(uuid));
            }
        }
        // Questions offer remove and new answer; answers offer remove and a nested question.
        if (getSelectedItem() instanceof Question) {
            new_nodes.add(btn_remove);
            new_nodes.add(btn_new_ans);
        }
        if (getSelectedItem() instanceof Answer) {
            new_nodes.add(btn_remove);
            new_nodes.add(btn_new_qst);
        }
        // The first node in the list gets position 1, the next position 2, and so on.
        for (int i = 0; i < new_nodes.size(); i++) {
            setSideNodePosition(new_nodes.get(i), i + 1, changeNodesEnabledState);
        }
        // An answer cannot be removed while its question has two answers or fewer;
        // createNewQuestion starts questions with two. A missing parent chain is only logged and
        // leaves the button enabled.
        if (getSelectedItem() instanceof Answer) {
            try {
                if (((Answer) getSelectedItem()).getParent().getAnswers().size() <= 2) {
                    btn_remove.setDisable(true);
                }
            } catch (NullPointerException e) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    private void setSideNodePosition(Node node, int position) {
        setSideNodePosition(node, position, true);
    }

    /**
     * Position 0 parks the node at cell 0,0 hidden; any other position p puts it in row 9 − p, so
     * position 1 lands in row 8 and position 3 in row 6. The enabled state follows visibility
     * unless changeNodeEnabledState is false.
     */
    private void setSideNodePosition(Node node, int position, boolean changeNodeEnabledState) {
        if (position == 0) {
            GridPane.setConstraints(node, 0, 0);
            node.setVisible(false);
            if (changeNodeEnabledState) {
                node.setDisable(true);
            }
        } else {
            GridPane.setConstraints(node, 0, 9 - position);
            node.setVisible(true);
            if (changeNodeEnabledState) {
                node.setDisable(false);
            }
        }
    }


    /**
     * Adds a new product or category to category, keeps its children sorted by name, saves the
     * whole menu and refreshes the tree and panes around the new item.
     */
    private void addNewProductIntoCategory(ProductMenuItem category, String productType) {
        Utils.requireNonNull(category, category.getProducts(), productType);
        // The same count as maxMenuItems in swapParents: a category already holding 23 children
        // gets a message instead of a new entry.
        int MAX_PRODUCT_IN_CAT = 23;
        if (category.getProducts().size() >= MAX_PRODUCT_IN_CAT) {
            PopupsFactory
                    .getInstance()
                    .getOkConfirmDialog(MessageFormat
                            .format(ResManager.getInstance().getResources().getString("maximum.number.of.products.per.category.is.0"), MAX_PRODUCT_IN_CAT), null, null)
                    .show(Main.getInstance().getMainStage());
            return;
        }
        // getDefaultProductMenuItem also places the new entry at the first free PC and mobile grid
        // cell of the category.
        ProductMenuItem newItem = getDefaultProductMenuItem(category, productType, ResManager.getInstance());
        if (newItem != null) {
            category.getProducts().add(newItem);
            Collections.sort(category.getProducts(),
                    ProductMenuItem.getAlphabetComparator(treeView.getRootMenus(), false));
            try {
                dataService.updateMenu(treeView.getRootMenus());
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }

            treeView.update(newItem);
            managePanes();
        }
    }

    /**
     * Sorts the list in place with the alphabet comparator, then recurses into every child list
     * that is not empty, so the whole subtree ends up sorted.
     */
    private void sortProducts(List<ProductMenuItem> products) {
        Collections.sort(products, ProductMenuItem.getAlphabetComparator(treeView.getRootMenus(), true));
        for (ProductMenuItem product : products) {
            List<ProductMenuItem> subproducts = product.getProducts();
            if (!Utils.isNullOrEmpty(subproducts)) {
                sortProducts(subproducts);
            }
        }
    }

    /**
     * Sorts the entire menu, saves it, reloads the tree and rebuilds the panes.
     */
    @FXML
    private void sortPressed() {
        sortProducts(treeView.getRootMenus());
        try {
            dataService.updateMenu(treeView.getRootMenus());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        treeView.update(false);
        managePanes();
    }

    /**
     * The button stays disabled while the export runs on the common executor, so it cannot start
     * twice; both callbacks re-enable it.
     */
    @FXML
    private void exportPressed() {
        btn_menu_export.setDisable(true);
        ListenableFuture<File> future = TasksManager.getInstance().getCommonExecutorService().submit(new Callable<File>() {
            @Override
            public File call() throws Exception {
                // Reads the menu fresh from dataService rather than from the tree; checked
                // failures are wrapped so they reach onFailure.
                try {
                    List<ProductMenuItem> rootItems = dataService.getMenuItems();
                    return new MenuExporter(rootItems).export();
                } catch (ServiceException | IOException e) {
                    throw new TemporaryRethrow(e);
                }
            }
        });
        // Callbacks run through a PlatformExecutor, so the dialog and button changes happen where
        // the UI controls are updated; a success shows the written file path.
        Futures.addCallback(future, new FutureCallback<File>() {
            @Override
            public void onSuccess(@Nullable File file) {
                btn_menu_export.setDisable(false);
                log.debug("Menu export succeeded");
                String message = R.string("menu_export_message") + " " + file.getPath();
                confirmPopup = PopupsFactory
                        .getInstance()
                        .getOkConfirmDialog(message, R.string("btn_ok"), new DialogCallback<Integer>() {
                            @Override
                            public void onInputFinish(Integer value) {
                                confirmPopup.hide();
                            }

                            @Override
                            public void onInputCancel() {
                                confirmPopup.hide();
                            }
                        });
                confirmPopup.show(Main.getInstance().getMainStage());
            }

            @Override
            public void onFailure(Throwable throwable) {
                btn_menu_export.setDisable(false);
                log.error("Menu export failed.", throwable);
                ErrorDialog.show(R.string("menu_export_error"));
            }
        }, new PlatformExecutor());
    }

    /**
     * Moves the selected category one place down through menuUtils, then refreshes the tree around
     * it and rebuilds the panes so the ordering buttons reflect the new place.
     */
    @FXML
    private void moveCategoryDownPressed() {
        ProductMenuItem selectedItem = getSelectedProductItem();
        Objects.requireNonNull(selectedItem);
        menuUtils.moveCategoryDown(selectedItem.getUuid());

        treeView.update(selectedItem);
        managePanes();
    }

    @FXML
    private void moveCategoryUpPressed() {
        ProductMenuItem selectedItem = getSelectedProductItem();
        Objects.requireNonNull(selectedItem);
        menuUtils.moveCategoryUp(selectedItem.getUuid());
        treeView.update(selectedItem);
        managePanes();
    }

    /**
     * The clicked button's id decides product or category. When a category is selected the new
     * entry goes inside it; for a plain product it goes into that product's parent instead.
     */
    @FXML
    private void newItemPressed(MouseEvent event) {
        Button buttonPressed = (Button) event.getSource();
        ProductMenuItem selItem = getSelectedProductItem();
        if (Utils.isAnyNull(buttonPressed, selItem)) {
            return;
        }
        String productType = buttonPressed.getId();
        if (Utils.isNullOrEmpty(productType)) {
            return;
        }

        assert selItem != null;
        if (selItem.getProducts() != null) {
            addNewProductIntoCategory(getSelectedProductItem(), productType);
        } else if (getSelectedProductItemParent() != null) {
            addNewProductIntoCategory(getSelectedProductItemParent(), productType);
        }
    }


    /**
     * Adds one default answer to the selected question, saves the menu and refreshes the tree at
     * the new answer.
     */
    @FXML
    public void newAnsPressed() {
        if (getSelectedItem() instanceof Question) {
            Answer answer = Answer.createNewAnswer((Question) getSelectedItem(), ResManager.getInstance());
            ((Question) getSelectedItem()).getAnswers().add(answer);
            try {
                dataService.updateMenu(treeView.getRootMenus());
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
            treeView.update(answer);
            managePanes();
        }
    }


    /**
     * Used by the history list popup: a chosen question is added to the selected row, and the
     * popup is hidden either way.
     */
    DialogCallback<Question> questionDialogCallback = new DialogCallback<Question>() {
        @Override
        public void onInputFinish(Question value) {
            addQuestionToItem(value);
            questPopup.hide();
        }

        @Override
        public void onInputCancel() {
            questPopup.hide();
        }
    };

    Popup questPopup;

    /**
     * The selected row must be something that can hold questions; if the nesting limit would be
     * exceeded a warning is shown and nothing changes. The returned question, not the argument, is
     * what the tree is refreshed with.
     */
    private void addQuestionToItem(Question question) {
        HasQuestion menuItem = (HasQuestion) treeView.getSelectionModel().getSelectedItem().getValue();
        if (menuItem.checkNestedLimit(NESTED_LIMIT, question)) {
            // Stamping the time of use makes this question sort first in the next history list.
            question.setTimeStampOfLastUse(new Date().getTime());
            Question newQuestion = menuItem.addQuest(question);
            try {
                dataService.updateMenu(treeView.getRootMenus());
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
            treeView.update(newQuestion, false);
            managePanes();
        } else {
            showNestedWarning();
        }
    }

    /**
     * Gathers every distinct question in the menu, newest use first, and offers them in a list
     * popup whose choice goes to questionDialogCallback.
     */
    private void selectQuestFromHistory() {
        List<Question> list = new ArrayList<>();
        Integer parent_hash = getParentAnswerHash();
        for (ProductMenuItem productMenuItem : treeView.getRootMenus()) {
            collectAllQuestions(productMenuItem, list, parent_hash);
        }
        // Descending by last-use time: a question stamped 300 sorts before one stamped 100, and
        // equal stamps keep their relative order.
        Collections.sort(list, new Comparator<Question>() {
            @Override
            public int compare(Question o1, Question o2) {
                if (o1.getTimeStampOfLastUse() == o2.getTimeStampOfLastUse()) {
                    return 0;
                }
                if (o1.getTimeStampOfLastUse() < o2.getTimeStampOfLastUse()) {
                    return 1;
                }
                return -1;
            }
        });

        questPopup = PopupsFactory.getInstance().getListQuestionPopup(questionDialogCallback, list);
        questPopup.show(Main.getInstance().getMainStage());
    }

    /**
     * Walks the product tree depth first, adding each product's questions to list. Questions whose
     * hash equals blocked_hash are left out, and a question that Question.compare matches with one
     * already listed is skipped, so each appears once.
     */
    @JsonIgnore
    public void collectAllQuestions(final ProductMenuItem productMenuItem, List<Question> list, final Integer blocked_hash) {
        if (productMenuItem.getQuestions() != null) {
            for (final Question question : productMenuItem.getQuestions()) {
                // With a null blocked_hash no question is excluded, since a hash is never equal to
                // null.
                if (!question.getHashWithAnswers().equals(blocked_hash)) {
                    if (Iterables.find(list, new Predicate<Question>() {
                        @Override
                        public boolean apply(@Nullable Question input) {
                            return Question.compare(question, input);
                        }
                    }, null) != null) {
                        continue;
                    }
                    list.add(question);
                }
            }
        }
        if (productMenuItem.getProducts() != null) {
            for (ProductMenuItem product : productMenuItem.getProducts()) {
                collectAllQuestions(product, list, blocked_hash);
            }
        }
    }

    /**
     * For a selected answer, climbs parents until the next parent is a product, which lands on the
     * top-level question of that chain, and returns its hash; for any other selection it returns
     * null.
     */
    private Integer getParentAnswerHash() {
        MenuItem menuItem = treeView.getSelectionModel().getSelectedItem().getValue();
        if (menuItem instanceof Answer) {
            while (!(menuItem.getParent() instanceof ProductMenuItem)) {
                menuItem = menuItem.getParent();
            }
            if (menuItem instanceof Question) {
                return ((Question) menuItem).getHashWithAnswers();
            }
        }
        return null;
    }

    /**
     * Value 0 opens the question-type chooser and creates a new question of the picked type; value
     * 1 opens the history list; other values do nothing. The action popup is hidden in every case.
     */
    DialogCallback<Integer> confirmQuestCallback = new DialogCallback<Integer>() {
        @Override
        public void onInputFinish(Integer value) {
            switch (value) {
                case 0:
                    questionTypePopup = PopupsFactory.getInstance().getQuestionTypePopup(new Consumer<Question.Type>() {
                        @Override
                        public void accept(Question.Type input) {
                            createNewQuestion(input);
                            questionTypePopup.hide();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            questionTypePopup.hide();
                        }
                    });
                    questionTypePopup.show(Main.getInstance().getMainStage());
                    break;
                case 1:
                    selectQuestFromHistory();
                    break;
                default:
                    break;
            }
            confirmQuestPopup.hide();
        }

        @Override
        public void onInputCancel() {
            confirmQuestPopup.hide();
        }
    };
    private Popup confirmQuestPopup;

    /**
     * Builds a question of the given type with a suggested text and two default answers, then adds
     * it to the selected row if the nesting limit allows, saving the menu and refreshing the tree
     * at it.
     */
    private void createNewQuestion(Question.Type questionType) {
        HasQuestion item = (HasQuestion) treeView.getSelectionModel().getSelectedItem().getValue();
        Question question = new Question(questionType);
        question.setText(Question.recommendNewQuestionName(item, ResManager.getInstance()));
        question.addAnswer(Answer.createNewAnswer(question, ResManager.getInstance()));
        question.addAnswer(Answer.createNewAnswer(question, ResManager.getInstance()));
        if (item.checkNestedLimit(NESTED_LIMIT, question)) {
            question = item.addQuest(question);
            question.setTimeStampOfLastUse(new Date().getTime());
            try {
                dataService.updateMenu(treeView.getRootMenus());
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
            treeView.update(question, false);
            managePanes();
        } else {
            showNestedWarning();
        }
    }

    private void showNestedWarning() {
        PopupsFactory
                .getInstance()
                .getOkConfirmDialog(R.string("limit_of_questions_reached"), null, null)
                .show(Main.getInstance().getMainStage());
    }

    /**
     * Opens the popup that asks whether to create a new question or reuse one from history.
     */
    @FXML
    public void newQstPressed() {
        confirmQuestPopup = PopupsFactory.getInstance().getQuestionActionPopup(confirmQuestCallback);
        confirmQuestPopup.show(Main.getInstance().getMainStage());
    }

    /**
     * Every pane-level save trigger ends here, always with managePanes afterwards.
     */
    private void updateSelectedItem() {
        updateItem(editedItem, true);
    }

    /**
     * Writes the edit pane into item. Null, the root value and input that fails verifyInput are
     * ignored without saving.
     */
    private void updateItem(ProductMenuItem item, boolean managePanes) {
        if (item == null || item == treeView.getRoot().getValue() || !verifyInput(item)) {
            return;
        }
        if (lastErrorPopup != null && lastErrorPopup.isShowing()) {
            lastErrorPopup.hide();
        }

        // The custom-price checkbox state is mirrored onto the price field before the values are
        // copied.
        txf_prc.setDisable(chk_custom_price.isSelected());
        item.setColor(colorPicker.getWebColorStr());
        item.setName(txf_nme.getText());
        item.setOutOff(false);
        item.setProduct_description(txf_dsc.getText());
        item.setCustomPriceEnabled(chk_custom_price.isSelected());
        // Only products carry a code; an empty field clears it to null.
        if (!item.isCategory()) {
            if (txf_code.getText() != null && !txf_code.getText().isEmpty()) {
                item.setCode(txf_code.getText());
            } else {
                item.setCode(null);
            }
        }
        try {
            // The price is stored in hundredths: "12.5" becomes 1250. A text that does not parse
            // is logged and leaves the price as it was.
            item.setPrice(Math.round(Float.parseFloat(txf_prc.getText()) * 100));
        } catch (NumberFormatException ex) {
            log.warn(ex.getMessage(), ex);
        }

        try {
            String vatText = txf_vat.getText();

            // An empty VAT field leaves VAT untouched, which is what a category with mixed child
            // VAT shows; a typed value is applied to the item and every descendant.
            if (!vatText.isEmpty()) {
                double vat = Double.parseDouble(vatText);
                applyVatToProductAndChildren(item, vat);
            }
        } catch (NumberFormatException ex) {
            log.warn(ex.getMessage(), ex);
        }

        item.setKitchenNotes(kitchenNotes.getText());
        item.setHiddenFromSelfService(chk_hide_selfservice.isSelected());
        // The parent list is rebuilt from the tree, and the siblings are resorted because the name
        // may have changed.
        ProductMenuItem itemParent = (ProductMenuItem) item.getParent();
        item.setParents(getParentsList(item));
        if (itemParent != null) {
            Collections.sort(itemParent.getProducts(),
                    ProductMenuItem.getAlphabetComparator(treeView.getRootMenus(), false));
        }

        Integer xPos = item.getCategoryPositionX();
        Integer yPos = item.getCategoryPositionY();
        // A PC position that is missing, has x below 2 on row 0, x above 6 or y above 7 is
        // replaced by the first free cell in the parent.
        if (Utils.isAnyNull(xPos, yPos) || (xPos < 2 && yPos == 0) || xPos > 6 || yPos > 7) {  // set up position if empty or invalid
            setupMatrixPositions(item, itemParent);
        }

        Integer mobileXPos = item.getMobileCategoryPositionX();
        Integer mobileYPos = item.getMobileCategoryPositionY();
        // Same rule for the mobile grid, with bounds of 5 for both x and y.
        if (Utils.isAnyNull(mobileXPos, mobileYPos) || (mobileXPos < 2 && mobileYPos == 0) || mobileXPos > 5 || mobileYPos > 5) {  // set up position if empty or invalid
            setupMobileMatrixPositions(item, itemParent);
        }

        // Only a real change against the snapshot saves the menu, refreshes the tree label (only
        // when item is still the selected row) and shows the success popup.
        if (!item.compareToItem(originalSelectedItem)) {
            try {
                dataService.updateMenu(treeView.getRootMenus());
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
            if (item == getSelectedProductItem()) {
                treeView.update(item);  // to update label of current tree item
            }
            showSuccessPopup(ResManager.getInstance().getResources().getString("sett_products_update_successful"));
        }
        if (managePanes) {
            managePanes();
        }
    }

    /**
     * Breadth first: the list grows while it is walked by index, so each category's children are
     * appended and reached later. For a category A holding B and P, with B holding Q, the order is
     * A, B, P, Q.
     */
    private void applyVatToProductAndChildren(ProductMenuItem item, Double vat) {
        List<ProductMenuItem> itemsForChange = new CopyOnWriteArrayList<>();
        itemsForChange.add(item);

        for (int i = 0; i < itemsForChange.size(); i++) {
            ProductMenuItem productMenuItem = itemsForChange.get(i);
            productMenuItem.setVat(vat);

            if (productMenuItem.isCategory()) {
                itemsForChange.addAll(productMenuItem.getProducts());
            }
        }
    }

    /**
     * Picks the confirmation text and callback by the kind of row selected; a product or category
     * must have nesting level 0 or more. With nothing removable selected, a message is shown
     * instead.
     */
    @FXML
    private void removeItemBtnPressed() {
        if (getSelectedProductItem() != null && getSelectedProductItem().getNesting_level() >= 0) {
            String message = ResManager.getInstance().getResources().getString("sett_products_remove_confirm") + " " + getSelectedProductItem().getName() + "?";
            confirmPopup = PopupsFactory
                    .getInstance()
                    .getYesNoConfirmDialog(message,
                            ResManager.getInstance().getResources().getString("sett_products_remove_btn_ttl"),
                            ResManager.getInstance().getResources().getString("sett_products_cancel_btn_ttl"),
                            removeProductCallback);

            confirmPopup.show(Main.getInstance().getMainStage(), confirmPopup.getX(), confirmPopup.getY());
        } else if (getSelectedItem() instanceof Question) {
            String message = ResManager.getInstance().getResources().getString("sett_products_remove_confirm") + " " + getSelectedItem().getText() + "?";
            confirmPopup = PopupsFactory
                    .getInstance()
                    .getYesNoConfirmDialog(message,
                            ResManager.getInstance().getResources().getString("sett_products_remove_btn_ttl"),
                            ResManager.getInstance().getResources().getString("sett_products_cancel_btn_ttl"),
                            removeQuestionCallback);
            confirmPopup.show(Main.getInstance().getMainStage(), confirmPopup.getX(), confirmPopup.getY());
        } else if (getSelectedItem() instanceof Answer) {
            String message = ResManager.getInstance().getResources().getString("sett_products_remove_confirm") + " " + getSelectedItem().getText() + "?";
            confirmPopup = PopupsFactory
                    .getInstance()
                    .getYesNoConfirmDialog(message,
                            ResManager.getInstance().getResources().getString("sett_products_remove_btn_ttl"),
                            ResManager.getInstance().getResources().getString("sett_products_cancel_btn_ttl"),
                            removeAnswerCallback);
            confirmPopup.show(Main.getInstance().getMainStage(), confirmPopup.getX(), confirmPopup.getY());
        } else {
            showSuccessPopup(ResManager.getInstance().getResources().getString("sett_products_error_product_wasnt_selected"));
        }
    }

    /**
     * Removes the selected answer from its question, clears the selection, saves and refreshes the
     * tree at the parent question.
     */
    public void removeAnswer() {
        if (getSelectedItem() instanceof Answer) {
            Answer answer = (Answer) getSelectedItem();
            Question selAnswerParent = answer.getParent();
            selAnswerParent.getAnswers().remove(answer);
            treeView.getSelectionModel().clearSelection();

            try {
                dataService.updateMenu(treeView.getRootMenus());
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }

            treeView.update(selAnswerParent);
            managePanes();
        }
    }

    /**
     * The question is removed from whichever parent holds it, answer or product. If it has neither
     * kind of parent, nothing is removed, but the menu is still saved and the tree refreshed with
     * null.
     */
    public void removeQuestion() {
        if (getSelectedItem() instanceof Question) {
            Question question = (Question) getSelectedItem();
            MenuItem parentObject = null;

            if (question.isChildOfAnswer()) {
                Answer selQuestionParent = question.getParentAsAnswer();
                selQuestionParent.getQuestions().remove(question);
                parentObject = selQuestionParent;
            } else if (question.isChildOfProductMenuItem()) {
                ProductMenuItem selQuestionParent = question.getParentAsProductMenuItem();
                selQuestionParent.getQuestions().remove(question);
                parentObject = selQuestionParent;
            }

            treeView.getSelectionModel().clearSelection();


            try {
                dataService.updateMenu(treeView.getRootMenus());
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }

            treeView.update(parentObject);
            managePanes();
        }
    }

    /**
     * Lets the user pick a PNG or JPG for the selected product, makes a thumbnail, uploads files
     * to the couch file store and stores their ids on the item. A row with no parent is refused
     * with an error popup.
     */
    @FXML
    private void addImageToItem() throws IOException {
        CouchFileService couchFileService = new CouchFileService(dataService);
        ProductMenuItem selItem = getSelectedProductItem();
        ProductMenuItem selItemParent = getSelectedProductItemParent();

        if (selItem != null && selItemParent != null) {
            FileChooser fileChooser = new FileChooser();

            String lastFileChooserDirectoryPath = SettingsStorage.getInstance().getLastFileChooserDirectory();

            // Starts in the last directory used, if it still exists; a successful pick stores the
            // new directory in SettingsStorage and saves it.
            if (lastFileChooserDirectoryPath != null) {
                File dir = new File(lastFileChooserDirectoryPath);
                if (dir.exists() && dir.isDirectory()) {
                    fileChooser.setInitialDirectory(new File(lastFileChooserDirectoryPath));
                }
            }

            fileChooser.setTitle(ResManager.getInstance().getResources().getString("image_selection"));

            File imageFile = fileChooser.showOpenDialog(Main.getInstance().getMainStage());

            String logError = "Image for item '" + selItem.getName() + "' failed to be set: %s.";
            String popupError = ResManager.getInstance().getResources().getString("sett_products_error_wrong_file");

            if (imageFile == null) {
                log.error(String.format(logError, "user did not select any file"));
                return;
            }

            if (!imageFile.isFile()) {
                log.error(String.format(logError, "user did not select a file!"));
                return;
            }

            File dir = imageFile.getParentFile();

            if (dir != null) {
                SettingsStorage settingsStorage = SettingsStorage.getInstance();

                settingsStorage.setLastFileChooserDirectory(dir.getAbsolutePath());
                settingsStorage.save();
            }

            String extension = FilenameUtils.getExtension(imageFile.getName());

            // The extension check ignores case, so "PNG" and "jpg" both pass; anything else shows
            // popupError.
            if (!(extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg"))) {
                log.error(String.format(logError, "unsupported image format, use PNG or JPG images only"));
                PopupUtils.showErrorPopup(popupError, hld_visuals);
                return;
            }

            // Temporary files keep the original extension so Thumbnails writes in the source
            // format.
            File thumbnailFile = File.createTempFile("thumbnail", "." + extension);
            File largeFile = File.createTempFile("large", "." + extension);

            try {
                Thumbnails.of(imageFile).size(SettingsStorage.PRODUCT_IMAGE_THUMB_MAX_WIDTH, SettingsStorage.PRODUCT_IMAGE_THUMB_MAX_HEIGHT).keepAspectRatio(true).useOriginalFormat().allowOverwrite(true).toFile(thumbnailFile);
                Thumbnails.of(imageFile).size(SettingsStorage.PRODUCT_IMAGE_MAX_WIDTH, SettingsStorage.PRODUCT_IMAGE_MAX_HEIGHT).keepAspectRatio(true).useOriginalFormat().allowOverwrite(true).toFile(largeFile);
            } catch (Exception e) {
                log.error(String.format(logError, "image corrupted"));
                PopupUtils.showErrorPopup(String.format(
                        ResManager.getInstance().getResources().getString("sett_products_error_file_corrupted"),
                        imageFile.getName().substring(imageFile.getName().indexOf('.') + 1)

                ), hld_visuals);
                return;
            }

            Image image = new Image(thumbnailFile.toURI().toString());

            // The thumbnail is loaded as a JavaFX image; a zero width or height counts as an
            // invalid file.
            if (image.getHeight() == 0 || image.getWidth() == 0) {
                log.error(String.format(logError, "invalid image"));
                PopupUtils.showErrorPopup(popupError, hld_visuals);
            } else {
                String oldImageFileId = selItem.getThumbImage();
                String largeImageFileId = selItem.getImage();

                String thumbnailCouchFileId;
                String imageCouchFileId;

                // New files are uploaded before the old ids are deleted, so a failed upload
                // returns with the item's previous image ids unchanged.
                try {
                    thumbnailCouchFileId = couchFileService.uploadFile(thumbnailFile, true);
                    imageCouchFileId = couchFileService.uploadFile(imageFile, true);

                    if (oldImageFileId != null) {
                        couchFileService.deleteFile(oldImageFileId);
                    }

                    if (largeImageFileId != null) {
                        couchFileService.deleteFile(largeImageFileId);
                    }
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    PopupUtils.showErrorPopup("Could not upload file to local storage!", hld_visuals);
                    return;
                }
                // Only after uploads succeed are the button and item updated and the menu saved.
                changeImageButtonImage(image);

                selItem.setThumbImage(thumbnailCouchFileId);
                selItem.setImage(imageCouchFileId);
                try {
                    dataService.updateMenu(treeView.getRootMenus());
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
                treeView.update(selItem);

                log.debug("Image for item '" + selItem.getName() + "' successfully set " +
                        "(thumb file size: " + thumbnailFile.length() + ", image file size: " + imageFile.length() + ").");

                showSuccessPopup(ResManager.getInstance().getResources().getString("sett_products_update_successful"));
            }
        } else {
            PopupUtils.showErrorPopup(ResManager.getInstance().getResources().getString("sett_products_error_product_wasnt_selected"), hld_visuals);
        }
    }

    /**
     * Deletes whichever of the thumbnail and full image ids are set, clears them on the item,
     * resets the button, saves and refreshes the tree.
     */
    @FXML
    private void removeImageFromItem() {
        CouchFileService couchFileService = new CouchFileService(dataService);
        ProductMenuItem selItem = getSelectedProductItem();

        if (selItem == null) {
            return;
        }

        String thumbImageId = selItem.getThumbImage();
        String fullImageId = selItem.getImage();

        if (thumbImageId != null) {
            couchFileService.deleteFile(thumbImageId);
            selItem.setThumbImage(null);
        }

        if (fullImageId != null) {
            couchFileService.deleteFile(fullImageId);
            selItem.setImage(null);
        }

        changeImageButtonImage(null);

        try {
            dataService.updateMenu(treeView.getRootMenus());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        treeView.update(selItem);

        showSuccessPopup(ResManager.getInstance().getResources().getString("sett_products_update_successful"));
    }

    /**
     * Null shows the text-and-icon add button and takes the remove button out of the stack; any
     * image, emptyImage included, becomes the graphic and puts the remove button in the top-right
     * corner. The contains checks keep the remove button from being added twice.
     */
    private void changeImageButtonImage(Image im) {
        if (im == null) {
            btn_add_image.setGraphic(null);
            btn_add_image.setText(ResManager.getInstance().getResources().getString("sett_remarks_image_btn_title"));
            FxStyle.from(btn_add_image)
                    .add("icon_image_add", "icon_position_5", "icon_text_padding_24", "icon_size_20");
            if (stack_add_image.getChildren().contains(btn_remove_image)) {
                stack_add_image.getChildren().remove(btn_remove_image);
            }
        } else {
            productImageView.setImage(im);
            btn_add_image.setGraphic(productImageView);
            btn_add_image.setContentDisplay(ContentDisplay.CENTER);
            FxStyle.from(btn_add_image)
                    .remove("icon_image_add", "icon_position_5", "icon_text_padding_24", "icon_size_20");
            btn_add_image.setText(null);

            if (!stack_add_image.getChildren().contains(btn_remove_image)) {
                StackPane.setAlignment(btn_remove_image, Pos.TOP_RIGHT);
                stack_add_image.getChildren().add(btn_remove_image);
            }
        }
    }

    private void showSuccessPopup(String text) {
        // The popup appears at the top-left of scroll_printers, converted to screen coordinates by
        // adding the window position.
        final Scene scene = scroll_printers.getScene();
        final Window window = scene.getWindow();
        final Point2D pointOfNode = scroll_printers.localToScene(0.0, 0.0);
        final double x = pointOfNode.getX();
        final double y = pointOfNode.getY();
        Text txt = new Text(text);
        txt.setStyle("-fx-font-size:20;-fx-font-weight:bold");
        // a scene is needed so the text gets its style applied before measuring
        new Scene(new Group((txt)));
        txt.snapshot(null, null);
        // Width is the measured text width times 1.5: text 200 pixels wide gives 300, which is
        // then added to the popup's own width.
        double width = txt.getLayoutBounds().getWidth() * 1.5;
        successPopup = PopupsFactory.getInstance().getSuccessPopUpLabel(text, width);
        successPopup.setWidth(width + successPopup.getWidth());
        PopupsFactory.getInstance().setAutohidePopup(successPopup);
        successPopup.show(Main.getInstance().getMainStage(), x + window.getX(), y + window.getY());
    }

    /**
     * Hides the success, confirm and parent popups if they exist.
     */
    @Override
    public void onClose() {
        Utils.hidePopupIfNotNull(successPopup);
        Utils.hidePopupIfNotNull(confirmPopup);
        Utils.hidePopupIfNotNull(parentDialog);
    }

    /**
     * Fills every part of the pane from item, or clears and disables them for null; parentItem
     * only feeds the parent label.
     */
    private void setEditpane(ProductMenuItem item, ProductMenuItem parentItem) {
        setImage(item);
        setProductName(item);
        setCustomPrice(item);
        setDescription(item);
        setHideSelfService(item);
        setProductPrice(item);
        setVat(item);
        setCode(item);
        setLabels(item, parentItem);
        setKitchenNotes(item);

        printers_view.setDisable(item == null);
        vb_crutch.setDisable(item == null);
        colorPicker.setWebColorStr(item == null ? null : item.getColor());
    }

    /**
     * Categories and empty selections disable the image button. A product with a thumbnail id
     * loads the file through FileCache on the common executor and applies the image, or emptyImage
     * on failure, through a PlatformExecutor.
     */
    private void setImage(ProductMenuItem item) {
        if (item == null || item.isCategory()) {
            btn_add_image.setDisable(true);
            changeImageButtonImage(emptyImage);
        } else {
            btn_add_image.setDisable(false);
            String imageFileId = item.getThumbImage();
            if (Utils.isNullOrEmpty(imageFileId)) {
                changeImageButtonImage(null);
            } else {
                if (downloadImageThread != null) {
                    downloadImageThread.interrupt();
                }
                ListenableFuture<Image> future = TasksManager.getInstance().getCommonExecutorService().submit(new Callable<Image>() {
                    @Override
                    public Image call() throws Exception {
                        File file = Utils.getCouchFileFromFileCache(imageFileId, new CouchFileService(dataService), FileCache.getInstance());
                        return new Image(file.toURI().toString(), true);
                    }

                });
                Futures.addCallback(future, new FutureCallback<Image>() {
                    @Override
                    public void onSuccess(@Nullable Image result) {
                        changeImageButtonImage(result);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        log.warn(t.getMessage(), t);
                        changeImageButtonImage(emptyImage);
                    }
                }, new PlatformExecutor());
            }
        }
    }

    /**
     * The checkbox is active only for products; for null or categories it is also unchecked.
     */
    private void setCustomPrice(ProductMenuItem item) {
        boolean disabled = item == null || item.isCategory();
        chk_custom_price.setDisable(disabled);
        chk_custom_price.setSelected(!disabled && item.isCustomPriceEnabled());
    }

    /**
     * Disabled fields show "0.0"; for a custom-price product that text is what updateItem parses,
     * so a save from the pane stores price 0.
     */
    private void setProductPrice(ProductMenuItem item) {
        boolean disabled = item == null || item.isCategory() || item.isCustomPriceEnabled();
        txf_prc.setDisable(disabled);
        txf_prc.setText(disabled ? "0.0" : String.valueOf(item.getPriceDbl()));
    }

    private void setProductName(ProductMenuItem item) {
        txf_nme.setDisable(item == null);
        txf_nme.setText(item == null ? "" : item.getName());
    }

    private void setDescription(ProductMenuItem item) {
        txf_dsc.setDisable(item == null);
        txf_dsc.setText(item == null ? "" : item.getProduct_description());
    }

    private void setHideSelfService(ProductMenuItem item) {
        chk_hide_selfservice.setDisable(item == null);
        chk_hide_selfservice.setSelected(item != null && item.isHiddenFromSelfService());
    }

    /**
     * A product shows its own VAT, zero when unset. A category shows the VAT shared by all its
     * children or an empty field when they differ or it has none: children at 21 and 21 show
     * "21.0", at 21 and 9 show "".
     */
    private void setVat(ProductMenuItem item) {
        if (item == null) {
            txf_vat.setDisable(true);
            txf_vat.setText("0.0");
        } else {
            txf_vat.setDisable(false);
            if (item.isCategory()) {
                Double lastProductVat = item.getProducts().size() > 0 ? item.getProducts().get(0).getVatOrZero() : null;
                for (ProductMenuItem product : item.getProducts()) {
                    if (!Double.valueOf(product.getVatOrZero()).equals(lastProductVat)) {
                        lastProductVat = null;
                        break;
                    }
                }
                txf_vat.setText(lastProductVat != null ? String.valueOf(lastProductVat) : "");
            } else {
                txf_vat.setText(String.valueOf(item.getVatOrZero()));
            }
        }
    }

    /**
     * Products show their code; categories and empty selections clear and disable the field.
     */
    private void setCode(ProductMenuItem item) {
        if (item == null || item.isCategory()) {
            txf_code.setDisable(true);
            txf_code.setText("");
        } else {
            txf_code.setDisable(false);
            txf_code.setText(item.getCode());
        }
    }

    /**
     * Switches the name and description labels between product and category wording; the parent
     * label shows the parent name from nesting level 1 down, otherwise a message, and is disabled
     * when there is no parent.
     */
    private void setLabels(ProductMenuItem item, ProductMenuItem parentItem) {
        if (item == null) {
            lbl_prnt_val.setDisable(true);
            lbl_prnt_val.setText("");
        } else {
            if (!item.isCategory()) {
                lbl_nme.setText(R.string("sett_products_name_lbl_product"));
                lbl_dsc.setText(R.string("sett_products_descr_lbl_product"));
                lbl_code.setDisable(false);
            } else {
                lbl_nme.setText(R.string("sett_products_name_lbl_category"));
                lbl_dsc.setText(R.string("sett_products_descr_lbl_category"));
                lbl_code.setDisable(true);
            }
            if (parentItem != null) {
                lbl_prnt_val.setText(item.getNesting_level() > 0 ? parentItem.getName() : R.string("sett_products_nesting_lbl_msg"));
                lbl_prnt_val.setDisable(false);
            } else {
                lbl_prnt_val.setText(R.string("sett_products_nesting_lbl_msg"));
                lbl_prnt_val.setDisable(true);
            }

        }
    }

    /**
     * Kitchen notes are edited only for products; categories and empty selections clear and
     * disable the field.
     */
    private void setKitchenNotes(ProductMenuItem item) {
        if (item == null || item.isCategory()) {
            kitchenNotes.setDisable(true);
            kitchenNotes.setText("");
        } else {
            kitchenNotes.setDisable(false);
            kitchenNotes.setText(item.getKitchenNotes());
        }
    }

    private void updateCurrency() {
        lbl_curr.setText(FormatterUtils.getCurrencySymbol(SettingsStorage.getInstance()));
    }

    /**
     * Sets editedItem and the printer view to the selected product, and stores a clone as the
     * baseline updateItem compares against; other row kinds clear both.
     */
    private void setSelItem() {
        ProductMenuItem item = getSelectedItem() instanceof ProductMenuItem ? (ProductMenuItem) getSelectedItem() : null;
        printers_view.menuItemProperty().setValue(item);
        editedItem = item;
        if (item == null) {
            originalSelectedItem = null;
        } else {
            originalSelectedItem = item.clone();
        }
    }

    /**
     * A confirmed removal deletes the selected product or category; the popup is hidden first in
     * every case.
     */
    public final DialogCallback<Integer> removeProductCallback = new DialogCallback<Integer>() {
        @Override
        public void onInputFinish(Integer value) {
            confirmPopup.hide();
            if (value == ConfirmPopupController.CONFIRM_CALLBACK) {
                removeItem();
            }
        }

        @Override
        public void onInputCancel() {
            confirmPopup.hide();
        }
    };

    private final DialogCallback<Integer> removeQuestionCallback = new DialogCallback<Integer>() {
        @Override
        public void onInputFinish(Integer value) {
            confirmPopup.hide();
            if (value == ConfirmPopupController.CONFIRM_CALLBACK) {
                removeQuestion();
            }
        }

        @Override
        public void onInputCancel() {
            confirmPopup.hide();
        }
    };

    private final DialogCallback<Integer> removeAnswerCallback = new DialogCallback<Integer>() {
        @Override
        public void onInputFinish(Integer value) {
            confirmPopup.hide();
            if (value == ConfirmPopupController.CONFIRM_CALLBACK) {
                removeAnswer();
            }
        }

        @Override
        public void onInputCancel() {
            confirmPopup.hide();
        }
    };

    /**
     * Deletes the full image file if one is set, unlinks the item from the root list (matched by
     * uuid) or from its parent, saves, then clears the selection so managePanes leaves only an
     * empty pane.
     */
    private void removeItem() {
        CouchFileService couchFileService = new CouchFileService(dataService);
        ProductMenuItem selItem = getSelectedProductItem();
        ProductMenuItem selItemParent = getSelectedProductItemParent();
        assert selItem != null;
        if (selItem.getImage() != null && !selItem.getImage().isEmpty()) {
            couchFileService.deleteFile(selItem.getImage());
        }
        if (selItemParent == null) {
            List<ProductMenuItem> items = treeView.getRootMenus();
            for (Iterator<ProductMenuItem> i = items.iterator(); i.hasNext(); ) {
                ProductMenuItem item = i.next();
                if (item.getUuid().compareTo(selItem.getUuid()) == 0) {
                    i.remove();
                    break;
                }
            }
            try {
                dataService.updateMenu(items);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        } else {
            selItemParent.getProducts().remove(selItem);
            try {
                dataService.updateMenu(treeView.getRootMenus());
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
        }

        treeView.getSelectionModel().clearSelection();
        treeView.update((MenuItem) null);

        managePanes();

        showSuccessPopup(ResManager.getInstance().getResources().getString("sett_products_remove_successful"));
    }

    /**
     * Collects ancestor names nearest first, then reverses them: for product P in category B
     * inside A, addParent yields B, A and the result is A, B.
     */
    private List<String> getParentsList(ProductMenuItem item) {
        ArrayList<String> parents = new ArrayList<>();
        addParent(parents, treeView.getRootMenus(), item);
        Collections.reverse(parents);
        return parents;
    }

    /**
     * When a list contains targetItem, that owner's name is added and the search restarts from the
     * roots for the owner; for nested targets it also descends into each child list.
     */
    private void addParent(ArrayList<String> parents, List<ProductMenuItem> itemsPassed, ProductMenuItem targetItem) {
        for (ProductMenuItem item : itemsPassed) {
            if (item.getProducts() != null) {
                if (item.getProducts().contains(targetItem)) {
                    parents.add(item.getName());
                    addParent(parents, treeView.getRootMenus(), item);
                }
                if (targetItem.getNesting_level() > 0) addParent(parents, item.getProducts(), targetItem);
            }
        }
    }


    /**
     * Returns an empty string when there is no clash. Checks run only when the name changes and
     * the item has a parent; categories clash only with sibling categories, products with any
     * product anywhere in the menu.
     */
    private String getDuplicateNameError(ProductMenuItem item, String newName) {
        Utils.requireNonNull(item, newName);
        Utils.requireNonEmpty(newName);
        String result = "";

        if (!newName.equals(item.getName()) && item.getParent() != null) {
            if (item.isCategory()) {
                ProductMenuItem parent = (ProductMenuItem) item.getParent();
                Utils.requireNonNull(parent);
                if (parent.hasChildCategoryWithName(newName)) {
                    result = R.string("duplicate_category_name");
                }
            } else if (recursiveFindDuplicate(treeView.getRootMenus(), newName)) {
                result = R.string("duplicate_product_name");
            }
            return result;
        }
        return result;
    }

    private boolean verifyInput() {
        return verifyInput(getSelectedProductItem());
    }

    /**
     * Checks in order: price parses, product code is empty or exactly three digits and not used by
     * another product, VAT is empty or parses, name is not empty, name has no duplicate. The first
     * failure shows a popup at its field and returns false.
     */
    private boolean verifyInput(ProductMenuItem item) {
        try {
            Double.parseDouble(txf_prc.getText());
        } catch (NumberFormatException e) {
            PopupUtils.showErrorPopup(R.string("sett_products_msg_error_price"), txf_prc);
            return false;
        }

        if (!item.isCategory()) {
            String code = txf_code.getText();
            if (code != null && !code.isEmpty()) {
                // "042" passes and "42" or "0421" fail; the match is by digits only, so leading
                // zeros count.
                if (!code.matches("^\\d{3}$")) {
                    lastErrorPopup = PopupUtils.showErrorPopup(R.string("sett_products_msg_code_invalid"), txf_code);
                    return false;
                }
                Optional<ProductMenuItem> optionalNeedle = Optional.fromNullable(ProductMenuItem.getProductMenuItemByCode(code, treeView.getRootMenus()));
                if (optionalNeedle.isPresent()) {
                    ProductMenuItem needle = optionalNeedle.get();
                    if (needle != item) {
                        lastErrorPopup = PopupUtils.showErrorPopup(MessageFormat.format(R.string("sett_products_msg_code_used"), needle.getName()), txf_code);
                        return false;
                    }
                }

            }
        }
        try {
            if (!txf_vat.getText().isEmpty()) {
                Double.parseDouble(txf_vat.getText());
            }
        } catch (NumberFormatException e) {
            PopupUtils.showErrorPopup(R.string("sett_products_msg_error_vat"), txf_vat);
            return false;
        }

        if (Utils.isNullOrEmpty(txf_nme.getText())) {
            PopupUtils.showErrorPopup(R.string("name_require"), txf_nme);
            return false;
        }
        String duplicateNameError = getDuplicateNameError(item, txf_nme.getText());
        if (!Utils.isNullOrEmpty(duplicateNameError)) {
            lastErrorPopup = PopupUtils.showErrorPopup(duplicateNameError, txf_nme);
            return false;
        }
        return true;
    }

    /**
     * Searches every product in the tree under items, descending into categories, and reports
     * whether any has exactly the name expected; category names are not compared.
     */
    private boolean recursiveFindDuplicate(List<ProductMenuItem> items, String expected) {
        boolean result = false;
        for (ProductMenuItem item : items) {
            if (item.isCategory()) {
                result |= recursiveFindDuplicate(item.getProducts(), expected);
            } else {
                result |= expected.equals(item.getName());
            }
        }
        return result;
    }


    /**
     * Creates the new entry through ProductMenuItem.create and gives it its first free PC and
     * mobile grid cells inside parentItem.
     */
    private ProductMenuItem getDefaultProductMenuItem(ProductMenuItem parentItem, String type, ResourcesFacade resources) {
        boolean isCategory = !TYPE_PRODUCT.equals(type);

        ProductMenuItem result = ProductMenuItem.create(parentItem, isCategory, resources, SettingsStorage.getInstance());
        setupMatrixPositions(result, parentItem);
        setupMobileMatrixPositions(result, parentItem);

        return result;
    }

    /**
     * Turns each other product's position for place into a cell index y × menuHCount + x, skipping
     * products without a full position and the item itself. With a row width of 6, x 2 and y 1
     * gives index 8.
     */
    private List<Integer> getOccupied(ProductMenuItem item, List<ProductMenuItem> products, int menuHCount, ProductMenuItem.Place place) {
        List<Integer> results = Lists.newArrayList();

        for (ProductMenuItem product : products) {
            if (!item.compareToItem(product)) {
                ProductMenuItem.Position position = product.getPosition(place);
                if (Utils.isAllNonNull(position, position.getX(), position.getY()))
                    results.add(position.getY() * menuHCount + position.getX());
            }
        }
        return results;
    }

    /**
     * Moving is offered only for items below the top level whose current pane input is valid.
     */
    @FXML
    private void parentCategoryPressed() {
        ProductMenuItem selItem = getSelectedProductItem();
        ProductMenuItem selItemParent = getSelectedProductItemParent();

        if (selItem != null && selItemParent != null && selItem.getNesting_level() > 0 && verifyInput()) {
            parentDialog = PopupsFactory.getInstance().getParentPopupDialog(parentCategoryCallback);
            parentDialog.show(Main.getInstance().getMainStage(),
                    parentDialog.getX(), parentDialog.getY());
        }
    }

    /**
     * A chosen target moves the selected item under it; cancelling or finishing hides the dialog.
     */
    public final DialogCallback<ProductMenuItem> parentCategoryCallback = new DialogCallback<ProductMenuItem>() {
        @Override
        public void onInputFinish(ProductMenuItem item) {
            if (item != null && getSelectedProductItemParent() != null)
                swapParents(item);
            if (parentDialog != null)
                parentDialog.hide();
        }

        @Override
        public void onInputCancel() {
            if (parentDialog != null)
                parentDialog.hide();
        }
    };

    /**
     * Depth-first search for the tree node that compareToItem matches, so the dialog's choice is
     * resolved to the live node inside treeView.getRootMenus().
     */
    private static ProductMenuItem getNewParent(List<ProductMenuItem> items, ProductMenuItem targetItem) {
        for (ProductMenuItem item : items) {
            if (item.compareToItem(targetItem)) return item;
            if (item.getProducts() != null) {
                ProductMenuItem result = getNewParent(item.getProducts(), targetItem);
                if (result != null)
                    return result;
            }
        }
        return null;
    }


    /**
     * Moves the selected item to the chosen parent unless that is already its parent, the new
     * parent has a child with the same name, or it is full.
     */
    private void swapParents(ProductMenuItem itemPassed) {
        if (itemPassed.compareToItem(getSelectedProductItemParent())) {
            return;
        }
        // Math.min(42, 25) − 2 evaluates to 23, the same count as MAX_PRODUCT_IN_CAT.
        final int maxMenuItems = Math.min(42, 25) - 2;

        ProductMenuItem selItem = getSelectedProductItem();
        ProductMenuItem selItemParent = getSelectedProductItemParent();
        ProductMenuItem newItemParent = getNewParent(treeView.getRootMenus(), itemPassed);

        assert newItemParent != null;
        if (newItemParent.hasChildProductMenuItemWithSameNameAs(selItem)) {
            PopupUtils.showErrorPopup(ResManager.getInstance().getResources()
                    .getString("sett_products_selected_parent_has_item_with_same_name"), scroll_printers);
            return;
        }
        if (newItemParent.getProducts().size() >= maxMenuItems) {
            PopupUtils.showErrorPopup(ResManager.getInstance().getResources()
                    .getString("sett_products_selected_parent_not_exist_or_full"), scroll_printers);
            return;
        }

        // Grid cells are found inside the new parent before the move, so the item gets free cells
        // there.
        selItem = setupMatrixPositions(selItem, newItemParent);
        selItem = setupMobileMatrixPositions(selItem, newItemParent);
        assert selItemParent != null;
        selItemParent.getProducts().remove(selItem);
        newItemParent.getProducts().add(selItem);
        assert selItem != null;
        selItem.setParent(newItemParent);
        selItemParent = newItemParent;

        Collections.sort(selItemParent.getProducts(),
                ProductMenuItem.getAlphabetComparator(treeView.getRootMenus(), false));

        try {
            dataService.updateMenu(treeView.getRootMenus());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        // The moved item is reselected before the tree refresh so the panes rebuild around it.
        treeView.setSelectedObject(selItem);
        treeView.update(selItem);

        managePanes();
        showSuccessPopup(ResManager.getInstance().getResources().getString("sett_products_parents_successfuly_swap"));
    }

    /**
     * Saves the pane only when a field loses focus, not when it gains it.
     */
    private ChangeListener<Boolean> getTextFieldFocusListener() {
        return new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    return;
                }
                updateSelectedItem();
            }
        };
    }

    /**
     * Saves on Enter released; other keys are ignored.
     */
    private EventHandler<KeyEvent> getTextFieldEnterKeyListener() {
        return new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode() != KeyCode.ENTER) {
                    return;
                }
                updateSelectedItem();
            }
        };
    }

    /**
     * Selected value when it is a product or category, otherwise null.
     */
    private ProductMenuItem getSelectedProductItem() {
        if (treeView.getSelectionModel().getSelectedItem() != null) {
            MenuItem item = treeView.getSelectionModel().getSelectedItem().getValue();
            if (item instanceof ProductMenuItem) {
                return (ProductMenuItem) item;
            }
        }
        return null;
    }

    /**
     * Parent of the selected product or category, cast to ProductMenuItem; null for no selection
     * or other row kinds.
     */
    private ProductMenuItem getSelectedProductItemParent() {
        if (treeView.getSelectionModel().getSelectedItem() != null) {
            MenuItem item = treeView.getSelectionModel().getSelectedItem().getValue();
            if (item instanceof ProductMenuItem) {
                return (ProductMenuItem) item.getParent();
            }
        }
        return null;
    }

    private Answer getSelectedAnswer() {
        if (treeView.getSelectionModel().getSelectedItem() != null) {
            MenuItem item = treeView.getSelectionModel().getSelectedItem().getValue();
            if (item instanceof Answer) {
                return (Answer) item;
            }
        }
        return null;

    }

    /**
     * Writes the menu into one HSSF sheet, one row per category, product, question and answer, in
     * depth-first order under a translated header row.
     */
    @SuppressWarnings("PackageVisibleField")
    private static class MenuExporter {

        private final List<ProductMenuItem> rootItems;
        private static final int TYPE_COL = 0, PARENT_COL = 1, NAME_COL = 2, DESC_COL = 3, CODE_COL = 4, PRICE_COL = 5, VAR_COL = 6, TAX_COL = 7;

        private Workbook workbook = null;
        private Sheet sheet = null;
        private int rowNum = 0;

        public MenuExporter(List<ProductMenuItem> rootItems) {
            this.rootItems = rootItems;
        }

        /**
         * rowNum is reset so each call starts at row 0. The file is written to the reports
         * directory under a name from ReportUtils, and the workbook and sheet fields are cleared
         * afterwards.
         */
        public File export() throws IOException {

            workbook = new HSSFWorkbook();
            sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(R.string("menu_export_sheet_name")));

            rowNum = 0;

            Row header = createRow();
            header.createCell(TYPE_COL).setCellValue(R.string("type"));
            header.createCell(PARENT_COL).setCellValue(R.string("parent"));
            header.createCell(NAME_COL).setCellValue(R.string("name"));
            header.createCell(DESC_COL).setCellValue(R.string("description"));
            header.createCell(CODE_COL).setCellValue(R.string("code"));
            header.createCell(PRICE_COL).setCellValue(R.string("price"));
            header.createCell(VAR_COL).setCellValue(R.string("variable_price_q"));
            header.createCell(TAX_COL).setCellValue(R.string("tax"));

            for (ProductMenuItem product : rootItems) {
                exportProductMenuItem(product);
            }

            File reportsDirectory = ReportUtils.createReportsDirectoryIfNotExists();
            File reportFile = new File(reportsDirectory, ReportUtils.constructReportFilename("menu", ".xls"));

            try (FileOutputStream fileOut = new FileOutputStream(reportFile)) {
                workbook.write(fileOut);
            }

            sheet = null;
            workbook = null;

            return reportFile;
        }

        /**
         * Each call takes the next row index, so rows follow call order.
         */
        private Row createRow() {
            return sheet.createRow(rowNum++);
        }

        /**
         * Categories recurse into their products; plain products continue into their questions.
         * The type cell is filled last, once the kind is known.
         */
        private void exportProductMenuItem(ProductMenuItem productMenuItem) {
            Row row = createRow();
            if (productMenuItem.getParent() != null) {
                row.createCell(PARENT_COL).setCellValue(productMenuItem.getParent().getText());
            }
            row.createCell(NAME_COL).setCellValue(productMenuItem.getText());
            row.createCell(DESC_COL).setCellValue(productMenuItem.getProduct_description());
            row.createCell(CODE_COL).setCellValue(productMenuItem.getCode());
            row.createCell(PRICE_COL).setCellValue(productMenuItem.getPriceDbl());
            if (productMenuItem.isCustomPriceEnabled()) {
                row.createCell(VAR_COL).setCellValue(R.string("yes"));
            } else {
                row.createCell(VAR_COL).setCellValue(R.string("no"));
            }
            // VAT is read through getVatOrZero, as in the UI, so a missing VAT is exported as 0.
            row.createCell(TAX_COL).setCellValue(productMenuItem.getVatOrZero());
            if (productMenuItem.getProducts() != null) {
                row.createCell(TYPE_COL).setCellValue(R.string("category"));
                for (ProductMenuItem product : productMenuItem.getProducts()) {
                    exportProductMenuItem(product);
                }
            } else {
                row.createCell(TYPE_COL).setCellValue(R.string("item"));
                if (productMenuItem.getQuestions() != null) {
                    for (Question question : productMenuItem.getQuestions()) {
                        exportQuestion(question);
                    }
                }
            }
        }

        /**
         * Writes the question's row, then one row per answer, each of which may nest further
         * questions.
         */
        private void exportQuestion(Question question) {
            Row row = createRow();
            row.createCell(TYPE_COL).setCellValue(R.string("question"));
            if (question.getParent() != null) {
                row.createCell(PARENT_COL).setCellValue(question.getParent().getText());
            }
            row.createCell(NAME_COL).setCellValue(question.getText());
            if (question.getAnswers() != null) {
                for (Answer answer : question.getAnswers()) {
                    exportAnswer(answer);
                }
            }
        }

        /**
         * The price column holds the answer's cost; nested questions follow directly under the
         * answer.
         */
        private void exportAnswer(Answer answer) {
            Row row = createRow();
            row.createCell(TYPE_COL).setCellValue(R.string("answer"));
            if (answer.getParent() != null) {
                row.createCell(PARENT_COL).setCellValue(answer.getParent().getText());
            }
            row.createCell(NAME_COL).setCellValue(answer.getText());
            row.createCell(PRICE_COL).setCellValue(answer.getCostDbl());
            if (answer.getQuestions() != null) {
                for (Question question : answer.getQuestions()) {
                    exportQuestion(question);
                }
            }
        }
    }

    /**
     * Picks the first free mobile grid cell for item under parentItem and returns item, or null
     * when there is no parent or no cell was set. Cells taken by sibling products and by mobile
     * links both count as occupied.
     */
    private ProductMenuItem setupMobileMatrixPositions(ProductMenuItem item, ProductMenuItem parentItem) {
        Utils.requireNonNull(item);
        if (parentItem == null) {
            return null;
        }
        int menuHCount = SettingsStorage.DEFAULT_MOBILE_MENU_HCOUNT;
        int menuVCount = SettingsStorage.DEFAULT_MOBILE_MENU_VCOUNT;
        int menu_func_count;

        ProductMenuItem.Place place;
        List<Integer> occupiedButtons;
        // A parent with negative nesting level uses the home layout from BaseOrderManager and
        // starts at cell 0; deeper parents reserve the first MENU_FUNCTIONALITY_BUTTONS_COUNT
        // cells.
        if (parentItem.getNesting_level() < 0) {
            menu_func_count = 0;
            place = ProductMenuItem.Place.MOB_HOME;
            occupiedButtons = getOccupied(item, BaseOrderManager.getHomeMobileMatrix(parentItem.getProducts()), menuHCount, place);
        } else {
            place = ProductMenuItem.Place.MOB_CAT;
            menu_func_count = SettingsStorage.MENU_FUNCTIONALITY_BUTTONS_COUNT;
            occupiedButtons = getOccupied(item, parentItem.getProducts(), menuHCount, place);
        }

        List<ProductMenuLink> links = parentItem.getLinks().get(ProductMenuItem.MenuType.MOBILE);
        if (links != null) {
            for (ProductMenuLink link : links) {
                occupiedButtons.add(link.getPosition().getRow() * menuHCount + link.getPosition().getColumn());
            }
        }

        // Index i maps to x = i mod width and y = i ÷ width: with width 4, index 6 gives x 2, y 1.
        // When every cell is taken, the item keeps its previous position.
        for (int i = menu_func_count; i < menuVCount * menuHCount; i++) {
            if (!occupiedButtons.contains(i)) {
                item.setPosition(i % menuHCount, i / menuHCount, place);
                break;
            }
        }

        if (Utils.isAnyNull(item.getPosition(place).getX(), item.getPosition(place).getY())) {
            return null;
        }
        return item;
    }

    /**
     * Same search as setupMobileMatrixPositions, but with the PC grid size, PC links and the
     * PC_HOME and PC_CAT places.
     */
    private ProductMenuItem setupMatrixPositions(ProductMenuItem item, ProductMenuItem parentItem) {
        Utils.requireNonNull(item);
        if (parentItem == null) {
            return null;
        }
        int menuHCount = SettingsStorage.DEFAULT_MENU_HCOUNT;
        int menuVCount = SettingsStorage.DEFAULT_MENU_VCOUNT;
        int menu_func_count;

        ProductMenuItem.Place place;
        Collection<Integer> occupiedButtons;
        if (parentItem.getNesting_level() < 0) {
            menu_func_count = 0;
            place = ProductMenuItem.Place.PC_HOME;
            occupiedButtons = getOccupied(item, BaseOrderManager.getHomeMatrix(parentItem.getProducts()), menuHCount, place);
        } else {
            place = ProductMenuItem.Place.PC_CAT;
            menu_func_count = SettingsStorage.MENU_FUNCTIONALITY_BUTTONS_COUNT;
            occupiedButtons = getOccupied(item, parentItem.getProducts(), menuHCount, place);
        }

        List<ProductMenuLink> links = parentItem.getLinks().get(ProductMenuItem.MenuType.PC);
        if (links != null) {
            for (ProductMenuLink link : links) {
                occupiedButtons.add(link.getPosition().getRow() * menuHCount + link.getPosition().getColumn());
            }
        }

        for (int i = menu_func_count; i < menuVCount * menuHCount; i++) {
            if (!occupiedButtons.contains(i)) {
                item.setPosition(i % menuHCount, i / menuHCount, place);
                break;
            }
        }

        if (Utils.isAnyNull(item.getPosition(place).getX(), item.getPosition(place).getY())) {
            return null;
        }
        return item;
    }


}
