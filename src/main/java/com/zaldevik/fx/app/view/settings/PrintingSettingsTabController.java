/*
 * Edits the saved printer references: a table sorted by name lists them, and the form below
 * mirrors the selected row. Every change in the form rebuilds a candidate PrinterReference, which
 * is compared field by field with the selection to enable saving. Create, save and remove requests
 * go to the DataService, and the table and the font grid refresh through listeners on the service
 * event stream. The local javax.print services supply the printer targets and their paper sizes. A
 * grid of per-category font choices writes its changes straight back to the service, and
 * initialize must run before any other method.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.UpdatePrinterReferenceRequest;
import com.zaldevik.bl.beans.printing.CashDrawer;
import com.zaldevik.bl.beans.printing.FontConfiguration;
import com.zaldevik.bl.beans.printing.PaperConfiguration;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrintTarget;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.beans.printing.PrinterReferences;
import com.zaldevik.bl.beans.printing.PrintingFontConfiguration;
import com.zaldevik.bl.functions.Consumer;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.util.reflect.Publisher;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.utils.FontUtils;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.Closeable;
import com.zaldevik.fx.app.view.Updatable;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.ErrorDialog;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.PageOrientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Popup;
import javafx.util.Callback;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterName;

public class PrintingSettingsTabController implements Initializable, Updatable, Closeable, Preservable {

    /**
     * Pairs the paper size that a print target uses by default with the set of sizes it supports.
     * The default is null when the service's default media is not a MediaSizeName or reports no
     * printable area.
     */
    private static class PaperConfigurations {
        private final PaperConfiguration defaultConfiguration;
        private final Set<PaperConfiguration> availableConfigurations;

        private PaperConfigurations(PaperConfiguration defaultConfiguration, Set<PaperConfiguration> availableConfigurations) {
            this.defaultConfiguration = defaultConfiguration;
            this.availableConfigurations = availableConfigurations;
        }

        public PaperConfiguration getDefaultConfiguration() {
            return defaultConfiguration;
        }

        public Set<PaperConfiguration> getAvailableConfigurations() {
            return availableConfigurations;
        }
    }

    /**
     * Replaced by a new map on every lookupPrintTargets call. It stays null until the first
     * lookup, which is why resetPaperConfiguration checks it.
     */
    private Map<PrintTarget, PaperConfigurations> paperConfigurations;

    @FXML
    private TableView<PrinterReference> tableView;
    @FXML
    private Label unsavedChangesLabel;
    @FXML
    private TextField txf_ttl;
    @FXML
    private ComboBox<PrintTarget> cmb_printers;
    @FXML
    private ComboBox<PaperConfiguration> cmb_paper_configurations;
    @FXML
    private Button btn_new;
    @FXML
    private CheckBox checkbox_print_bills;
    @FXML
    private CheckBox checkbox_print_orders;
    @FXML
    private CheckBox checkbox_print_reports;
    @FXML
    private CheckBox checkbox_print_call_waiters;
    @FXML
    private Button print_test;
    @FXML
    private CheckBox checkbox_has_cash_drawer;
    @FXML
    private Button btn_configure_cash_drawer;
    @FXML
    private Button saveButton, newButton, removeButton;

    @FXML
    private GridPane fontConfigurationGrid;

    /**
     * Held in a field so the accept and cancel callbacks given to the popup can hide it.
     */
    private Popup cashDrawerConfigPopup;

    /**
     * The cash drawer held by the form, kept separately from the checkbox. newReferenceFromInput
     * includes it only while the checkbox is ticked, so unticking the box and ticking it again
     * keeps the drawer setup.
     */
    private ObjectProperty<CashDrawer> selectedCashDrawer;
    /**
     * Rebuilt from the form on every input change and compared with the table selection to decide
     * whether there is anything to save.
     */
    private ObjectProperty<PrinterReference> formReference;
    /**
     * True when the form matches the selected reference field by field, or when both are null. It
     * disables the save button.
     */
    private BooleanProperty formEqualToSelection;

    private DataService dataService;

    /**
     * Built over the collection that initialize fills with each event-stream registration.
     */
    private ListenerRegistration listenerRegistration;

    /**
     * The reference to reselect after updateReferences rebuilds the table. It is set when a row is
     * selected, on create and on save, and cleared before a removal so the removed row is not
     * selected again.
     */
    private PrinterReference lastSelection;
    /**
     * Held in a field so the dialog callbacks and onClose can hide it.
     */
    private Popup errorPopup;

    /**
     * The order of steps matters. The properties exist before any listener uses them, and
     * initializePrintersTable installs the row-to-form listener. lookupPrintTargets fills
     * paperConfigurations only after the table is set up, and resetPaperConfiguration accepts a
     * null map until then.
     */
    public void initialize(URL url, ResourceBundle resourceBundle) {
        selectedCashDrawer = new SimpleObjectProperty<>();
        formReference = new SimpleObjectProperty<>();
        formEqualToSelection = new SimpleBooleanProperty();

        // The form stays disabled until a row is selected, and resetEditPane(reference) enables it
        // again.
        setEditPaneDisable(true);

        dataService = Main.getDataService();
        ServiceEventStream eventStream = Main.getServiceEventStream();

        final ObservableList<PrintTarget> localPrintTargets = FXCollections.observableArrayList();

        final Collection<ListenerRegistration> listenerRegistrations = new LinkedList<ListenerRegistration>();
        listenerRegistration = Publisher.create(ListenerRegistration.class, listenerRegistrations);

        // Refreshes the table on CREATE or UPDATE events for PrinterReferences, with delivery
        // going through a PlatformExecutor. A ServiceException is wrapped in TemporaryRethrow,
        // which aborts initialization.
        try {
            listenerRegistrations.add(
                eventStream.addListener(
                    EnumSet.of(EventType.CREATE, EventType.UPDATE),
                    PrinterReferences.class,
                    new EventListener<PrinterReferences>() {
                        @Override
                        public void notify(StreamEvent<PrinterReferences> event) {
                            updateReferences(event.getContent());
                        }
                    },
                    new PlatformExecutor()
                )
            );

            // The listener is registered before this first fetch, so an event published after the
            // fetch still reaches updateReferences.
            updateReferences(dataService.getPrinterReferences());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        initializePrintersTable();

        localPrintTargets.setAll(lookupPrintTargets());

        cmb_printers.setItems(localPrintTargets);

        // Configuring a cash drawer is possible only while the checkbox is ticked.
        btn_configure_cash_drawer.disableProperty().bind(checkbox_has_cash_drawer.selectedProperty().not());

        // Save needs a selected row and a chosen target, and the form must differ from the
        // selection. For example, selecting a row fills the form with equal values and save stays
        // disabled; editing the name makes them differ and enables it.
        saveButton.disableProperty().bind(
            tableView
                .getSelectionModel()
                .selectedItemProperty()
                .isNull()
                .or(cmb_printers.getSelectionModel().selectedItemProperty().isNull())
                .or(formEqualToSelection)
        );

        removeButton.disableProperty().bind(
            tableView
                .getSelectionModel()
                .selectedItemProperty()
                .isNull()
        );

        // Only non-null values are recorded. Rebuilding the table items can clear the selection,
        // and keeping the last real selection lets updateReferences restore it afterwards.
        tableView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PrinterReference>() {
            @Override
            public void changed(ObservableValue<? extends PrinterReference> observable, PrinterReference oldValue, PrinterReference newValue) {
                if (newValue != null) {
                    lastSelection = newValue;
                }
            }
        });

        // Same pattern as the reference listener above, but for UPDATE events on the font
        // configuration only.
        try {
            listenerRegistrations.add(
                eventStream.addListener(
                    EventType.UPDATE,
                    PrintingFontConfiguration.class,
                    new EventListener<PrintingFontConfiguration>() {
                        @Override
                        public void notify(StreamEvent<PrintingFontConfiguration> event) {
                            updateFontList(event.getContent());
                        }
                    },
                    new PlatformExecutor()
                )
            );

            updateFontList(dataService.getPrintingFontConfiguration());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        // Shared by every input below, so each keystroke in the name field, each combo change,
        // each checkbox toggle and each cash drawer change rebuilds formReference.
        InvalidationListener formInvalidated = new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                formReference.setValue(newReferenceFromInput());
            }
        };

        txf_ttl.textProperty().addListener(formInvalidated);
        cmb_printers.valueProperty().addListener(formInvalidated);
        cmb_paper_configurations.valueProperty().addListener(formInvalidated);

        for (CheckBox cb: Arrays.asList(
            checkbox_has_cash_drawer,
            checkbox_print_call_waiters,
            checkbox_print_bills,
            checkbox_print_orders,
            checkbox_print_reports
        )) {
            cb.selectedProperty().addListener(formInvalidated);
        }

        selectedCashDrawer.addListener(formInvalidated);

        // Document types are compared as sets, so order and duplicates do not matter: [BILL,
        // TAXED_BILL] equals {TAXED_BILL, BILL}. Calling get() here also revalidates
        // formReference, so the next setValue fires this listener again.
        formReference.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                PrinterReference first = formReference.get();
                PrinterReference second = tableView.getSelectionModel().getSelectedItem();

                if (first != null && second != null) {
                    formEqualToSelection.setValue(
                        Utils.objectsEqual(first.getName(), second.getName()) &&
                            Utils.objectsEqual(first.getCashDrawer(), second.getCashDrawer()) &&
                            Utils.objectsEqual(new HashSet<PrintDocumentType>(first.getDocumentTypes()), new HashSet<PrintDocumentType>(second.getDocumentTypes())) &&
                            Utils.objectsEqual(first.getTarget(), second.getTarget()) &&
                            Utils.objectsEqual(first.getPaperConfiguration(), second.getPaperConfiguration())
                    );
                } else {
                    formEqualToSelection.setValue(first == second);
                }
            }
        });

        // The unsaved-changes label is visible exactly when save is enabled.
        unsavedChangesLabel.visibleProperty().bind(saveButton.disableProperty().not());

        // Changing the target reloads the paper list for it. The selected reference's paper stays
        // selected only if the new target supports it. With no row selected, the list is cleared
        // and hidden.
        cmb_printers.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PrintTarget>() {
            @Override
            public void changed(ObservableValue<? extends PrintTarget> observable, PrintTarget oldValue, PrintTarget newValue) {
                PrinterReference selectedRef = tableView.getSelectionModel().getSelectedItem();
                if (selectedRef != null) {
                    resetPaperConfiguration(selectedRef.getPaperConfiguration(), newValue);
                } else {
                    resetPaperConfiguration(null, null);
                }
            }
        });
    }

    /**
     * Copies the references and sorts them by name with String.compareTo, which is case-sensitive,
     * so "Zeta" sorts before "alpha". The table items are then replaced and lastSelection is
     * reselected.
     */
    private void updateReferences(PrinterReferences references) {
        final List<PrinterReference> sortedReferences = new ArrayList<>(references.getReferences());

        Collections.sort(sortedReferences, new Comparator<PrinterReference>() {
            @Override
            public int compare(PrinterReference o1, PrinterReference o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        tableView.getItems().clear();
        tableView.getItems().addAll(sortedReferences);

        tableView.getSelectionModel().select(lastSelection);
    }

    /**
     * Rebuilds the whole grid, one row per document category in the map's insertion order. Each
     * row has a label, a family choice and a size choice. A choice change sends a new
     * configuration to the service, and the UPDATE event that follows calls this method again to
     * rebuild the grid from the stored values.
     */
    private void updateFontList(final PrintingFontConfiguration configuration) {
        int row = 0;
        fontConfigurationGrid.getChildren().clear();

        for (final Map.Entry<String, Collection<PrintDocumentType>> entry : (new LinkedHashMap<String, Collection<PrintDocumentType>>() {
            {
                put(R.string("printer_settings.category.bills"), Arrays.asList(
                    PrintDocumentType.BILL, PrintDocumentType.TAXED_BILL
                ));

                put(R.string("printer_settings.category.orders"), Collections.singleton(PrintDocumentType.ORDER));

                put(R.string("printer_settings.category.reports"), Arrays.asList(
                    PrintDocumentType.MULTI_REPORT, PrintDocumentType.REPORT
                ));

                put(R.string("printer_settings.category.waiter_calls"), Collections.singleton(PrintDocumentType.WAITER_CALL));

                put(R.string("printer_settings.category.test"), Collections.singleton(PrintDocumentType.TEST));
            }
        }).entrySet()) {

            // The first type in the category that has its own configuration supplies the font. For
            // example, bills with no BILL entry but a TAXED_BILL entry show TAXED_BILL's font.
            FontConfiguration fontConfiguration = null;

            for (PrintDocumentType documentType : entry.getValue()) {
                fontConfiguration = configuration.getConfiguration(documentType);
                if (fontConfiguration != null) {
                    break;
                }
            }

            // With no type configured, the global default applies.
            if (fontConfiguration == null) {
                fontConfiguration = configuration.getDefaultConfiguration();
            }

            Label label = new Label(entry.getKey());
            label.getStyleClass().addAll(
                "font_roboto_cond",
                "txt_size_20",
                "icon_text_padding_10"
            );

            final ChoiceBox<String> nameChoice = new ChoiceBox<String>(
                FXCollections.observableArrayList(getFontFamilyNames())
            );
            nameChoice.getStyleClass().addAll("font_roboto_cond", "txt_size_20");
            nameChoice.setMaxWidth(Double.MAX_VALUE);

            // Closed range 6 to 20, so fifteen sizes including both ends.
            final ChoiceBox<Integer> sizeChoice = new ChoiceBox<Integer>(
                FXCollections.observableArrayList(ContiguousSet.create(Range.closed(6, 20), DiscreteDomain.integers()))
            );

            sizeChoice.getStyleClass().addAll("font_roboto_cond", "txt_size_20");
            sizeChoice.setPrefWidth(100);
            sizeChoice.setMaxWidth(100);

            nameChoice.getSelectionModel().select(fontConfiguration.getFontFamily());
            // boxed so the size is selected by value, not by index
            sizeChoice.getSelectionModel().select(Integer.valueOf(fontConfiguration.getFontSize()));

            // A final copy is needed because fontConfiguration is reassigned in the loop and the
            // anonymous listeners below can only capture final locals.
            final FontConfiguration finalFontConfiguration = fontConfiguration;

            nameChoice.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    // Ignores a cleared selection and a re-selection of the same family.
                    if (newValue != null && !newValue.equals(oldValue)) {
                        // Starts from the configuration this grid was built from and keeps the
                        // result of each withConfiguration call.
                        PrintingFontConfiguration newConfiguration = configuration;

                        FontConfiguration newFontConfiguration = new FontConfiguration(
                            newValue,
                            finalFontConfiguration.getFontSize()
                        );

                        // The new font goes to every type in the category; the bills row, for
                        // instance, sets both BILL and TAXED_BILL.
                        for (PrintDocumentType documentType : entry.getValue()) {
                            newConfiguration = newConfiguration.withConfiguration(documentType, newFontConfiguration);
                        }

                        // Failures are only printed to standard error.
                        try {
                            dataService.updatePrintingFontConfiguration(newConfiguration);
                        } catch (ServiceException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Same as the family listener, except it keeps the family and changes the size.
            sizeChoice.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Integer>() {
                @Override
                public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                    if (newValue != null && !newValue.equals(oldValue)) {
                        PrintingFontConfiguration newConfiguration = configuration;

                        FontConfiguration newFontConfiguration = new FontConfiguration(
                            finalFontConfiguration.getFontFamily(),
                            newValue
                        );

                        for (PrintDocumentType documentType : entry.getValue()) {
                            newConfiguration = newConfiguration.withConfiguration(documentType, newFontConfiguration);
                        }

                        try {
                            dataService.updatePrintingFontConfiguration(newConfiguration);
                        } catch (ServiceException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            fontConfigurationGrid.add(label, 0, row);
            fontConfigurationGrid.add(nameChoice, 1, row);
            fontConfigurationGrid.add(sizeChoice, 2, row);

            row++;
        }
    }

    /**
     * Passing null flavor and attributes asks for every print service installed. Each one becomes
     * a target made of this device's id and the printer name, with paper sizes taken from its
     * MediaSizeName values; trays and other Media kinds are skipped. A HashSet holds the targets,
     * so targets that compare equal appear once.
     */
    private Collection<PrintTarget> lookupPrintTargets() {
        final String deviceId = Main.getDeviceId();
        final Set<PrintTarget> printTargets = new HashSet<PrintTarget>();
        paperConfigurations = new HashMap<PrintTarget, PaperConfigurations>();

        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            PrinterName printerName = service.getAttribute(PrinterName.class);

            Object defaultMedia = service.getDefaultAttributeValue(Media.class);

            PaperConfiguration defaultConfiguration = null;
            if (defaultMedia instanceof MediaSizeName) {
                defaultConfiguration = getPaperConfiguration((MediaSizeName) defaultMedia, service);
            }

            Set<PaperConfiguration> availablePapers = new HashSet<PaperConfiguration>();

            // getSupportedAttributeValues can return null, which is treated here as no media.
            Media[] medias = (Media[]) service.getSupportedAttributeValues(Media.class, null, null);
            for (Media media : medias == null ? new Media[0] : medias) {
                if (media instanceof MediaSizeName) {
                    PaperConfiguration configuration = getPaperConfiguration((MediaSizeName) media, service);
                    if (configuration != null) {
                        availablePapers.add(configuration);
                    }
                }
            }

            PrintTarget target = new PrintTarget(deviceId, printerName.getValue());

            printTargets.add(target);
            paperConfigurations.put(target, new PaperConfigurations(defaultConfiguration, availablePapers));
        }

        return printTargets;
    }

    /**
     * Asks the service for the printable areas of this paper size and builds a configuration from
     * the first non-null one, in millimetres, always portrait and named by the media's toString.
     * It returns null when the service reports no area.
     */
    private PaperConfiguration getPaperConfiguration(MediaSizeName mediaSizeName, PrintService printService) {
        MediaPrintableArea[] printableAreas = (MediaPrintableArea[]) printService.getSupportedAttributeValues(
            MediaPrintableArea.class,
            null,
            new HashAttributeSet(mediaSizeName)
        );
        if (printableAreas == null) {
            return null;
        }

        for (MediaPrintableArea printableArea : printableAreas) {
            if (printableArea != null) {
                return new PaperConfiguration(
                    mediaSizeName.toString(),
                    printableArea.getX(MediaPrintableArea.MM),
                    printableArea.getY(MediaPrintableArea.MM),
                    printableArea.getWidth(MediaPrintableArea.MM),
                    printableArea.getHeight(MediaPrintableArea.MM),
                    PageOrientation.PORTRAIT
                );
            }
        }

        return null;
    }

    /**
     * Print targets are looked up again before the references are loaded, so the paper map is
     * current when reselecting a row refills the form.
     */
    @Override
    public void update(String... documents) {
        try {
            cmb_printers.getItems().setAll(lookupPrintTargets());
            updateReferences(dataService.getPrinterReferences());
            updateFontList(dataService.getPrintingFontConfiguration());
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    /**
     * The name column takes 30% and the target column 65% of the table width under the constrained
     * policy. Selection changes refill the form, and the final call leaves the form blank.
     */
    private void initializePrintersTable() {
        final double NAME_WIDTH = 0.3;
        final double PRINTER_WIDHT = 0.65;

        tableView.getColumns().clear();
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<PrinterReference, String> referenceNameColumn = new TableColumn<PrinterReference, String>(R.string("stngs_headers_printer_name"));

        TableColumn<PrinterReference, String> targetNameColumn = new TableColumn<PrinterReference, String>(R.string("stngs_headers_selected_printer"));

        referenceNameColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(NAME_WIDTH));
        referenceNameColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<PrinterReference, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<PrinterReference, String> param) {
                return new SimpleStringProperty(param.getValue().getName());
            }
        });

        targetNameColumn.prefWidthProperty().bind(tableView.widthProperty().multiply(PRINTER_WIDHT));
        targetNameColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<PrinterReference, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<PrinterReference, String> param) {
                PrinterReference reference = param.getValue();
                PrintTarget target = reference.getTarget();
                // The target column shows PrintTarget.toString.
                return new SimpleStringProperty(target.toString());
            }
        });

        tableView.getColumns().setAll(Arrays.asList(referenceNameColumn, targetNameColumn));

        tableView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PrinterReference>() {
            @Override
            public void changed(ObservableValue<? extends PrinterReference> observable, PrinterReference oldValue, PrinterReference newValue) {
                resetEditPane(newValue);
            }
        });

        resetEditPane();
    }

    /**
     * Each setter fires formInvalidated, so formReference is rebuilt several times while filling
     * and only the last state counts. A category checkbox is ticked if the reference prints any of
     * its types: a reference with only TAXED_BILL ticks bills, and saving then writes both BILL
     * and TAXED_BILL.
     */
    private void resetEditPane(PrinterReference reference) {
        if (reference == null) {
            resetEditPane();
            setEditPaneDisable(true);
        } else {
            selectedCashDrawer.setValue(reference.getCashDrawer());
            txf_ttl.setText(reference.getName());
            cmb_printers.getSelectionModel().select(reference.getTarget());
            // Selecting the target already triggers the combo listener. This explicit call makes
            // sure the paper shown is the reference's own.
            resetPaperConfiguration(reference.getPaperConfiguration(), reference.getTarget());

            checkbox_print_bills.setSelected(reference.printsAnyOf(PrintDocumentType.BILL, PrintDocumentType.TAXED_BILL));
            checkbox_print_orders.setSelected(reference.printsAnyOf(PrintDocumentType.ORDER));
            checkbox_print_reports.setSelected(reference.printsAnyOf(PrintDocumentType.REPORT, PrintDocumentType.MULTI_REPORT));
            checkbox_print_call_waiters.setSelected(reference.printsAnyOf(PrintDocumentType.WAITER_CALL));

            // The checkbox label shows the drawer's make and model, or is empty without a drawer.
            checkbox_has_cash_drawer.setSelected(selectedCashDrawer.get() != null);
            checkbox_has_cash_drawer.setText(selectedCashDrawer.get() != null? selectedCashDrawer.get().makeAndModel() : "");
            setEditPaneDisable(false);
        }
    }

    /**
     * For a locally known target, shows its papers and selects the given one if supported, or the
     * target's default when none is given. A given paper the target does not support leaves
     * nothing selected. For an unknown or null target the combo is hidden, but the given paper
     * stays as the only item, so newReferenceFromInput still carries it.
     */
    private void resetPaperConfiguration(PaperConfiguration selectedConfiguration, PrintTarget target) {
        PaperConfigurations configurations = null;
        if (paperConfigurations != null) {
            configurations = paperConfigurations.get(target);
        }

        cmb_paper_configurations.getItems().clear();

        if (configurations != null) {
            cmb_paper_configurations.visibleProperty().setValue(true);
            cmb_paper_configurations.getItems().setAll(configurations.getAvailableConfigurations());

            if (selectedConfiguration == null) {
                cmb_paper_configurations.getSelectionModel().select(configurations.getDefaultConfiguration());
            } else if (configurations.getAvailableConfigurations().contains(selectedConfiguration)) {
                cmb_paper_configurations.getSelectionModel().select(selectedConfiguration);
            }
        } else {
            cmb_paper_configurations.visibleProperty().setValue(false);
            if (selectedConfiguration != null) {
                cmb_paper_configurations.getItems().setAll(selectedConfiguration);
                cmb_paper_configurations.getSelectionModel().select(selectedConfiguration);
            }
        }
    }

    /**
     * Blanks every form field. The cash drawer is cleared first, so the form never holds the old
     * drawer with empty fields.
     */
    private void resetEditPane() {
        selectedCashDrawer.set(null);
        txf_ttl.setText("");
        cmb_printers.getSelectionModel().clearSelection();
        resetPaperConfiguration(null, null);

        for (CheckBox checkBox: Arrays.asList(
            checkbox_print_bills,
            checkbox_print_orders,
            checkbox_print_reports,
            checkbox_print_call_waiters,
            checkbox_has_cash_drawer
        )) {
            checkBox.setSelected(false);
        }

        checkbox_has_cash_drawer.setText("");
    }

    /**
     * Only the form controls are listed here, because bindings set in initialize control the save,
     * remove and cash drawer buttons.
     */
    private void setEditPaneDisable(boolean disable) {
        for (Node node: Arrays.<Control>asList(
            txf_ttl,
            cmb_printers,
            cmb_paper_configurations,
            checkbox_print_bills,
            checkbox_print_orders,
            checkbox_print_reports,
            checkbox_print_call_waiters,
            checkbox_has_cash_drawer,
            print_test
        )) {
            node.setDisable(disable);
        }
    }

    /**
     * The button is disabled for the duration of the request. The new reference uses the first
     * target in the combo with its default paper, no cash drawer and the bill, taxed-bill and
     * order types. It becomes lastSelection so the table selects it when the service event
     * rebuilds the list.
     */
    @FXML
    private void newItemBtnPressed(MouseEvent mouseEvent) {
        newButton.setDisable(true);
        try {
            // With no local print targets, get(0) throws IndexOutOfBoundsException, which this
            // catch does not handle; the finally block still re-enables the button.
            PrintTarget target = cmb_printers.getItems().get(0);
            PaperConfiguration paperConfiguration = paperConfigurations.get(target).getDefaultConfiguration();

            lastSelection = new PrinterReference(
                newPrinterName(1),
                null,
                Arrays.asList(
                    PrintDocumentType.BILL,
                    PrintDocumentType.TAXED_BILL,
                    PrintDocumentType.ORDER
                ),
                target,
                paperConfiguration
            );

            dataService.putPrinterReference(lastSelection);
        } catch (ServiceException e) {
            e.printStackTrace();
        } finally {
            newButton.setDisable(false);
        }
    }

    /**
     * Tries suffixes upward from c until no row has that exact name. For example, with "<base> 1"
     * and "<base> 2" already in the table, newPrinterName(1) returns "<base> 3".
     */
    public String newPrinterName(int c) {
        final String printerName = String.format("%s %d", R.string("sett_technical_new_printer_def_name"), c);

        for (PrinterReference reference : tableView.getItems()) {
            if (printerName.equals(reference.getName())) {
                return newPrinterName(c + 1);
            }
        }
        return printerName;
    }

    /**
     * Requires a selected row and rejects a name that exactly matches any other row's name. The
     * update is keyed by the selected reference's stored name, so renaming works. The form's
     * reference becomes lastSelection so the rebuilt table reselects it.
     */
    @FXML
    private void saveBtnPressed(MouseEvent mouseEvent) {
        PrinterReference selectedReference = tableView.getSelectionModel().getSelectedItem();

        if (selectedReference == null) {
            showError(R.string("printer_settings.error.no_printer_selected"));
            return;
        }

        for (PrinterReference reference : tableView.getItems()) {
            if (!selectedReference.equals(reference) && txf_ttl.getText().equals(reference.getName())) {
                showError(R.string("printer_settings.error.name_already_exists"));
                return;
            }
        }

        lastSelection = formReference.get();

        try {
            dataService.updatePrinterReference(new UpdatePrinterReferenceRequest(
                selectedReference.getName(),
                lastSelection
            ));
        } catch (ServiceException e) {
            e.printStackTrace();
            showError(R.string("printer_settings.error.failed_save"));
        }
    }

    /**
     * Each ticked category adds all of its document types to a set. The target and paper come
     * straight from the combos and may be null.
     */
    public PrinterReference newReferenceFromInput() {
        Collection<PrintDocumentType> categories = new HashSet<PrintDocumentType>();

        if (checkbox_print_bills.isSelected()) {
            categories.addAll(Arrays.asList(
                    PrintDocumentType.TAXED_BILL, PrintDocumentType.BILL
            ));
        }

        if (checkbox_print_orders.isSelected()) {
            categories.add(PrintDocumentType.ORDER);
        }

        if (checkbox_print_reports.isSelected()) {
            categories.addAll(Arrays.asList(
                    PrintDocumentType.REPORT,
                    PrintDocumentType.MULTI_REPORT
            ));
        }

        if (checkbox_print_call_waiters.isSelected()) {
            categories.add(PrintDocumentType.WAITER_CALL);
        }

        return new PrinterReference(
            txf_ttl.getText(),
            checkbox_has_cash_drawer.isSelected() ? selectedCashDrawer.get() : null,
            categories,
            cmb_printers.getValue(),
            cmb_paper_configurations.getValue()
        );
    }

    /**
     * lastSelection is cleared first so the table rebuilt after the removal does not try to
     * reselect the removed row.
     */
    @FXML
    private void removeItemBtnPressed(MouseEvent mouseEvent) {
        try {
            lastSelection = null;
            removeSelectedPrinter();
        } catch (ServiceException e) {
            showError(R.string("printer_settings.error.failed_remove"));
        }
    }

    private void removeSelectedPrinter() throws ServiceException {
        PrinterReference selectedReference = tableView.getSelectionModel().getSelectedItem();

        if (selectedReference != null) {
            dataService.removePrinterReference(selectedReference);
        }
    }

    /**
     * A new popup replaces the field on every call. Both confirm and cancel just hide it, and it
     * is shown at the popup's own coordinates.
     */
    private void showError(String errorText) {
        errorPopup = PopupsFactory.getInstance().getOkConfirmDialog(errorText, R.string("btn_ok"), new DialogCallback<Integer>() {
            @Override
            public void onInputFinish(Integer value) {
                errorPopup.hide();
            }

            @Override
            public void onInputCancel() {
                errorPopup.hide();
            }
        });

        errorPopup.show(Main.getInstance().getMainStage(), errorPopup.getX(), errorPopup.getY());
    }

    /**
     * Prints a TEST document through a throwaway reference built from the current target and
     * paper, without saving anything. The failure message is built now with the current printer's
     * name, and the callback runs through a PlatformExecutor.
     */
    @FXML
    private void onTestPrinter() {
        ListenableFuture future = Main.getPrintService().print(
            null,
            PrintDocumentType.TEST,
            new PrinterReference(
                "test",
                null,
                Collections.<PrintDocumentType>emptySet(),
                cmb_printers.getValue(),
                cmb_paper_configurations.getValue()
            )
        );

        Futures.addCallback(
            future,
            ErrorDialog
                .callback("print.error.title")
                .message(Exception.class, R.string("print.error.failed.test_print", cmb_printers.getValue().getPrinterName()))
                .build(),
            new PlatformExecutor()
        );
    }

    /**
     * The popup gets a temporary reference carrying the current drawer and target. Accepting
     * stores the new drawer, which rebuilds the form reference and can enable save, and updates
     * the checkbox label. Cancelling only hides the popup.
     */
    @FXML
    private void onConfigureCashDrawer() {
        cashDrawerConfigPopup = PopupsFactory.getInstance().getCashDrawerPrinterInterfaceConfigPopup(
            new PrinterReference(
                "",
                selectedCashDrawer.get(),
                Collections.<PrintDocumentType>emptySet(),
                cmb_printers.getValue(),
                null
            ),
            new Consumer<CashDrawer>() {
                @Override
                public void accept(CashDrawer input) {
                    selectedCashDrawer.set(input);
                    checkbox_has_cash_drawer.setText(selectedCashDrawer.get() != null? selectedCashDrawer.get().makeAndModel() : "");
                    cashDrawerConfigPopup.hide();
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    cashDrawerConfigPopup.hide();
                }
            }
        );

        cashDrawerConfigPopup.show(Main.getInstance().getMainStage());
    }

    /**
     * Hides the error popup if one was ever created.
     */
    @Override
    public void onClose() {
        Utils.hidePopupIfNotNull(errorPopup);
    }

    /**
     * Always reports the tab as saved.
     */
    @Override
    public boolean isSaved() {
        return true;
    }

    @Override
    public void leave(Integer newPage, Callback<Integer, Void> callback) {}

    /**
     * Custom families come first and system families after, each sorted on its own. A family
     * present in both lists appears twice.
     */
    private List<String> getFontFamilyNames() {
        List<String> customFonts = new ArrayList<String>(FontUtils.getInstance().getCustomFontFamilyNames());
        List<String> systemFonts = new ArrayList<String>(FontUtils.getInstance().getSystemFontFamilyNames());

        Collections.sort(customFonts);
        Collections.sort(systemFonts);

        List<String> allFonts = new ArrayList<String>();

        allFonts.addAll(customFonts);
        allFonts.addAll(systemFonts);

        return allFonts;
    }
}
