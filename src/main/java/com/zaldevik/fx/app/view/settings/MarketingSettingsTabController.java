/*
 * Backs a settings tab with three panels: general (restaurant slogan and logo), promotions (a
 * product tree and a table of promoted items) and printout (five header and five footer lines plus
 * a print-logo checkbox). initialize loads the restaurant details from the data service into the
 * fields, builds the promotion table, registers listeners and then shows the general panel. Two
 * Pending trackers watch the slogan and the ten printout fields. The panel buttons check them
 * before switching and hand the switch callback to leaveToPage when edits are unsaved, and leave()
 * forwards to them. Promotions are created or edited in a popup whose callback expands a product
 * group into per-product promotions, saves them and refreshes the table through update().
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.FormatterUtils;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.PromotionItem;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.api.services.CouchFileService;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.FileCache;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.customviews.TopBarView;
import com.zaldevik.fx.app.view.customviews.treeviews.ProductsTreeView;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketingSettingsTabController implements Initializable, Preservable {

    private static final Logger log = LoggerFactory.getLogger(MarketingSettingsTabController.class);

    @FXML
    private Button btn_edit;
    @FXML
    private Button btn_remove;
    @FXML
    private Button btn_save;
    @FXML
    private TextField restaurantSlogan;
    @FXML
    private ImageView restaurant_icon;
    @FXML
    private TableView table_promoted_info;
    @FXML
    private Button btn_add;
    @FXML
    private ProductsTreeView treeView;
    @FXML
    private GridPane promo_settings;
    @FXML
    private GridPane general_settings;
    @FXML
    private GridPane printout_settings;
    @FXML
    private Button btn_general;
    @FXML
    private Button btn_promo;
    @FXML
    private Button btn_printout;

    @FXML
    private TextField headerFirstLine;
    @FXML
    private TextField headerSecondLine;
    @FXML
    private TextField headerThirdLine;
    @FXML
    private TextField headerFourthLine;
    @FXML
    private TextField headerFifthLine;
    @FXML
    private TextField footerFirstLine;
    @FXML
    private TextField footerSecondLine;
    @FXML
    private TextField footerThirdLine;
    @FXML
    private TextField footerFourthLine;
    @FXML
    private TextField footerFifthLine;
    @FXML
    private CheckBox print_logo;

    @FXML
    private Label lbl_save;

    /**
     * Popup last opened by the add or edit button. promoteCallback hides it, so it must be
     * assigned before the popup can finish.
     */
    private Popup promoteDialog;
    /**
     * Promotion targeted by the edit and remove buttons, set by a row click or by update(). While
     * it is null both buttons do nothing.
     */
    private PromotionItem selectedPromotionItem;
    /**
     * Backing list of table_promoted_info. update() refills it in place, so the table keeps the
     * same list object.
     */
    private ObservableList<PromotionItem> defPromotionItems;

    /**
     * Panel currently shown. It starts at NONE, so the first generalBtnPressed call from
     * initialize passes its guard.
     */
    private DisplayContentType type = DisplayContentType.NONE;
    /**
     * Toast built on lbl_save in initialize and played after a promotion is saved or removed.
     */
    private Animation saveAnimation;
    /**
     * Character cap for each printout line, enforced by addTextLimiter.
     */
    private static final int MAX_LENGTH = 30;

    /**
     * Given to generalPending; print_pending below goes to printPending.
     */
    @FXML
    private Label lbl_pending;

    @FXML
    private Label print_pending;

    /**
     * Track unsaved edits: generalPending for the slogan and printPending for the ten printout
     * lines. Both are created at the start of initialize, before anything calls setEnable on them.
     */
    private Pending generalPending;
    private Pending printPending;
    /**
     * Obtained from Main once, at construction; every restaurant-details and promotion read or
     * write in this controller goes through it.
     */
    private DataService dataService = Main.getDataService();

    /**
     * Used for the logo upload in logoClicked.
     */
    private final CouchFileService couchFileService = new CouchFileService(dataService);

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The trackers must exist before fillPrintOutInfo runs, because it disables and re-enables
        // printPending; creating them afterwards would end in a NullPointerException.
        createGeneralPending();
        createPrintPending();
        long t0 = System.currentTimeMillis();
        saveAnimation = Utils.createToast(lbl_save);

        fillPrintOutInfo();

        RestaurantDetails restaurantDetails = null;
        // A ServiceException is wrapped in TemporaryRethrow, which must be unchecked since
        // initialize declares no exceptions; the same pattern recurs through the class.
        try {
            restaurantDetails = dataService.getRestaurantDetails();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        restaurantSlogan.setText(restaurantDetails.getSlogan());

        // downloadIcon returns null when the details have no icon or the cached file cannot be
        // used, and the bundled logo then fills the view.
        Image image = downloadIcon();
        if (image != null) {
            restaurant_icon.setImage(image);
        } else {
            restaurant_icon.setImage(new Image(getClass().getResourceAsStream("/com/zaldevik/fx/app/resources/icons/logo_vertidian.png")));
        }

        // Clicking the logo opens the file picker that replaces it.
        restaurant_icon.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                logoClicked();
            }
        });

        // With the root hidden, its children show as the top level of the tree.
        treeView.setShowRoot(false);
        treeView.buildTreeView(5);

        table_promoted_info.setRowFactory(new Callback<TableView<PromotionItem>, TableRow<PromotionItem>>() {
            @Override
            public TableRow<PromotionItem> call(TableView<PromotionItem> tableView) {
                TableRow<PromotionItem> tableRow_tax_settings = new TableRow<PromotionItem>() {
                    protected void updateItem(PromotionItem i, boolean empty) {
                        super.updateItem(i, empty);
                        // an emptied row keeps no promotion for the click below to pick
                        setUserData(i);

                        if (!empty) {
                            setGraphic(null);
                            setContentDisplay(ContentDisplay.LEFT);
                            getStyleClass().add("font_roboto_cond");
                            getStyleClass().add("txt_size_18");
                            getStyleClass().add("list_thin_border");
                            maxWidth(Double.MAX_VALUE);
                        }
                    }
                };


                tableRow_tax_settings.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        // The row stores its item as user data, so a click reads the promotion
                        // from the row rather than from the table selection. A click on an empty
                        // row leaves selectedPromotionItem null.
                        selectedPromotionItem = (PromotionItem) ((TableRow) mouseEvent.getSource()).getUserData();

                    }
                });

                return tableRow_tax_settings;
            }
        });

        // Columns are set up before the list is attached. The list starts empty and is only filled
        // when update() is called.
        setupPromotionItemsTable();
        defPromotionItems = FXCollections.observableList(new ArrayList<PromotionItem>(0));
        table_promoted_info.setItems(defPromotionItems);

        // The checkbox is set from storage before the listener is attached, so loading the stored
        // value is not written back. After that, each toggle is stored at once, outside either
        // tracker.
        print_logo.setSelected(SettingsStorage.getInstance().isPrintLogoOnBill());
        print_logo.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                SettingsStorage.getInstance().setPrintLogoOnBill(newValue);
            }
        });

        // Binding managed to visible means hiding the promotions button also removes its space
        // from the layout.
        btn_promo.managedProperty().bind(btn_promo.visibleProperty());
        btn_promo.setVisible(false);
        // Shows the general panel through the same path as a click; the null event is never read.
        generalBtnPressed(null);

        // Both trackers are enabled only after all fields have been filled in.
        generalPending.setEnable(true);
        printPending.setEnable(true);

        log.debug("MarketingSettingsTabController initialize took "+(System.currentTimeMillis() - t0)+"ms");
    }

    private void createGeneralPending() {
        // save delegates to the slogan save. discard re-reads the slogan from the data service
        // rather than keeping a local copy, and turns the tracker off while writing it back.
        generalPending = new Pending(lbl_pending, new Pending.IPending() {
            @Override
            public void save() {
                saveItemBtnPressed(null);
            }

            @Override
            public void discard() {
                generalPending.setEnable(false);
                RestaurantDetails restaurantDetails = null;
                try {
                    restaurantDetails = dataService.getRestaurantDetails();
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
                restaurantSlogan.setText(restaurantDetails.getSlogan());
                generalPending.setEnable(true);
            }
        });

        // Every slogan change, typed or set in code, reaches generalPending as a text change.
        restaurantSlogan.textProperty().addListener(generalPending);
    }

    private void createPrintPending() {
        // save goes through applyBtnPressed, which writes on a background thread. discard reloads
        // all ten lines through fillPrintOutInfo, which switches the tracker off and on itself.
        printPending = new Pending(print_pending, new Pending.IPending() {
            @Override
            public void save() {
                applyBtnPressed(null);
            }

            @Override
            public void discard() {
                fillPrintOutInfo();
            }
        });


        // The ten printout fields share one tracker. The print_logo checkbox is not among them,
        // since it stores its value on its own.
        headerFirstLine.textProperty().addListener(printPending);
        headerSecondLine.textProperty().addListener(printPending);
        headerThirdLine.textProperty().addListener(printPending);
        headerFourthLine.textProperty().addListener(printPending);
        headerFifthLine.textProperty().addListener(printPending);
        footerFirstLine.textProperty().addListener(printPending);
        footerSecondLine.textProperty().addListener(printPending);
        footerThirdLine.textProperty().addListener(printPending);
        footerFourthLine.textProperty().addListener(printPending);
        footerFifthLine.textProperty().addListener(printPending);
    }

    /**
     * Returns null when the details have no icon id, or when fetching the cached file or building
     * the image throws; that exception is only logged. A ServiceException from reading the details
     * is not caught here and is rethrown.
     */
    private Image downloadIcon() {
        RestaurantDetails restaurantDetails = null;
        try {
            restaurantDetails = dataService.getRestaurantDetails();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        Image image = null;
        if (restaurantDetails.getIcon() != null) {
            try {
                // The icon id resolves through the file cache to a local file, and that file's URI
                // is handed to Image.
                File iconFile = Utils.getCouchFileFromFileCache(restaurantDetails.getIcon(), new CouchFileService(dataService),FileCache.getInstance());
                image = new Image(iconFile.toURI().toString());
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }
        return image;
    }

    /**
     * Rejections run in this order: wrong file type, file over 5 MB, picture larger than the logo
     * limit, then a picture with no size. Only a file that passes all four is shown, uploaded and
     * set on the top bar. Cancelling the chooser does nothing.
     */
    public void logoClicked() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ResManager.getInstance().getResources().getString("image_selection"));
        File file = fileChooser.showOpenDialog(Main.getInstance().getMainStage());

        if (file != null) {
            final String UNKNOWN_TYPE = "unknown";
            final String JPG_TYPE = "jpg";
            final String PNG_TYPE = "png";

            // The type comes only from the end of the file name, and the test is case-sensitive:
            // "logo.png" is PNG, while "logo.PNG" or "logo.jpeg" count as unknown and get the
            // wrong-format popup.
            String imageType = file.getName().endsWith("jpg") ? JPG_TYPE : file.getName().endsWith("png") ? PNG_TYPE : UNKNOWN_TYPE;

            if (!imageType.equals(UNKNOWN_TYPE)) {
                // 1024 * 1024 * 5 = 5,242,880 bytes; a file of exactly that size is accepted.
                final long maxSizeBytes = 1024 * 1024 * 5;
                if (file.length() <= maxSizeBytes) {
                    // An Image built from a URL string without background loading is loaded
                    // synchronously, so its width and height are known on the next line.
                    Image im = new Image(file.toURI().toString());
                    // Either side above the logo's limit is rejected; an image of exactly the limit passes.
                    if (im.getHeight() > SettingsStorage.LOGO_MAX_HEIGHT || im.getWidth() > SettingsStorage.LOGO_MAX_WIDTH) {
                        PopupsFactory.getInstance().getErrorPopUpLabel(String.format(R.string("sett_marketing_img_max_size_constraints"), //NON-NLS
                                SettingsStorage.LOGO_MAX_WIDTH, SettingsStorage.LOGO_MAX_HEIGHT),
                                400, 200).show(Main.getInstance().getMainStage());
                        return;
                    }
                    // An image that fails to decode reports zero width and height, which is the
                    // corrupted case below.
                    if ((im.getHeight() > 0) && (im.getWidth() > 0)) {
                        // The view is updated before the upload and the top bar after it. An
                        // upload or save failure goes to DevExceptionHandler without undoing
                        // either.
                        restaurant_icon.setImage(im);
                        //save
                        try {
                            // The returned id is stored as the icon on freshly read restaurant
                            // details; downloadIcon resolves this id on the next load.
                            String couchFileId = couchFileService.uploadFile(file, true);

                            RestaurantDetails restaurantDetails = dataService.getRestaurantDetails();
                            restaurantDetails.setIcon(couchFileId);
                            dataService.saveRestaurantDetails(restaurantDetails);
                        } catch (Exception e) {
                            DevExceptionHandler.handle(e);
                        }


                        TopBarView.getInstance().setRestaurantIcon(im);
                    } else {
                        PopupsFactory.getInstance().getErrorPopUpLabel(R.string("sett_marketing_img_corrupted"), 400, 200)
                                .show(Main.getInstance().getMainStage());
                    }

                } else {
                    PopupsFactory.getInstance().getErrorPopUpLabel(R.string("sett_marketing_img_too_large_error"), 400, 200)
                            .show(Main.getInstance().getMainStage());
                }
            } else {
                PopupsFactory.getInstance().getErrorPopUpLabel(R.string("sett_marketing_img_wrong_format"), 400, 200)
                        .show(Main.getInstance().getMainStage());

            }
        }
    }

    /**
     * Refreshes the product tree and reloads promotions from the data service, keeping the
     * selected row index where possible. If the service returns null, the table and the selection
     * are left untouched.
     */
    public void update() {
        Utils.requireNonNull(treeView);
        treeView.update(true);

        // Read before the list is cleared, since clearing the items drops the table selection.
        int selected = table_promoted_info.getSelectionModel().getSelectedIndex();
        List<PromotionItem> promotionItems = null;
        try {
            promotionItems = dataService.getPromotedItems();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        if (promotionItems != null) {
            defPromotionItems.clear();
            for (PromotionItem item : promotionItems) {
                defPromotionItems.add(item);
            }
            // With no previous selection, the first row is chosen. Example: with three promotions
            // and nothing selected, index 0 is chosen. After removing the only promotion the index
            // is 0 but the list is empty, so no item is selected and selectedPromotionItem becomes
            // null.
            if (selected == -1 && !defPromotionItems.isEmpty()) {
                selected = 0;
            }
            table_promoted_info.getSelectionModel().select(selected);
            // Here the selection model decides the item, not a row click, so after update() the
            // edit and remove buttons act on the highlighted row.
            if (table_promoted_info.getSelectionModel().getSelectedItem() != null){
                selectedPromotionItem = (PromotionItem) table_promoted_info.getSelectionModel().getSelectedItem();
            } else {
                selectedPromotionItem = null;
            }
        }
    }

    @FXML
    private void editItemBtnPressed(MouseEvent event) {
        // Passes the selected promotion and its product to the popup; the result comes back
        // through promoteCallback.
        if (selectedPromotionItem != null) {
            promoteDialog = PopupsFactory.getInstance().getPromotePopupDialog(promoteCallback, selectedPromotionItem, selectedPromotionItem.getProductMenuItem());
            promoteDialog.show(Main.getInstance().getMainStage(), promoteDialog.getX(), promoteDialog.getY());
        }
    }

    @FXML
    private void removeItemBtnPressed(MouseEvent event) {
        // After the deletion, update() reloads the table and picks a new selection before the
        // toast plays.
        if (selectedPromotionItem != null) {
            try {
                dataService.deletePromotionItem(selectedPromotionItem);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
            update();
            doAnimationSave();
        }
    }

    @FXML
    private void saveItemBtnPressed(MouseEvent event) {
        // Re-reads the details so that only the slogan changes. The tracker is marked saved only
        // after saveRestaurantDetails returns; a ServiceException leaves it unsaved and is
        // rethrown.
        RestaurantDetails details = null;
        try {
            details = dataService.getRestaurantDetails();

            details.setSlogan(restaurantSlogan.getText());
            dataService.saveRestaurantDetails(details);

            generalPending.saved();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    @FXML
    private void addPromotionBtnPressed(MouseEvent event) {
        // Acts only when a tree node with a value is selected, and that value is cast to
        // ProductMenuItem. Unlike edit, no existing promotion is passed, only the product.
        if (treeView.getSelectionModel().getSelectedItem() != null && ((TreeItem) treeView.getSelectionModel().getSelectedItem()).getValue() != null) {
          ProductMenuItem productMenuItem = (ProductMenuItem) ((TreeItem) treeView.getSelectionModel().getSelectedItem()).getValue();
            promoteDialog = PopupsFactory.getInstance().getPromotePopupDialog(promoteCallback, null, productMenuItem);
            promoteDialog.show(Main.getInstance().getMainStage(), promoteDialog.getX() , promoteDialog.getY());
        }
    }

    /**
     * Shared by the add and edit popups. On finish it hides promoteDialog, saves the entered
     * promotion for the product or for each product under a group, and reloads the table.
     * Cancelling only hides the popup.
     */
    private final DialogCallback<PromotionItem> promoteCallback = new DialogCallback<PromotionItem>() {
        @Override
        public void onInputFinish(PromotionItem promotionItem) {
            promoteDialog.hide();
            setPromotionsToItems(promotionItem);
            update();
        }

        @Override
        public void onInputCancel() {
            promoteDialog.hide();
        }
    };

    private void setPromotionsToItems(PromotionItem promotionItem) {
        // A promotion without a product is neither saved nor toasted, though the callback still
        // calls update() afterwards.
        if (promotionItem.getProductMenuItem() != null) {
            // The promotion from the popup serves only as a template for discount and dates; fresh
            // PromotionItem objects are what get saved.
            List<PromotionItem> promotionItems =  createPromotionItems(promotionItem.getProductMenuItem(), promotionItem);

            try {
                dataService.updatePromotionItems(promotionItems);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
          doAnimationSave();
        }
    }

    // A leaf product gets its own copy of the promotion; a group is expanded recursively into its products
    private List<PromotionItem> createPromotionItems(ProductMenuItem productMenuItem, PromotionItem promotionItem) {

        List<PromotionItem> promotionItems = new ArrayList<>();
        List<ProductMenuItem> products = productMenuItem.getProducts();

        // getProducts() returning null marks a leaf, while a group with an empty list yields no
        // promotions at all. Example: a group holding products A and B and a subgroup with C
        // produces three promotions, one each for A, B and C, all with the same discount, start
        // and end.
        if (products == null) {
            PromotionItem newPromotionItem = new PromotionItem();
            newPromotionItem.setDiscount(promotionItem.getDiscount());
            newPromotionItem.setDateStart(promotionItem.getDateStart());
            newPromotionItem.setDateEnd(promotionItem.getDateEnd());
            newPromotionItem.setProductMenuItem(productMenuItem);
            promotionItems.add(newPromotionItem);

            return promotionItems;
        }

        for (ProductMenuItem item : products) {
            promotionItems.addAll(createPromotionItems(item, promotionItem));
        }
        return promotionItems;
        }

    /**
     * Three columns share the table's width at 50%, 15% and 35%, which add up to 100%. No cell
     * value factory is set, so each cell's own item is null and every cell reads its promotion
     * from getTableRow().getItem(). A row without an item gets no graphic.
     */
    private void setupPromotionItemsTable() {
        TableColumn tc = new TableColumn(ResManager.getInstance().getResources().getString("tbl_marketing_promo_product"));
        tc.prefWidthProperty().bind(table_promoted_info.widthProperty().multiply(0.5));
        tc.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn tableColumn) {
                return new TableCell<String, PromotionItem>() {
                    final VBox textHolder = new VBox();

                    @Override
                    public void updateItem(PromotionItem promotionItem, boolean empty) {

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        super.updateItem(promotionItem, empty);

                        if (getTableRow().getItem() != null) {
                            // Each cell reuses one VBox, cleared first so it holds only the label
                            // for the row it currently shows.
                            textHolder.getChildren().clear();

                            if (getGraphic() == null) {
                                setGraphic(textHolder);
                            }
                            // The promotion must carry a product; a null product would throw here.
                            textHolder.getChildren().add(getFormatedLabel(((PromotionItem) (Object) getTableRow().getItem()).getProductMenuItem().getName()));
                        } else {
                            setGraphic(null);
                        }
                    }

                    private Label getFormatedLabel(String text) {
                        Label label = new Label(text);
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setMaxHeight(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER_LEFT);
                        label.setWrapText(true);
                        label.setPrefWidth(200);
                        label.getStyleClass().add("txt_size_18");
                        return label;
                    }
                };
            }
        });
        table_promoted_info.getColumns().add(tc);
        TableColumn tc2 = new TableColumn(ResManager.getInstance().getResources().getString("tbl_marketing_promo_discount"));
        tc2.prefWidthProperty().bind(table_promoted_info.widthProperty().multiply(0.15));
        tc2.setCellFactory(new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn param) {

                return new TableCell<String, PromotionItem>() {

                    final VBox textHolder = new VBox();

                    @Override
                    public void updateItem(PromotionItem item, boolean empty) {

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        super.updateItem(item, empty);
                        textHolder.setAlignment(Pos.CENTER);
                        textHolder.setMaxHeight(Double.MAX_VALUE);

                        if (getTableRow().getItem() != null) {
                            textHolder.getChildren().clear();

                            if (getGraphic() == null) {
                                setGraphic(textHolder);
                                // The discount column switches to TOP once, when its graphic is
                                // first attached. Each later update first resets it to
                                // GRAPHIC_ONLY.
                                setContentDisplay(ContentDisplay.TOP);
                            }
                            // getDiscount() returns an object, so a null discount would throw on
                            // doubleValue().
                            textHolder.getChildren().add(getFormatedLabel(((PromotionItem) (Object) getTableRow().getItem()).getDiscount().doubleValue()));
                        } else {
                            setGraphic(null);
                        }
                    }

                    private Label getFormatedLabel(double discount) {

                        // The discount is held in percentage points and scaled to a fraction
                        // before formatting: a discount of 15 is passed as 0.15.
                        String dicsountText = FormatterUtils.formatDblPercent(discount/100) ;
                        Label label = new Label(dicsountText);
                        label.setWrapText(true);
                        label.setPrefWidth(200);
                        label.getStyleClass().add("txt_size_18");
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setMaxHeight(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER_LEFT);

                        return label;
                    }
                };
            }
        });
        table_promoted_info.getColumns().add(tc2);

        TableColumn tc3 = new TableColumn(ResManager.getInstance().getResources().getString("tbl_marketing_promo_date"));
        tc3.prefWidthProperty().bind(table_promoted_info.widthProperty().multiply(0.35));
        tc3.setCellFactory(new Callback<TableColumn, TableCell>() {

            @Override
            public TableCell call(TableColumn tableColumn) {

                return new TableCell<String, PromotionItem>() {
                    final VBox textHolder = new VBox();

                    @Override
                    public void updateItem(PromotionItem item, boolean empty) {

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        super.updateItem(item, empty);

                        if (getTableRow().getItem() != null) {
                            textHolder.getChildren().clear();

                            if (getGraphic() == null) {
                                setGraphic(textHolder);
                            }
                            String promoDate;
                            // Start and end are millisecond timestamps wrapped in Date. Each is
                            // formatted with the stored settings, and the two are joined as "start
                            // - end".
                            promoDate = FormatterUtils.buildMarketingDateString(new Date(((PromotionItem) (Object) getTableRow().getItem()).getDateStart()), SettingsStorage.getInstance()) + " - ";
                            promoDate += FormatterUtils.buildMarketingDateString(new Date(((PromotionItem) (Object) getTableRow().getItem()).getDateEnd()), SettingsStorage.getInstance());

                            textHolder.getChildren().add(getFormatedLabel(promoDate));
                        } else {
                            setGraphic(null);
                        }
                    }

                    private Label getFormatedLabel(String text) {

                        Label label = new Label(text);
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER_LEFT);
                        label.setWrapText(true);
                        label.setPrefWidth(200);
                        label.getStyleClass().add("icon_text_padding_3");
                        label.getStyleClass().add("txt_size_18");

                        return label;
                    }
                };
            }
        });
        table_promoted_info.getColumns().add(tc3);
    }

    /**
     * The switch runs at once when the printout lines are saved; otherwise the callback is handed
     * to printPending.leaveToPage instead of running directly. Unsaved slogan edits are not
     * checked here.
     */
    @FXML
    private void generalBtnPressed(MouseEvent event) {

        // Pressing the panel already shown does nothing, which also keeps btn_standard_sel from
        // being added twice.
        if (!type.equals(DisplayContentType.GENERAL_SETTINGS)) {
            Callback<Integer,Void> callback = new Callback<Integer, Void>() {
                @Override
                public Void call(Integer integer) {
                    general_settings.setVisible(true);
                    general_settings.setManaged(true);

                    btn_general.getStyleClass().add("btn_standard_sel");
                    btn_promo.getStyleClass().remove("btn_standard_sel");
                    btn_printout.getStyleClass().remove("btn_standard_sel");

                    type = DisplayContentType.GENERAL_SETTINGS;

                    promo_settings.setVisible(false);
                    promo_settings.setManaged(false);
                    printout_settings.setVisible(false);
                    printout_settings.setManaged(false);
                    return null;
                }
            };
            if (printPending.isSaved()) {
                callback.call(null);
            }
            else {
                printPending.leaveToPage(null, callback);
            }
        }
    }

    /**
     * Both trackers must be saved for an immediate switch. If either is not, the same callback is
     * handed to both leaveToPage calls.
     */
    @FXML
    private void promoBtnPressed(MouseEvent event) {
        if (!type.equals(DisplayContentType.PROMO_SETTINGS)) {
            Callback<Integer,Void> callback = new Callback<Integer, Void>() {
                @Override
                public Void call(Integer integer) {
                    promo_settings.setVisible(true);
                    promo_settings.setManaged(true);

                    btn_promo.getStyleClass().add("btn_standard_sel");
                    btn_general.getStyleClass().remove("btn_standard_sel");
                    btn_printout.getStyleClass().remove("btn_standard_sel");

                    type = DisplayContentType.PROMO_SETTINGS;

                    general_settings.setVisible(false);
                    general_settings.setManaged(false);
                    printout_settings.setVisible(false);
                    printout_settings.setManaged(false);
                    return null;
                }
            };
            if (printPending.isSaved() && generalPending.isSaved()) {
                callback.call(null);
            }
            else {
                printPending.leaveToPage(null, callback);
                generalPending.leaveToPage(null, callback);
            }
        }
    }

    /**
     * Only the slogan tracker is checked before the printout panel is shown; the callback's
     * Integer argument is ignored.
     */
    @FXML
    private void printoutBtnPressed(MouseEvent event) {
        if (!type.equals(DisplayContentType.PRINTOUT_SETTINGS)) {
            Callback<Integer,Void> callback = new Callback<Integer, Void>() {
                @Override
                public Void call(Integer integer) {
                    printout_settings.setVisible(true);
                    printout_settings.setManaged(true);

                    btn_printout.getStyleClass().add("btn_standard_sel");
                    btn_general.getStyleClass().remove("btn_standard_sel");
                    btn_promo.getStyleClass().remove("btn_standard_sel");

                    type = DisplayContentType.PRINTOUT_SETTINGS;

                    general_settings.setVisible(false);
                    general_settings.setManaged(false);
                    promo_settings.setVisible(false);
                    promo_settings.setManaged(false);
                    return null;
                }
            };
            if (generalPending.isSaved()) {
                callback.call(null);
            }
            else {
                generalPending.leaveToPage(null, callback);
            }
        }
    }

    @FXML
    private void applyBtnPressed(MouseEvent event) {
        // The save runs off the FX thread. The field texts are read inside the thread, so they
        // reflect whatever is typed at the moment it runs. A ServiceException here ends this
        // thread and goes to the uncaught exception handler; the print pending is marked saved
        // only once the write has succeeded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RestaurantDetails restaurantDetails = null;
                try {
                    restaurantDetails = dataService.getRestaurantDetails();
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }

                // The first header line is the restaurant name. Lines two to five form the
                // four-entry header list and footer lines one to five the five-entry footer list,
                // the same layout fillPrintOutInfo reads back.
                restaurantDetails.setName(headerFirstLine.getText());
                restaurantDetails.setHeaderPrintInfo(Arrays.asList(headerSecondLine.getText(), headerThirdLine.getText(),
                        headerFourthLine.getText(), headerFifthLine.getText()));
                restaurantDetails.setFooterPrintInfo(Arrays.asList(footerFirstLine.getText(), footerSecondLine.getText(),
                        footerThirdLine.getText(), footerFourthLine.getText(), footerFifthLine.getText()));

                try {
                    dataService.saveRestaurantDetails(restaurantDetails);
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
                // saved() is posted to the FX application thread because this runnable is on the
                // background thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        printPending.saved();
                    }
                });
            }
        }).start();
    }

    /**
     * Reports saved only when neither the printout lines nor the slogan have pending edits.
     */
    @Override
    public boolean isSaved() {
        return printPending.isSaved() && generalPending.isSaved();
    }

    /**
     * Forwards the target page and callback to both trackers, printout first.
     */
    @Override
    public void leave(Integer newPage, Callback<Integer,Void> callback) {
        printPending.leaveToPage(newPage, callback);
        generalPending.leaveToPage(newPage, callback);
    }

    /**
     * Which of the three panels is visible; NONE holds only before the first switch.
     */
    private enum DisplayContentType {
        NONE,
        PROMO_SETTINGS,
        GENERAL_SETTINGS,
        PRINTOUT_SETTINGS,
    }

    /**
     * Cuts the text back to its first maxLength characters whenever it grows past them. The
     * setText fires the listener once more, which then sees exactly maxLength and stops. Example:
     * pasting 35 characters into a printout line leaves the first 30. The field is also centred.
     */
    private void addTextLimiter(final TextField tf, final int maxLength) {
        tf.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> observableValue, final String oldValue, final String newValue) {
                if (tf.getText().length() > maxLength) {
                    String s = tf.getText().substring(0, maxLength);
                    tf.setText(s);
                }
            }
        });
        tf.setAlignment(Pos.CENTER);
    }

    private void fillPrintOutInfo() {
        // printPending stays disabled while the fields are rewritten. A ServiceException below
        // leaves it disabled, because the re-enable at the end is never reached.
        printPending.setEnable(false);
        // Limiters go on before the texts are set, so stored lines longer than 30 characters are
        // cut on load.
        addTextLimiter(headerFirstLine, MAX_LENGTH);
        addTextLimiter(headerSecondLine, MAX_LENGTH);
        addTextLimiter(headerThirdLine, MAX_LENGTH);
        addTextLimiter(headerFourthLine, MAX_LENGTH);
        addTextLimiter(headerFifthLine, MAX_LENGTH);
        addTextLimiter(footerFirstLine, MAX_LENGTH);
        addTextLimiter(footerSecondLine, MAX_LENGTH);
        addTextLimiter(footerThirdLine, MAX_LENGTH);
        addTextLimiter(footerFourthLine, MAX_LENGTH);
        addTextLimiter(footerFifthLine, MAX_LENGTH);

        RestaurantDetails restaurantDetails = null;
        try {
            restaurantDetails = dataService.getRestaurantDetails();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        headerFirstLine.setText(restaurantDetails.getName());
        // The stored header list needs at least four entries and the footer list at least five, or
        // get() throws IndexOutOfBoundsException.
        headerSecondLine.setText(restaurantDetails.getHeaderPrintInfo().get(0));
        headerThirdLine.setText(restaurantDetails.getHeaderPrintInfo().get(1));
        headerFourthLine.setText(restaurantDetails.getHeaderPrintInfo().get(2));
        headerFifthLine.setText(restaurantDetails.getHeaderPrintInfo().get(3));

        footerFirstLine.setText(restaurantDetails.getFooterPrintInfo().get(0));
        footerSecondLine.setText(restaurantDetails.getFooterPrintInfo().get(1));
        footerThirdLine.setText(restaurantDetails.getFooterPrintInfo().get(2));
        footerFourthLine.setText(restaurantDetails.getFooterPrintInfo().get(3));
        footerFifthLine.setText(restaurantDetails.getFooterPrintInfo().get(4));

        printPending.setEnable(true);
    }

    private void doAnimationSave() {
        // playFromStart restarts the toast even if it is still showing.
        saveAnimation.playFromStart();
    }
}
