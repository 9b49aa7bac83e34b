/*
 * Backs the options settings tab: initialize reads the stored settings into checkboxes, combo
 * boxes, radio groups, a slider and text fields, then attaches listeners that write each change
 * back to SettingsStorage and play the Saving animation. Payment methods are loaded from the
 * DataService into an observable list shown by listView. Add, edit, delete, default toggling and
 * drag reordering all go through the DataService, and the list itself changes only in service
 * event stream listeners. The cash drawer combo is rebuilt at start and on every PrinterReferences
 * event. update() re-reads the tax and seating controls when "common_settings" is reported
 * changed, and theme and language changes open a restart prompt.
 */
package com.zaldevik.fx.app.view.settings;

import com.zaldevik.bl.LanguageInfo;
import com.zaldevik.bl.SettingsFacade;
import com.zaldevik.bl.beans.PaymentMethod;
import com.zaldevik.bl.beans.data.PaymentMethodUpdateRequest;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.beans.printing.PrinterReferences;
import com.zaldevik.bl.model.ObjectPool;
import com.zaldevik.bl.model.simple.SimpleObjectPool;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.bl.util.suppliers.SingletonSupplier;
import com.zaldevik.bl.util.threading.BlockingExecutor;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.ResManager;
import com.zaldevik.fx.app.controls.CustomizedNumberField;
import com.zaldevik.fx.app.controls.CustomizedTextField;
import com.zaldevik.fx.app.controls.keyboard.FxVirtualKeyboard;
import com.zaldevik.fx.app.controls.keyboard.VirtualKeyboard;
import com.zaldevik.fx.app.resources.R;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.CommonPredicates;
import com.zaldevik.fx.app.utils.PlatformExecutor;
import com.zaldevik.fx.app.utils.Utils;
import com.zaldevik.fx.app.view.Updatable;
import com.zaldevik.fx.app.view.customviews.listitemviews.PaymentMethodListCell;
import com.zaldevik.fx.app.view.customviews.listitemviews.PrinterReferenceListCell;
import com.zaldevik.fx.app.view.dialogs.DialogCallback;
import com.zaldevik.fx.app.view.dialogs.popups.ConfirmPopupController;
import com.zaldevik.fx.app.view.dialogs.popups.InputValidationDialogCallback;
import com.zaldevik.fx.app.view.dialogs.popups.PayMethodEditController;
import com.zaldevik.fx.app.view.dialogs.popups.PopupsFactory;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Paint;
import javafx.stage.Popup;
import javafx.util.Callback;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptionsSettingsTabController implements Initializable, Updatable {
	private static final Logger log = LoggerFactory.getLogger(OptionsSettingsTabController.class);

	/**
	 * Static copies of two settings, filled by syncWithSettings and rewritten by the checkbox
	 * click handlers together with SettingsStorage.
	 */
	public static boolean isForcePay;
	public static boolean isAskPrintBill;
	/**
	 * Same pattern as the two flags above, for the virtual keyboard checkbox.
	 */
	static boolean showVirtualKeys;

	public static final long DELAYS_TIME_RATIO = 60000; // use to convert minute to millisecond
	/**
	 * Equals three times DELAYS_TIME_RATIO.
	 */
	public static final long DEFAULT_PRE_ORDER = 180000;
	/**
	 * Equals twelve times DELAYS_TIME_RATIO.
	 */
	public static final long DEFAULT_POST_ORDER = 720000;

	/**
	 * Shared with listView by setItems. After the initial load it is changed only by the CREATE,
	 * UPDATE and DELETE listeners, and it is re-sorted with WEIGHT_COMPARATOR after each add or
	 * replace.
	 */
	private final ObservableList<PaymentMethod> paymentMethods = FXCollections.observableArrayList();

	@FXML private CheckBox chk_forcepay;
	@FXML private CheckBox chk_askprintbill;
	@FXML private CheckBox chk_show_keyboard;

	@FXML private CheckBox chk_seats_enabled;
	@FXML private CheckBox chk_prompt_seats;

	@FXML private CheckBox chk_extra_info_labels;
	@FXML private CheckBox chk_tip;

	@FXML Label lbl_theme;
	@FXML ComboBox cmb_theme;
	/**
	 * Handed to the Saving helper in initialize; doAnimationSave drives that helper.
	 */
	@FXML Label lbl_save;
	/**
	 * Hidden in initialize, and its managed flag follows visibility, so it takes no layout space
	 * while hidden.
	 */
	@FXML Label lbl_ostorder;


	@FXML private ListView<PaymentMethod> listView;
	/**
	 * One field serves both the add and the edit popup; each popup's callbacks hide whichever
	 * popup is stored here.
	 */
	private Popup paymentMethodNamePopup;
	private Popup confirmPopup;
	/**
	 * Item being edited or removed, captured when its popup opens so the callbacks act on it.
	 */
	private PaymentMethod selItem;

	@FXML private ToggleGroup taxNameGroup;
	@FXML private ToggleGroup taxCalculationGroup;
	@FXML private RadioButton tax_name_default;
	@FXML private RadioButton tax_name_custom;
	@FXML private CustomizedTextField txt_tax_name_custom;
	@FXML private CustomizedNumberField txt_default_tax_perc;
	@FXML private RadioButton include_tax;
	@FXML private RadioButton exclude_tax;
	@FXML private RadioButton eu_date;
	@FXML private RadioButton us_date;
	@FXML private ToggleGroup dateFormatGroup;

	@FXML private ComboBox<LanguageInfo> cmb_language;
	@FXML private ComboBox<String> cmb_currency;
	@FXML private ComboBox<PrinterReference> cmb_open_cash_drawer_on_cash_bill;
	@FXML private Button btn_open_cash_drawer;

	@FXML private Slider virtualKeyboardScaleSlider;
	@FXML private Label virtualKeyboardScaleLabel;

	/**
	 * Short code of the language saved when initLanguages ran. The restart prompt appears only
	 * when a new choice differs from this code.
	 */
	private String initialLanguageCode = null;

	/**
	 * Both service handles are taken from Main when the controller is constructed, before
	 * initialize runs.
	 */
	private DataService dataService = Main.getDataService();
	private ServiceEventStream serviceEventStream = Main.getServiceEventStream();

	/**
	 * Collects the registrations of the payment method listeners added in initPaymentMethods.
	 */
	private final ObjectPool<ListenerRegistration> listenerRegistrations = SimpleObjectPool.newInstance();
	/**
	 * Holds the single printer reference listener, so initCashDrawers can remove the old one
	 * before adding a new one.
	 */
	private ListenerRegistration cashDrawerListenerRegistration = null;

	/**
	 * Replaced by each showWarningRestart call, so the callback below hides the most recent
	 * prompt.
	 */
	Popup restartInfoPopup = null;

	/**
	 * OK and cancel both just close the prompt; neither changes any setting.
	 */
	DialogCallback<Integer> restartPopupCallback = new DialogCallback<Integer>() {
		@Override
		public void onInputFinish(Integer value) {
			restartInfoPopup.hide();
		}

		@Override
		public void onInputCancel() {
			restartInfoPopup.hide();
		}
	};

	/**
	 * The order matters: flags are synced before the checkboxes read them, saving is built before
	 * any listener can call doAnimationSave, and most listeners are attached after their control's
	 * initial value is set, so loading stored values does not write them back.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		long t0 = System.currentTimeMillis();

		// Must run before the checkboxes below read isForcePay, isAskPrintBill and
		// showVirtualKeys.
		syncWithSettings();

		try {
			initPaymentMethods();
		} catch (ServiceException e) {
			// initialize cannot declare ServiceException, so a failed payment method load is
			// rethrown wrapped and aborts initialization.
			throw new TemporaryRethrow(e);
		}

		// Built before any listener is attached, because doAnimationSave dereferences this field.
		saving = new Saving(lbl_save);

		//Setup theme combo box.
		cmb_theme.getSelectionModel().select(SettingsStorage.getInstance().getTheme());
		cmb_theme.setPrefWidth(cmb_theme.getWidth());
		// Attached after the stored theme is selected, so the initial selection neither saves nor
		// prompts. Choosing a theme also resets the table font color index to 0 before saving.
		cmb_theme.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number number, Number newValue) {
				SettingsStorage.getInstance().setTheme((Integer) newValue);
				SettingsStorage.getInstance().setTableFontColor(0);
				SettingsStorage.getInstance().save();
				doAnimationSave();
				showWarningRestart();
			}
		});

		//Setup option checkboxes from the current settings.
		chk_forcepay.setSelected(isForcePay);
		chk_askprintbill.setSelected(isAskPrintBill);
		chk_show_keyboard.setSelected(showVirtualKeys);
		chk_extra_info_labels.setSelected(SettingsStorage.getInstance().isShowExtraInfoLabels());

		//Setup force pay checkbox event.
		chk_forcepay.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// The click has already toggled the box, so isSelected gives the new state. It is
				// mirrored into the static flag and storage, then saved.
				isForcePay = chk_forcepay.isSelected();
				SettingsStorage.getInstance().setForcePay(isForcePay);
				saveSettings();
			}
		});

		//Setup ask print checkbox event.
		chk_askprintbill.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				isAskPrintBill = chk_askprintbill.isSelected();
				SettingsStorage.getInstance().setAskPrintBill(isAskPrintBill);
				saveSettings();
			}
		});

		//Setup virtual keyboard checkbox event.
		chk_show_keyboard.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				showVirtualKeys = chk_show_keyboard.isSelected();
				SettingsStorage.getInstance().setShowVirtualKeyboard(showVirtualKeys);
				// The scale label and slider are usable only while the virtual keyboard is
				// switched on.
				virtualKeyboardScaleLabel.setDisable(!showVirtualKeys);
				virtualKeyboardScaleSlider.setDisable(!showVirtualKeys);
				saveSettings();
			}
		});

		// The slider value is rounded to one decimal through its decimal string, so binary
		// fractions do not leak in. For example 1.25 becomes "1.25" and rounds HALF_UP to 1.3,
		// while 1.24 gives 1.2. The scale is stored here, but storage is saved only when the drag
		// ends.
		virtualKeyboardScaleSlider.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				SettingsFacade settings = SettingsStorage.getInstance();

				double scale = new BigDecimal(String.valueOf(newValue.doubleValue()))
					.setScale(1, RoundingMode.HALF_UP).doubleValue();

				// Moves that round to the stored value do nothing. Dragging from 1.21 to 1.24
				// stays at 1.2 and leaves the current keyboard in place.
				if (settings.getVirtualKeyboardScale() != scale) {
					settings.setVirtualKeyboardScale(scale);

					// Destroy old singleton
					Stub.ifNull(Main.getInstance().getVirtualKeyboard(), VirtualKeyboard.class).close();

					// Create new
					Supplier<VirtualKeyboard> virtualKeyboardSupplier = new SingletonSupplier<>(new FxVirtualKeyboard.FxKeyboardSupplier(scale, Locale.getDefault()));
					// Main gets a new SingletonSupplier wrapping the freshly built supplier, and
					// the same inner supplier is used below to show the keyboard.
					Main.getInstance().setVirtualKeyboard(new SingletonSupplier<>(virtualKeyboardSupplier));

					// Show if visible
					if (virtualKeyboardScaleSlider.getScene() != null
						&& virtualKeyboardScaleSlider.getScene().getWindow() != null) {

						// The keyboard is shown only when the slider sits in a scene attached to a
						// window, that is, while this tab is displayed.
						virtualKeyboardSupplier.get().show(virtualKeyboardScaleSlider.getScene().getWindow());
					}
				}
			}
		});

		// Set after the listener is attached, so the listener runs once. A stored scale that
		// already has one decimal rounds to itself and causes no rebuild.
		virtualKeyboardScaleSlider.valueProperty().set(SettingsStorage.getInstance().getVirtualKeyboardScale());

		virtualKeyboardScaleSlider.valueChangingProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
					Boolean newValue) {
				// valueChanging turns false when a drag ends, so a drag produces one save instead
				// of one for every intermediate value.
				if (newValue == false) {
					saveSettings();
				}
			}
		});

		//Setup 'Show extra information labels' checkbox event.
		chk_extra_info_labels.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue,
					Boolean newValue) {

				// Writes and saves only on a real change. The explicit null check keeps unboxing
				// from throwing.
				if (!Objects.equals(oldValue, newValue)) {
					if (newValue != null && newValue) {
						SettingsStorage.getInstance().setShowExtraInfoLabels(true);
					} else {
						SettingsStorage.getInstance().setShowExtraInfoLabels(false);
					}
					SettingsStorage.getInstance().save();
					doAnimationSave();
				}
			}
		});

		// Setup 'Show tip' checkbox event.
		chk_tip.setSelected(SettingsStorage.getInstance().isTipInBill());
		// Attached after setSelected, so loading the stored tip setting does not write it back.
		chk_tip.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue,
					Boolean newValue) {
				SettingsStorage.getInstance().setTipInBill(newValue);
				doAnimationSave();
			}
		});

		//Setup seats screen.
		initSeats();

		//Setup locale screen.
		initCurrencies();
		initLanguages();

		//Setup tax screen.
		initTaxNames();
		// Also fills the default tax percentage field through initTaxDefaultPercentage.
		// initDefaultTax adds the field's focus listener afterwards.
		initTaxCalculate();
		initDateRegions();

		initCashDrawers();

		initDefaultTax();

		log.debug("OptionsSettingsTabController init took " + (System.currentTimeMillis() - t0) + "ms");

		// Binding managed to visible makes the hidden label take no space in its layout.
		lbl_ostorder.managedProperty().bind(lbl_ostorder.visibleProperty());
		lbl_ostorder.setVisible(false);


		txt_default_tax_perc.setSettingsFacade(SettingsStorage.getInstance());
	}

	/**
	 * Shared by the checkbox and slider handlers: it persists the storage and then plays the save
	 * animation.
	 */
	private void saveSettings() {
		SettingsStorage.getInstance().save();
		doAnimationSave();
	}

	/**
	 * Loads all payment methods, sorts them, registers four stream listeners and wires listView.
	 * The CREATE, UPDATE and DELETE listeners run through PlatformExecutor and are the only code
	 * that changes the list after this load.
	 */
	private void initPaymentMethods() throws ServiceException {
		paymentMethods.setAll(dataService.getPaymentMethods());

		// The initial load is sorted the same way the listeners re-sort after each add or replace.
		Collections.sort(paymentMethods, PaymentMethod.WEIGHT_COMPARATOR);

		// Receives every PaymentMethod event and prints the event and its content to standard
		// output.
		listenerRegistrations.add(serviceEventStream.addListener(PaymentMethod.class, new EventListener<PaymentMethod>() {
					@Override
					public void notify(StreamEvent<PaymentMethod> event) {
						System.out.printf("Event: %s, Content: %s\n", event, event.getContent());
					}
				}, new BlockingExecutor()));

		// Add listener for creating new payment method.
		listenerRegistrations.add(serviceEventStream.addListener(EventType.CREATE, PaymentMethod.class, new EventListener<PaymentMethod>() {
					@Override
					public void notify(StreamEvent<PaymentMethod> event) {
						// New methods are appended and the list is re-sorted, so their position
						// follows their weight, not their arrival order.
						paymentMethods.add(event.getContent());
						Collections.sort(paymentMethods, PaymentMethod.WEIGHT_COMPARATOR);
					}
				}, new PlatformExecutor()));

		// Add listener for updating existing payment methods.
		listenerRegistrations.add(serviceEventStream.addListener(EventType.UPDATE, PaymentMethod.class, new EventListener<PaymentMethod>() {
					@Override
					public void notify(final StreamEvent<PaymentMethod> event) {
						// Find index of the old item and replace it with the new one. Quite inefficient.

						int index;
						// Linear search comparing the event's primary identifier with each stored
						// name. For [Cash, Card] and identifier "Card" the loop stops at index 1.
						for (index = 0; index < paymentMethods.size(); ++index) {
							final PaymentMethod paymentMethod = paymentMethods.get(index);
							if (event.getPrimaryIdentifier().equals(paymentMethod.getName())) {
								break;
							}
						}

						// When no name matches, the loop ends with index equal to size and the
						// event is ignored.
						if (index < paymentMethods.size()) {
							paymentMethods.set(index, event.getContent());
							Collections.sort(paymentMethods, PaymentMethod.WEIGHT_COMPARATOR);
						}

					}
				}, new PlatformExecutor()));

		// Add listener for deleting payment methods.
		listenerRegistrations.add(serviceEventStream.addListener(EventType.DELETE, PaymentMethod.class, new EventListener<PaymentMethod>() {
					@Override
					public void notify(StreamEvent<PaymentMethod> event) {
						// Find the old item and remove it.

						Iterator<PaymentMethod> iter = paymentMethods.iterator();

						// Only the first entry with a matching name is removed. Removal keeps the
						// order, so no re-sort is needed.
						while (iter.hasNext()) {
							final PaymentMethod paymentMethod = iter.next();
							if (event.getPrimaryIdentifier().equals(paymentMethod.getName())) {
								iter.remove();
								break;
							}
						}
					}
				}, new PlatformExecutor()));

		// listView shows this observable list directly, so the listener changes above appear in
		// the view as they happen.
		listView.setItems(paymentMethods);
		listView.setCellFactory(new Callback<ListView<PaymentMethod>, ListCell<PaymentMethod>>() {
			@Override
			public ListCell<PaymentMethod> call(ListView<PaymentMethod> stringListView) {
				// Each cell creates its PaymentMethodListCell graphic once and reuses it, updating
				// only its name, default and deletable properties for each new item.
				ListCell<PaymentMethod> cell = new ListCell<PaymentMethod>() {
					@Override
					protected void updateItem(PaymentMethod item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null) {
							if (this.getGraphic() == null) {
								this.setGraphic(getListViewGraphic());
							}
							if (this.getGraphic() instanceof PaymentMethodListCell) {
								PaymentMethodListCell view = (PaymentMethodListCell) getGraphic();
								view.methodNameProperty().setValue(item.getName());
								view.defaultProperty().setValue(item.isDefault());
								view.deletableProperty().setValue(item.isDeletable());
							}
						} else {
							// Empty cells drop their graphic so a reused cell shows no stale
							// method. The next non-null item then builds a fresh graphic.
							this.setGraphic(null);
						}
					}
				};
				// Every cell gets the drag and drop handlers used for reordering.
				setupDragAndDrop(cell);
				return cell;
			}
		});
	}

	/**
	 * On focus loss the text is parsed. Unparsable or negative input restores the stored value,
	 * and a different valid value is stored. For example, with 7.5 stored, "abc" or "-1" puts
	 * "7.5" back, and "8" stores 8.0.
	 */
	private void initDefaultTax() {
		txt_default_tax_perc.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue,
					Boolean newValue) {
				double oldDefaultTaxPercentage = SettingsStorage.getInstance().getDefaultTaxPercentage();
				// Only the transition from focused to unfocused counts; gaining focus is ignored.
				if (oldValue && !newValue) {
					try {
						double newDefaultTaxPercentage = Double.parseDouble(txt_default_tax_perc.getText());
						if (newDefaultTaxPercentage < 0) {
							// A negative value goes through the same catch path as unparsable
							// text.
							throw new NumberFormatException();
						} else if (newDefaultTaxPercentage != oldDefaultTaxPercentage) {
							SettingsStorage.getInstance().setDefaultTaxPercentage(newDefaultTaxPercentage);
							doAnimationSave();
						}
					} catch (NumberFormatException e) {
						txt_default_tax_perc.setText(Double.toString(oldDefaultTaxPercentage));
					}
				}
			}
		});
	}

	/**
	 * Null until initialize builds it, so doAnimationSave may only run after that point.
	 */
	Saving saving;

	private void doAnimationSave() {
		saving.animationSave();
	}

	/**
	 * The button cell and the popup cells both use PrinterReferenceListCell, so the closed combo
	 * and its dropdown render printers the same way.
	 */
	private void initCashDrawers() {
		cmb_open_cash_drawer_on_cash_bill.setButtonCell(new PrinterReferenceListCell());
		cmb_open_cash_drawer_on_cash_bill.setCellFactory(new Callback<ListView<PrinterReference>, ListCell<PrinterReference>>() {
			@Override
			public ListCell<PrinterReference> call(ListView<PrinterReference> param) {
				return new PrinterReferenceListCell();
			}
		});

		final SettingsStorage settingsStorage = SettingsStorage.getInstance();

		cmb_open_cash_drawer_on_cash_bill.setPrefWidth(cmb_open_cash_drawer_on_cash_bill.getWidth());
		cmb_open_cash_drawer_on_cash_bill.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PrinterReference>() {
			@Override
			public void changed(ObservableValue<? extends PrinterReference> observableValue,
					PrinterReference oldValue, PrinterReference newValue) {
				// Null appears when the items are replaced or nothing matches the stored name; it
				// is ignored, so storage keeps the old name.
				if (newValue == null) {
					return;
				}
				btn_open_cash_drawer.setDisable(false);
				settingsStorage.setCashDrawerName(newValue.getName());
				// The name is always written, but saving depends on object identity. Selecting a
				// printer from a freshly rebuilt list counts as a change even when its name is the
				// same.
				if (oldValue != newValue) {
					settingsStorage.save();
					doAnimationSave();
				}
			}
		});

		try {
			// Any previous registration is removed first, so repeated calls do not stack printer
			// listeners.
			Stub.ifNull(cashDrawerListenerRegistration, ListenerRegistration.class).remove();
			cashDrawerListenerRegistration = serviceEventStream.addListener(PrinterReferences.class,
					new EventListener<PrinterReferences>() {
						@Override
						public void notify(StreamEvent<PrinterReferences> event) {
							updateCashDrawersCombo(event.getContent());
						}
					}, new PlatformExecutor());
			// Registering before the initial fetch means a change published after the fetch still
			// reaches the combo.
			updateCashDrawersCombo(dataService.getPrinterReferences());
		} catch (ServiceException e) {
			throw new TemporaryRethrow(e);
		}
	}

	/**
	 * Keeps only printers that have a cash drawer and preselects the one whose name matches the
	 * stored name. For A (drawer), B (none) and C (drawer) with "C" stored, the items are [A, C],
	 * C is selected and the button is enabled. With "B" stored, nothing is selected and the button
	 * is disabled.
	 */
	private void updateCashDrawersCombo(PrinterReferences references) {
		Collection<PrinterReference> referencesWithCashDrawer = new LinkedList<PrinterReference>();

		SettingsStorage settings = SettingsStorage.getInstance();
		PrinterReference selectedReference = null;

		for (PrinterReference reference : references.getReferences()) {
			if (reference.getCashDrawer() != null) {
				if (reference.getName().equals(settings.getCashDrawerName())) {
					selectedReference = reference;
				}
				referencesWithCashDrawer.add(reference);
			}
		}

		// Replacing the items clears the selection before the select below. The selection listener
		// ignores that null.
		cmb_open_cash_drawer_on_cash_bill.setItems(FXCollections.observableArrayList(referencesWithCashDrawer));
		cmb_open_cash_drawer_on_cash_bill.getSelectionModel().select(selectedReference);
		btn_open_cash_drawer.setDisable(selectedReference == null);
	}

	/**
	 * Also called from update. The prompt checkbox is disabled whenever seating is off.
	 */
	private void initSeats() {
		chk_seats_enabled.setSelected(SettingsStorage.getInstance().isTableSeatingEnable());
		chk_prompt_seats.setSelected(SettingsStorage.getInstance().isTableSeatingPrompt());
		chk_prompt_seats.setDisable(!SettingsStorage.getInstance().isTableSeatingEnable());
	}

	/**
	 * User data 1 marks the EU format and 0 the US format. The stored region is applied before the
	 * listener is attached, so loading it does not save.
	 */
	private void initDateRegions() {
		eu_date.setUserData(1);
		us_date.setUserData(0);
		setDateRegion();
		dateFormatGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			@Override
			public void changed(ObservableValue<? extends Toggle> observableValue, Toggle toggle,
					Toggle newValue) {
				// A null toggle means no toggle is selected and is ignored; otherwise the toggle's
				// user data is stored.
				if (newValue != null) {
					SettingsStorage.getInstance().setDateRegion((Integer) newValue.getUserData());
					SettingsStorage.getInstance().save();
					doAnimationSave();
				}
			}
		});
	}

	/**
	 * Any stored value other than 1 selects the US format.
	 */
	private void setDateRegion() {
		if (SettingsStorage.getInstance().getDateRegion() == 1) {
			dateFormatGroup.selectToggle(eu_date);
		} else {
			dateFormatGroup.selectToggle(us_date);
		}
	}

	/**
	 * Builds the currency list as USD, EUR and GBP first, followed by every other available
	 * currency code in natural order. The three priority codes are filtered out of the sorted
	 * part, so none of them appears twice.
	 */
	private void initCurrencies() {
		//Setup priority currencies first
		final List<String> priorityCurrencies = Arrays.asList("USD", "EUR", "GBP");

		//Getting a list of all currencies.
		List<String> currencyList = new ArrayList<String>(Ordering.natural().sortedCopy(
				Collections2.filter(Collections2.transform(Currency.getAvailableCurrencies(),
						new Function<Currency, String>() {
							@Nullable
							@Override
							public String apply(@Nullable Currency input) {
								// Checked only when assertions are enabled.
								assert input != null;
								return input.getCurrencyCode();
							}
						}), Predicates.not(Predicates.in(priorityCurrencies)))));

		// Inserted at index 0 in their listed order.
		currencyList.addAll(0, priorityCurrencies);

		cmb_currency.getItems().addAll(currencyList);
		// Set before the listener is attached, so the stored code is not written back.
		cmb_currency.setValue(SettingsStorage.getInstance().getCurrencyCode());

		cmb_currency.setPrefWidth(cmb_currency.getWidth());

		cmb_currency.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observableValue, String oldValue,
								String newValue) {
				// Writes only when the code actually differs from the previous selection.
				if (!newValue.equals(oldValue)) {
					SettingsStorage.getInstance().setCurrencyCode(newValue);
					doAnimationSave();
				}
			}
		});
	}

	/**
	 * Each language shows a flag and its name. Selecting one stores and saves it, and a restart
	 * prompt appears only when its short code differs from the language loaded at start.
	 */
	private void initLanguages() {
		LanguageInfo savedLanguage = SettingsStorage.getInstance().getLanguageInfo();

		cmb_language.setButtonCell(new LanguageComboBoxCell());
		cmb_language.setCellFactory(new Callback<ListView<LanguageInfo>, ListCell<LanguageInfo>>() {
			@Override
			public ListCell<LanguageInfo> call(ListView<LanguageInfo> languageInfoListView) {
				return new LanguageComboBoxCell();
			}
		});

		cmb_language.getItems().addAll(SettingsStorage.getInstance().getSupportedLanguages());
		cmb_language.setValue(savedLanguage);

		cmb_language.setPrefWidth(cmb_language.getWidth());

		// Captured once, so returning to the start language later saves without a prompt. With
		// "en" at start, choosing "de" prompts, and choosing "en" again only saves.
		initialLanguageCode = savedLanguage.getShortCode();

		cmb_language.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<LanguageInfo>() {
			@Override
			public void changed(ObservableValue<? extends LanguageInfo> observableValue,
					LanguageInfo oldValue,
					LanguageInfo newValue) {
				if (!newValue.equals(oldValue)) {
					SettingsStorage.getInstance().setLanguageInfo(newValue);
					SettingsStorage.getInstance().save();
					doAnimationSave();

					// Display restart prompt if the language was changed
					if (!newValue.getShortCode().equals(initialLanguageCode)) {
						showWarningRestart();
					}
				}
			}
		});
	}

	/**
	 * A new OK dialog is built for every call and shown over the main stage.
	 */
	private void showWarningRestart() {
		restartInfoPopup = PopupsFactory.getInstance().getOkConfirmDialog(
				R.string("restart_required"),
				R.string("btn_ok"),
				restartPopupCallback);
		restartInfoPopup.show(Main.getInstance().getMainStage());
	}

	/**
	 * The default radio shows the default tax name. User data 1 marks custom and 0 default. The
	 * default toggle is selected first because setTaxName reads getSelectedToggle, which must not
	 * be null.
	 */
	private void initTaxNames() {
		tax_name_default.setText(SettingsStorage.getInstance().getDefaultTaxName());
		tax_name_custom.setUserData(1);
		tax_name_default.setUserData(0);
		taxNameGroup.selectToggle(tax_name_default);
		setTaxName();
		taxNameGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			@Override
			public void changed(ObservableValue<? extends Toggle> observableValue, Toggle oldToggle,
					Toggle new_toggle) {
				if (new_toggle != null) {

					// The toggle's user data both becomes the stored tax name type and picks how
					// the text field is set up below.
					SettingsStorage.getInstance().setTaxName((Integer) new_toggle.getUserData());

					int taxType = (Integer) new_toggle.getUserData();

					if (taxType == 0) {
						txt_tax_name_custom.setDisable(true);
					} else {
						txt_tax_name_custom.setDisable(false);
						// When switching to custom, the field is enabled and refilled with the
						// stored custom string.
						txt_tax_name_custom.setText(SettingsStorage.getInstance().getTaxString());
					}
					SettingsStorage.getInstance().save();
					doAnimationSave();
				}
			}
		});

		txt_tax_name_custom.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue,
					Boolean newValue) {
				// On focus loss the raw text is compared with the stored string, but the trimmed
				// text is stored. For example, " Tax " differs from a stored "Tax", is stored as
				// "Tax" and plays the animation.
				if (oldValue == true && newValue == false) {
					String newCustomTaxName = txt_tax_name_custom.getText();
					String currentCustomTaxName = SettingsStorage.getInstance().getTaxString();

					if (!newCustomTaxName.equals(currentCustomTaxName)) {
						SettingsStorage.getInstance().setCustomTaxString(newCustomTaxName.trim());
						doAnimationSave();
					}
				}
			}
		});
	}

	/**
	 * Changes the controls only when the stored type differs from the selected toggle, or when the
	 * type is custom and the field text differs from the stored string. When called from update,
	 * selecting a toggle also fires the group listener, which stores the same value and saves.
	 */
	private void setTaxName() {
		if (SettingsStorage.getInstance().getTaxName() != ((Integer) taxNameGroup.getSelectedToggle().getUserData()).intValue() ||
			(SettingsStorage.getInstance().getTaxName() == 1 && !txt_tax_name_custom.getText().equals(SettingsStorage.getInstance().getTaxString()))) {
			if (SettingsStorage.getInstance().getTaxName() == 1) {
				taxNameGroup.selectToggle(tax_name_custom);
				txt_tax_name_custom.setDisable(false);
				txt_tax_name_custom.setText(SettingsStorage.getInstance().getTaxString());
			} else {
				txt_tax_name_custom.setDisable(true);
				taxNameGroup.selectToggle(tax_name_default);
			}
		}
	}

	/**
	 * The radio buttons carry Boolean user data. include_tax is selected first so
	 * setTaxCalculation can read a non-null selected toggle, and the listener is attached last so
	 * the initial sync does not save.
	 */
	private void initTaxCalculate() {
		include_tax.setUserData(true);
		exclude_tax.setUserData(false);
		taxCalculationGroup.selectToggle(include_tax);
		setTaxCalculation();
		initTaxDefaultPercentage();
		taxCalculationGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			@Override
			public void changed(ObservableValue<? extends Toggle> observableValue, Toggle toggle,
					Toggle new_toggle) {
				if (new_toggle != null) {
					SettingsStorage.getInstance().setTaxIncludedInMenu((Boolean) new_toggle.getUserData());
					SettingsStorage.getInstance().save();
					doAnimationSave();
				}
			}
		});
	}

	/**
	 * Switches the selection only when the stored flag disagrees with the selected toggle's user
	 * data.
	 */
	private void setTaxCalculation() {
		if (SettingsStorage.getInstance().isTaxIncludedInMenu() != ((Boolean) taxCalculationGroup.getSelectedToggle().getUserData()).booleanValue()) {
			if (SettingsStorage.getInstance().isTaxIncludedInMenu()) {
				taxCalculationGroup.selectToggle(include_tax);
			} else {
				taxCalculationGroup.selectToggle(exclude_tax);
			}
		}
	}

	/**
	 * Shows the stored percentage through Double.toString, so 20 appears as "20.0" and 7.5 as
	 * "7.5".
	 */
	private void initTaxDefaultPercentage() {
		txt_default_tax_perc.setText(Double.toString(SettingsStorage.getInstance().getDefaultTaxPercentage()));
	}

	/**
	 * The graphic's edit and delete actions call the same handlers as the buttons, and those
	 * handlers read the list view's selected item.
	 */
	private PaymentMethodListCell getListViewGraphic() {
		final PaymentMethodListCell listCell = new PaymentMethodListCell();

		listCell.addListener(new PaymentMethodListCell.Listener() {
			@Override
			public void edit() {
				editBtnPressed();
			}

			@Override
			public void delete() {
				removeBtnPressed();
			}

			@Override
			public void defaultChecked() {
				// Sends this row's name when its default box is now checked, otherwise an empty
				// string. Checking "Cash" sends "Cash", and unchecking it sends "".
				updateDefaultPaymentMethod(listCell.defaultProperty().getValue() ? listCell.methodNameProperty().getValue() : "");
			}
		});
		return listCell;
	}

	/**
	 * Copies three stored flags into the static fields read by initialize and by other classes.
	 */
	private void syncWithSettings() {
		isForcePay = SettingsStorage.getInstance().isForcePay();
		isAskPrintBill = SettingsStorage.getInstance().isAskPrintBill();
		showVirtualKeys = SettingsStorage.getInstance().isShowVirtualKeyboard();
	}

	/**
	 * The animation plays only after the service call succeeds; a ServiceException is rethrown
	 * wrapped before it.
	 */
	private void updateDefaultPaymentMethod(String value) {
		try {
			dataService.updateDefaultPaymentMethod(value);
		} catch (ServiceException e) {
			throw new TemporaryRethrow(e);
		}
		doAnimationSave();
	}

	@Override
	public void update(String... documents) {
		// Only the "common_settings" document triggers a refresh, and only the tax name, tax
		// calculation, default percentage and seating controls are re-read.
		if (Utils.arrayContains(documents, "common_settings")) {
			setTaxName();
			setTaxCalculation();
			initTaxDefaultPercentage();
			initSeats();
		}
	}

	/**
	 * Opens the add popup with an empty name and both flags off. The list is not changed here: the
	 * new method reaches it through the CREATE event listener.
	 */
	@FXML
	private void newBtnPressed() {
		final ResourceBundle resources = ResManager.getInstance().getResources();
		String header = resources.getString("sett_options_new_paymethod_dialog_header");

		paymentMethodNamePopup = PopupsFactory.getInstance().getPayMethodEditPopup(
		new InputValidationDialogCallback<PayMethodEditController.PayMethodEditData>() {
			@Override
			public boolean verifyInput(PayMethodEditController.PayMethodEditData input) {
				// Valid only if no existing payment method has the same name
				return Iterables.find(Iterables.transform(listView.getItems(), new Function<PaymentMethod, String>() {
					@Nullable
					@Override
					public String apply(@Nullable PaymentMethod input) {
						return input.getName();
					}
				}), CommonPredicates.eqIgnoreCase(input.name), null) == null;
			}

			@Override
			public void onInputFinish(PayMethodEditController.PayMethodEditData value) {
				// An empty name adds nothing, but the popup still closes.
				if (value != null && !value.name.isEmpty()) {
					try {
						// Built in the same argument order as the weight update below: name,
						// change flag, drawer flag, deletable true, weight equal to the current
						// list size, and not default.
						dataService.addPaymentMethod(new PaymentMethod(value.name, value.reqChanges, value.openCashDriver, true, paymentMethods.size(), false));
					} catch (ServiceException e) {
						throw new TemporaryRethrow(e);
					}
				}
				paymentMethodNamePopup.hide();
			}

			@Override
			public void onInputCancel() {
				paymentMethodNamePopup.hide();
			}

			@Override
			public String errorMessage() {
				return resources.getString("payments_method_exist");
			}
		},
	    header,
	    new PayMethodEditController.PayMethodEditData("", false, false)
		);
		// Shown over the main stage at the popup's own stored position.
		paymentMethodNamePopup.show(Main.getInstance().getMainStage(), paymentMethodNamePopup.getX(), paymentMethodNamePopup.getY());
	}

	@FXML
	private void onOpenCashDrawer() {
		PrinterReference selectedCashDrawer = cmb_open_cash_drawer_on_cash_bill.getSelectionModel().getSelectedItem();
		// Nothing happens when no cash drawer printer is selected.
		if (selectedCashDrawer != null) {
			try {
				Main.getDataService().openCashDrawer(selectedCashDrawer);
			} catch (ServiceException e) {
			}
		}
	}

	@FXML
	private void onTableSettings() {
		// After the font dialog reports completion, the save animation plays and the tables tab
		// controller reloads its font.
		Popup popup = PopupsFactory.getInstance().getTableFontSettings(new Callback<Void, Void>() {
			@Override
			public Void call(Void aVoid) {
				doAnimationSave();
				Main.getInstance().getMainController().getTablesTab().getController().updateFont();
				return null;
			}
		});

		popup.show(Main.getInstance().getMainStage());
	}

	@FXML
	private void editBtnPressed() {
		// Does nothing without a selection. The popup is prefilled with the selected method's name
		// and flags.
		if (listView.getSelectionModel().getSelectedItem() != null) {
			String header = ResManager.getInstance().getResources().getString(
					"sett_options_edit_paymethod_dialog_header");
			selItem = listView.getSelectionModel().getSelectedItem();

			// Weight and default flag are taken from this captured item, so editing keeps the
			// method's position and default status.
			final PaymentMethod finalSelItem = selItem;
			paymentMethodNamePopup = PopupsFactory.getInstance().getPayMethodEditPopup(new InputValidationDialogCallback<PayMethodEditController.PayMethodEditData>() {
				@Override
				public boolean verifyInput(PayMethodEditController.PayMethodEditData input) {
					return true;
				}

				@Override
				public String errorMessage() {
					return "";
				}

				@Override
				public void onInputFinish(PayMethodEditController.PayMethodEditData value) {
					if (value != null) {
						if (!value.name.isEmpty()) {
							PaymentMethod paymentMethod = new PaymentMethod(value.name, value.reqChanges,
									value.openCashDriver, true, finalSelItem.getWeight(), finalSelItem.isDefault());
							try {
								// The request is keyed by the name before the edit, so a rename
								// replaces the old entry. The list is updated only by the UPDATE
								// event listener.
								dataService.updatePaymentMethod(
										new PaymentMethodUpdateRequest(selItem.getName(), paymentMethod));
								// Updated only after the service call succeeds.
								selItem = paymentMethod;
							} catch (ServiceException e) {
								throw new TemporaryRethrow(e);
							}
						}
					}
					paymentMethodNamePopup.hide();
				}

				@Override
				public void onInputCancel() {
					paymentMethodNamePopup.hide();
				}
			}, header, new PayMethodEditController.PayMethodEditData(selItem.getName(), selItem.isRequiresChange(), selItem.isOpenCashDrawer()));
			paymentMethodNamePopup.show(Main.getInstance().getMainStage(), paymentMethodNamePopup.getX(), paymentMethodNamePopup.getY());
		}
	}

	@FXML
	private void removeBtnPressed() {
		// Does nothing without a selection. The question joins the resource text, a space, the
		// method name and "?".
		if (listView.getSelectionModel().getSelectedItem() != null) {
			selItem = listView.getSelectionModel().getSelectedItem();
			String message = ResManager.getInstance().getResources().getString(
					"sett_options_paymethod_conf_dialog_message") + " " + selItem.getName() + "?";
			confirmPopup = PopupsFactory.getInstance().getYesNoConfirmDialog(
					message,
					ResManager.getInstance().getResources().getString("btn_yes"),
					ResManager.getInstance().getResources().getString("btn_no"),
					new DialogCallback<Integer>() {
						@Override
						public void onInputFinish(Integer value) {
							// Deletes only on the confirm result; any other value just closes the
							// dialog. The row disappears through the DELETE event listener.
							if (value == ConfirmPopupController.CONFIRM_CALLBACK) {
								try {
									dataService.deletePaymentMethod(selItem.getName());
								} catch (ServiceException e) {
									throw new TemporaryRethrow(e);
								}
							}
							confirmPopup.hide();
						}

						@Override
						public void onInputCancel() {
							confirmPopup.hide();
						}
					});
			confirmPopup.show(Main.getInstance().getMainStage(), confirmPopup.getX(), confirmPopup.getY());
		}
	}

	/**
	 * Reordering carries the dragged item's name on the dragboard, finds source and target by name
	 * on drop, moves the source to the target's index, and rewrites the weight of every method
	 * whose position changed.
	 */
	private void setupDragAndDrop(ListCell<PaymentMethod> cell) {
		cell.setOnDragDetected(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				Dragboard dragBoard = listView.startDragAndDrop(TransferMode.MOVE);
				ClipboardContent content = new ClipboardContent();
				// The name comes from the list view's selected item rather than from the cell
				// itself.
				content.putString(listView.getSelectionModel().getSelectedItem().getName());
				dragBoard.setContent(content);
			}
		});

		cell.setOnDragEntered(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent) {
				((ListCell) dragEvent.getTarget()).setBlendMode(BlendMode.DIFFERENCE);
			}
		});

		cell.setOnDragExited(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent) {
				((ListCell) dragEvent.getTarget()).setBlendMode(null);
			}
		});

		cell.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent) {
				// Every cell accepts MOVE, which is required for the drop handler to fire.
				dragEvent.acceptTransferModes(TransferMode.MOVE);
			}
		});

		cell.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent) {
				// Only cells showing a payment method graphic take drops. Empty cells have no
				// graphic and ignore the drop.
				if (((ListCell) dragEvent.getSource()).getGraphic() instanceof PaymentMethodListCell) {
					PaymentMethod src = null;
					String destName =
							((PaymentMethodListCell) ((ListCell) dragEvent.getSource()).getGraphic()).methodNameProperty().getValue();
					String srcName = dragEvent.getDragboard().getString();
					int srcIndex = -1;
					int destIndex = -1;
					int curIndex = 0;
					// The scan stops as soon as both names are found. For [A, B, C, D] with A
					// dropped on C, srcIndex is 0 and destIndex is 2.
					while (curIndex < listView.getItems().size() && (srcIndex == -1 || destIndex == -1)) {
						PaymentMethod item = listView.getItems().get(curIndex);
						if (srcIndex == -1 && srcName.equals(item.getName())) {
							srcIndex = curIndex;
							src = item;
						}
						if (destIndex == -1 && destName.equals(item.getName())) {
							destIndex = curIndex;
						}
						++curIndex;
					}

					// Move the dragged item to the drop position and persist the changed weights
					List<PaymentMethod> newWeightList = new ArrayList<>(listView.getItems());
					newWeightList.remove(src);
					// Removing first and then inserting at destIndex moves the item. [A, B, C, D]
					// with A dropped on C gives [B, C, A, D].
					newWeightList.add(destIndex, src);

					try {
						for (int i = 0; i < newWeightList.size(); i ++) {
							final PaymentMethod paymentMethod = newWeightList.get(i);
							// Only changed weights are sent. In the example above, B, C and A get
							// 0, 1 and 2, while D keeps 3 and is skipped. The list re-sorts as the
							// UPDATE events arrive.
							if (paymentMethod.getWeight() != i) {
								dataService.updatePaymentMethod(new PaymentMethodUpdateRequest(paymentMethod.getName(), new PaymentMethod(paymentMethod.getName(),
												paymentMethod.isRequiresChange(), paymentMethod.isOpenCashDrawer(), paymentMethod.isDeletable(), i, paymentMethod.isDefault())));
							}
						}
					} catch (ServiceException e) {
						throw new TemporaryRethrow(e);
					}

					// Marks the drop as completed for the source of the move.
					dragEvent.setDropCompleted(true);
				}
			}
		});
	}

	/**
	 * Cell used for both the language combo's button and its dropdown. It shows only its graphic:
	 * the flag and the language name side by side, or nothing for an empty row.
	 */
	private class LanguageComboBoxCell extends ListCell<LanguageInfo> {
		public LanguageComboBoxCell() {
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		}

		@Override
		protected void updateItem(LanguageInfo item, boolean empty) {
			super.updateItem(item, empty);
			if (item != null && !empty) {
				HBox hbox = new HBox();
				// A URL without a scheme is resolved as a classpath resource, named after the
				// language short code. The image is loaded again on every update.
				Image image = new Image("com/zaldevik/fx/app/resources/icons/languages/" + item.getShortCode() + ".png");
				ImageView imageView = new ImageView(image);
				Label label = new Label();
				imageView.setImage(image);
				imageView.setPreserveRatio(true);
				hbox.setAlignment(Pos.CENTER_LEFT);
				label.setText(item.getLanguageName());
				label.setAlignment(Pos.CENTER);
				label.setTextFill(Paint.valueOf("#000000"));
				hbox.getChildren().addAll(new Node[]{imageView, label});
				hbox.setSpacing(10);
				HBox.setHgrow(imageView, Priority.NEVER);
				// The label takes any extra width while the flag keeps its own size.
				HBox.setHgrow(label, Priority.ALWAYS);
				setGraphic(hbox);
			} else {
				setGraphic(null);
			}
		}
	}

	/**
	 * Turning seating off also disables the prompt checkbox, matching initSeats.
	 */
	@FXML
	private void onSeatsEnabled() {
		chk_prompt_seats.setDisable(!chk_seats_enabled.isSelected());
		SettingsStorage.getInstance().setTableSeatingEnable(chk_seats_enabled.isSelected());
		doAnimationSave();
	}

	/**
	 * Stores the prompt choice alone; whether seating is enabled is left unchanged.
	 */
	@FXML
	private void onPromptSeats() {
		SettingsStorage.getInstance().setTableSeatingPrompt(chk_prompt_seats.isSelected());
		doAnimationSave();
	}
}
