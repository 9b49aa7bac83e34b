/*
 * Converts raw CouchDB document changes into typed stream events. next() pulls changes through
 * getNext(), which maps the document id to a bean class and classifies the change as create,
 * update or delete from its deletion flag and revision. For creates and updates it also
 * deserializes the body, then asks the factory for the event. A change that fails any of these
 * steps surfaces as a ServiceException and is skipped, so callers only receive events that were
 * built successfully.
 */
package com.zaldevik.bl.service.couch.streaming;

import com.zaldevik.bl.beans.AccessiblePrinter;
import com.zaldevik.bl.beans.BackupSettings;
import com.zaldevik.bl.beans.CashDrawer;
import com.zaldevik.bl.beans.CommonSettings;
import com.zaldevik.bl.beans.DatabaseRestore;
import com.zaldevik.bl.beans.MasterSwitchSignal;
import com.zaldevik.bl.beans.Menu;
import com.zaldevik.bl.beans.Notification;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.PrintJob;
import com.zaldevik.bl.beans.Printer;
import com.zaldevik.bl.beans.PromotionItemsHolder;
import com.zaldevik.bl.beans.RemarksDocument;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.beans.SelfServiceTableCodesDocument;
import com.zaldevik.bl.beans.TablesPropertyDocument;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.bl.beans.WaiterCall;
import com.zaldevik.bl.beans.courses.Courses;
import com.zaldevik.bl.beans.courses.MenuCourseMapping;
import com.zaldevik.bl.beans.obsolete.PaymentMethodsDocument;
import com.zaldevik.bl.beans.printing.MenuPrinterMapping;
import com.zaldevik.bl.beans.printing.PrinterReferences;
import com.zaldevik.bl.beans.printing.PrintingFontConfiguration;
import com.zaldevik.bl.serialization.Serialization;
import com.zaldevik.bl.serialization.SerializationException;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.events.stream.events.EventFactory;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;

import java.util.Iterator;

import org.ektorp.changes.DocumentChange;

public class CouchEventIterator implements Iterator<StreamEvent> {

	private final Iterator<DocumentChange> documentChanges;
	private final Serialization serialization;
	private final EventFactory eventFactory;
	
	public CouchEventIterator(Iterator<DocumentChange> documentChanges, Serialization serialization, EventFactory eventFactory) {
		this.documentChanges = documentChanges;
		this.serialization = serialization;
		this.eventFactory = eventFactory;
	}
	
	@Override
	public boolean hasNext() {
		// Delegates wholly to the change source, so this iterator ends exactly when that source
		// does.
		return documentChanges.hasNext();
	}

	@Override
	public StreamEvent next() {
		StreamEvent result = null;
		// Loops until a change converts: a failing change is printed and dropped and the next one
		// is pulled, so this keeps blocking while the source yields changes that cannot be
		// converted.
		while (result == null) {
			try {
				result = getNext();
			}
			catch(ServiceException e) {
				// TODO: Log the error, log the document that fails to process.
				e.printStackTrace();
			}	
		}
		return result;
	}
	
	private StreamEvent getNext() throws ServiceException {
		DocumentChange change = documentChanges.next();
		// A null change is rejected here so that next() skips it like any other failure.
		if (change == null) {
			throw new ServiceException("null change");
		}
		// A raw Class is used because the bean type varies per document; an id that cannot be
		// resolved is treated as a failure below.
		Class type = resolveType(change.getId());
		if (type == null) {
			throw new ServiceException(String.format("Unable to resolve type for document: \"%s\"", change.getId()));
		}		
		// CouchDB revisions start with a generation counter, so "1-abc" marks a first write
		// (CREATE) and "3-def" a later one (UPDATE); deletion takes precedence over both.
		EventType eventType = change.isDeleted() ? EventType.DELETE : ( change.getRevision().startsWith("1-") ? EventType.CREATE : EventType.UPDATE );
		Object content = null;
		// DELETE matches no case, so its event gets null content.
		switch (eventType) {
			case CREATE:
			case UPDATE:
				// these events should have content
				// do we want to deserialize content here? Is there a faster way to do this?
				// content that doesn't deserialize is skipped, as next() skips any ServiceException
				try {
					content = serialization.deserialize(change.getDoc(), type);
				} catch (SerializationException e) {
					throw new ServiceException("unable to deserialize document " + change.getId(), e);
				}
				break;
		}
		
		return eventFactory.newEvent(eventType, type, change.getId(), content);
	}
	
	private Class resolveType(String id) {
		// maps a document id to its bean type by exact name or prefix
		if (id.startsWith("sig_master_switch")) return MasterSwitchSignal.class;
		if (id.equals("database_restore")) return DatabaseRestore.class;
		if (id.equals("menu")) return Menu.class;
		if (id.equals("backup_settings")) return BackupSettings.class;
		if (id.equals("tableProperties")) return TablesPropertyDocument.class;
		if (id.equals("common_settings")) return CommonSettings.class;
		if (id.equals("def_remarks")) return RemarksDocument.class;
		if (id.equals("security_settings_doc")) return SecuritySettingsStorage.class;
		if (id.startsWith("printer_")) return Printer.class;
		if (id.startsWith("print_job_")) return PrintJob.class;
		if (id.startsWith("accessible_printer_")) return AccessiblePrinter.class;
		if (id.equals("paymentmethods")) return PaymentMethodsDocument.class;
		if (id.equals("promotionitems")) return PromotionItemsHolder.class;
		if (id.startsWith("call_waiter_")) return WaiterCall.class;
		if (id.equals("restaurant_details_doc")) return RestaurantDetails.class;
		if (id.startsWith("Notifications")) return Notification.class;
		// Any id starting with "order", such as "order_17" or "orders", maps to Order.
		if (id.startsWith("order")) return Order.class;
		if (id.startsWith("cash_drawer")) return CashDrawer.class;
		if (id.startsWith("usr")) return User.class;
		if (id.equals("self_service_table_codes")) return SelfServiceTableCodesDocument.class;
		if (id.startsWith("ts")) return UserTimeSheet.class;
		if (id.equalsIgnoreCase("printerReferences")) return PrinterReferences.class;
        if(id.equalsIgnoreCase("menuPrinterMapping")) return MenuPrinterMapping.class;
        if(id.equalsIgnoreCase("printingFontConfiguration")) return PrintingFontConfiguration.class;
		if(id.equalsIgnoreCase("courses")) return Courses.class;
		if(id.equalsIgnoreCase("menuCourseMapping")) return MenuCourseMapping.class;
			
		// Null signals an unrecognized id, which getNext turns into a ServiceException.
		return null;
	}
}
