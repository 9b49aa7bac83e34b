/*
 * Shows a grid of check boxes, one per printer that prints orders, marking which printers the
 * chosen menu item is mapped to. Four properties (mapping, printer references, column count and
 * menu item) share one listener, which rebuilds the whole grid through updateUI on any change.
 * Toggling a box changes the item's printer set, saves the new mapping through the DataService and
 * stores it back in the mapping property. The service is a stub until setDataService supplies one.
 */
package com.zaldevik.fx.app.view.customviews;

import com.zaldevik.bl.beans.MenuItem;
import com.zaldevik.bl.beans.printing.MenuPrinterMapping;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.beans.printing.PrinterReferences;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.fx.app.view.BoxyGridPane;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;

public class PrintersGridView extends BoxyGridPane {

	/**
	 * Starts as an empty mapping; updateUI reads it without a null check whenever a menu item is
	 * set.
	 */
	private final ObjectProperty<MenuPrinterMapping> printerMappingProperty = new SimpleObjectProperty<MenuPrinterMapping>(
			new MenuPrinterMapping());
	private final ObjectProperty<PrinterReferences> printerReferencesProperty = new SimpleObjectProperty<PrinterReferences>(
			new PrinterReferences(Collections.<PrinterReference> emptySet()));
	/**
	 * Must stay positive, because updateUI divides by it: index % columns and index / columns.
	 */
	private final IntegerProperty columnCountProperty = new SimpleIntegerProperty(2);
	/**
	 * Null means no item is chosen, and the grid is left empty.
	 */
	private final ObjectProperty<MenuItem> menuItemProperty = new SimpleObjectProperty<MenuItem>();
	
	private DataService dataService;

	public PrintersGridView() {
		// updateUI reads each property with get, which revalidates them, so later changes fire
		// this invalidation listener again.
		InvalidationListener updateUI = new InvalidationListener() {
			@Override
			public void invalidated(Observable observable) {
				updateUI();
			}
		};
		printerMappingProperty.addListener(updateUI);
		printerReferencesProperty.addListener(updateUI);
		columnCountProperty.addListener(updateUI);
		menuItemProperty.addListener(updateUI);
		
		// Until setDataService is called, saves go to the object Stub.of returns for DataService.
		dataService = Stub.of(DataService.class);
	}
	
	public ObjectProperty<MenuPrinterMapping> printerMappingProperty() {
		return printerMappingProperty;
	}

	public ObjectProperty<PrinterReferences> printerReferencesProperty() {
		return printerReferencesProperty;
	}

	public IntegerProperty columnCountProperty() {
		return columnCountProperty;
	}

	public ObjectProperty<MenuItem> menuItemProperty() {
		return menuItemProperty;
	}

	public void updateUI() {
		PrinterReferences references = printerReferencesProperty.get();
		final MenuPrinterMapping mapping = printerMappingProperty.get();
		final MenuItem menuItem = menuItemProperty.get();
		int columns = columnCountProperty.get();
		int index = 0;
		// Children are cleared before the menu-item check, so clearing the item also empties the
		// grid.
		getChildren().clear();
		if (menuItem != null) {
			// The HashSet is a private copy, so toggles change this set, not the mapping's. Every
			// box built in this pass shares the same set.
			final Collection<PrinterReference> checkedPrinters = new HashSet<PrinterReference>(mapping.getPrinters(menuItem));
			for (final PrinterReference reference : references.getReferences()) {
				// Printers that do not print orders are skipped and take no cell, so index counts
				// only the boxes shown.
				if (reference.printsAnyOf(PrintDocumentType.ORDER)) {
					CheckBox checkBox = new CheckBox(reference.getName());
					checkBox.setSelected(checkedPrinters.contains(reference));
					checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
	
						@Override
						public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
							if (newValue) {
								checkedPrinters.add(reference);
							} else {
								checkedPrinters.remove(reference);
							}
							try {
								// Saves through the service, then updates printerMappingProperty so
								// a later rebuild reads the new mapping.
								MenuPrinterMapping updatedMapping = mapping.withEntry(menuItem, checkedPrinters);
								dataService.updateMenuPrinterMapping(updatedMapping);
								// Setting the property also triggers the shared listener, which
								// rebuilds the grid.
								printerMappingProperty.set(updatedMapping);
							} catch (ServiceException e) {
								e.printStackTrace();
							}
							// Rebuilds even when the save fails, so the boxes return to the
							// mapping the property still holds.
							updateUI();
						}
					});
					// With 2 columns, indexes 0 to 3 go to (0,0), (1,0), (0,1) and (1,1), filling
					// across and then down.
					add(checkBox, index % columns, index / columns);
					index++;
				}
			}
		}
	}

	public void setDataService(DataService dataService) {
		// A null service is replaced by a stub, so the field is never null.
		this.dataService = Stub.ifNull(dataService, DataService.class);
	}
}
