/*
 * Keeps local copies of four documents (menu, promotions, table properties and security settings)
 * in atomic references and answers reads from them, falling back to the wrapped delegate while a
 * copy is still null. createFrom builds the service, registers one update listener per document
 * type on the event stream, and then loads the menu and security settings eagerly. Promotions and
 * table properties stay null, and so go to the delegate, until their first update event arrives.
 * Listener threads replace whole documents through the atomic references while callers read them,
 * so a reader sees either the old document or the new one.
 */
package com.zaldevik.ds.async;

import com.zaldevik.bl.beans.Menu;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.PromotionItem;
import com.zaldevik.bl.beans.PromotionItemsHolder;
import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.bl.beans.TablesPropertyDocument;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.DelegateDataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.stream.ServiceEventStream;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.util.reflect.Publisher;
import com.zaldevik.bl.util.threading.BlockingExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncDataService extends DelegateDataService {

    /**
     * Each reference holds null until first filled, and every getter treats null as "not cached
     * yet" and asks the delegate instead.
     */
    private final AtomicReference<Menu> menu;
    private final AtomicReference<PromotionItemsHolder> promotionItemsHolder;
    private final AtomicReference<TablesPropertyDocument> tablesPropertyDocument;
    private final AtomicReference<SecuritySettingsStorage> securitySettingsStorage;
    private final ListenerRegistration listenerRegistration;

    public static DataService createFrom(DataService delegate, ServiceEventStream stream) throws ServiceException {
        Collection<ListenerRegistration> listenerRegistrations = new ArrayList<>();
        // The service must exist before the listeners, which write into its fields; the
        // registration list is handed over empty and filled once the listeners below are added.
        AsyncDataService service = new AsyncDataService(delegate, Publisher.create(ListenerRegistration.class, listenerRegistrations));
        listenerRegistrations.addAll(Arrays.asList(
                stream.addListener(EventType.UPDATE, Menu.class, new EventListener<Menu>() {
                    @Override
                    public void notify(StreamEvent<Menu> event) {
                        // The event holds the stored document, without the category weights that
                        // getMenu computes and the item comparator needs, so the menu is read anew.
                        try {
                            service.menu.set(delegate.getMenu());
                        } catch (ServiceException e) {
                            // If reloading fails, set is never reached, so the previously cached
                            // menu stays in use.
                            throw new TemporaryRethrow(e);
                        }
                    }
                }, new BlockingExecutor()),
                stream.addListener(EventType.UPDATE, PromotionItemsHolder.class, new EventListener<PromotionItemsHolder>() {
                    @Override
                    public void notify(StreamEvent<PromotionItemsHolder> event) {
                        // The event content replaces the whole cached holder; nothing is merged
                        // with the previous one.
                        service.promotionItemsHolder.set(event.getContent());
                    }
                }, new BlockingExecutor()),
                stream.addListener(EventType.UPDATE, TablesPropertyDocument.class, new EventListener<TablesPropertyDocument>() {
                    @Override
                    public void notify(StreamEvent<TablesPropertyDocument> event) {
                        service.tablesPropertyDocument.set(event.getContent());
                    }
                }, new BlockingExecutor()),
                stream.addListener(EventType.UPDATE, SecuritySettingsStorage.class, new EventListener<SecuritySettingsStorage>() {
                    @Override
                    public void notify(StreamEvent<SecuritySettingsStorage> event) {
                        service.securitySettingsStorage.set(event.getContent());
                    }
                }, new BlockingExecutor())));
        // Only these two documents are preloaded, and only after the listeners are in place; a
        // ServiceException here propagates out of createFrom.
        service.menu.set(delegate.getMenu());
        service.securitySettingsStorage.set(delegate.getSecuritySettingsStorage());
        return service;
    }

    public AsyncDataService(DataService delegate, ListenerRegistration listenerRegistration) {
        super(delegate);
        this.listenerRegistration = listenerRegistration;
        this.menu = new AtomicReference<>();
        this.promotionItemsHolder = new AtomicReference<>();
        this.tablesPropertyDocument = new AtomicReference<>();
        this.securitySettingsStorage = new AtomicReference<>();
    }

    @Override
    public String getTableName(int tableNumber) throws ServiceException {
        // The reference is read once into a local, so the null check and the lookup work on the
        // same document even if a listener swaps it in between.
        final TablesPropertyDocument document = tablesPropertyDocument.get();
        // A cached document that lacks this table still falls through to the delegate, unlike
        // getTableProperty below.
        if (document != null && document.getTables().containsKey(tableNumber)) {
            return document.getTables().get(tableNumber).getName();
        }
        return super.getTableName(tableNumber);
    }

    @Override
    public Map<Integer, TableProperty> getTablesProperty() throws ServiceException {
        if (tablesPropertyDocument.get() != null) {
            // Returns the cached document's map itself rather than a copy.
            return tablesPropertyDocument.get().getTables();
        }
        return super.getTablesProperty();
    }

    @Override
    public TableProperty getTableProperty(Integer tableNum) throws ServiceException {
        final TablesPropertyDocument document = tablesPropertyDocument.get();
        if (document != null) {
            // Once a document is cached, the delegate is no longer asked: a table missing from it,
            // say number 7, gets a fresh default TableProperty instead.
            if (document.getTables().containsKey(tableNum)) {
                return document.getTables().get(tableNum);
            }
            return new TableProperty();
        }
        return super.getTableProperty(tableNum);
    }

    @Override
    public List<PromotionItem> getPromotedItems() throws ServiceException {
        if (promotionItemsHolder.get() != null) {
            return promotionItemsHolder.get().getPromotionItemsList();
        }

        return super.getPromotedItems();
    }

    @Override
    public Menu getMenu() throws ServiceException {
        if (menu.get() != null) {
            return menu.get();
        }
        return super.getMenu();
    }

    @Override
    public List<ProductMenuItem> getMenuItems() throws ServiceException {
        final Menu menu = this.menu.get();
        if (menu != null) {
            // A new list is built from the cached menu's products, so callers can change it
            // without altering the shared menu.
            return new ArrayList<>(menu.getProducts());
        }
        return super.getMenuItems();
    }

    @Override
    public SecuritySettingsStorage getSecuritySettingsStorage() throws ServiceException {
        if (securitySettingsStorage.get() != null) {
            return securitySettingsStorage.get();
        }
        return super.getSecuritySettingsStorage();
    }
}
