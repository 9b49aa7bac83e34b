/*
 * Implements the application's data service on CouchDB through the ektorp connector. The
 * constructor wraps the connector in a dynamic proxy whose handler retries update and delete calls
 * once with the document's current revision after a conflict. It then builds the repositories on
 * that proxied connector and keeps the raw connector for the id counter. Most methods either
 * delegate to a repository or read and write a singleton document by fixed id, often falling back
 * to a default when the document is missing. Payment-method, printing and print-handle changes are
 * announced through the event publisher, and backup work is passed to the backup services, with
 * failures wrapped in ServiceException.
 */
package com.zaldevik.bl.service.couch;

import com.zaldevik.bl.ResourcesFacade;
import com.zaldevik.bl.UpdatePrinterReferenceRequest;
import com.zaldevik.bl.beans.BackupDescription;
import com.zaldevik.bl.beans.BackupSettings;
import com.zaldevik.bl.beans.CommonSettings;
import com.zaldevik.bl.beans.CouchFile;
import com.zaldevik.bl.beans.Menu;
import com.zaldevik.bl.beans.Notification;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.PaymentMethod;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.PromotionItem;
import com.zaldevik.bl.beans.PromotionItemsHolder;
import com.zaldevik.bl.beans.Remark;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.bl.beans.WaiterCall;
import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.zaldevik.bl.beans.courses.Course;
import com.zaldevik.bl.beans.courses.Courses;
import com.zaldevik.bl.beans.courses.MenuCourseMapping;
import com.zaldevik.bl.beans.data.DeleteBillDocumentWithReasonRequest;
import com.zaldevik.bl.beans.data.GetOrdersByPeriodIteratorRequest;
import com.zaldevik.bl.beans.data.GetOrdersByPeriodPagedRequest;
import com.zaldevik.bl.beans.data.GetOrdersByPeriodRequest;
import com.zaldevik.bl.beans.data.GetOrdersCountPerDayRequest;
import com.zaldevik.bl.beans.data.PageRequest;
import com.zaldevik.bl.beans.data.PaymentMethodUpdateRequest;
import com.zaldevik.bl.beans.data.SetNameToTableRequest;
import com.zaldevik.bl.beans.data.SetTablePropertyRequest;
import com.zaldevik.bl.beans.obsolete.PaymentMethodsDocument;
import com.zaldevik.bl.beans.printing.FontConfiguration;
import com.zaldevik.bl.beans.printing.MenuPrinterMapping;
import com.zaldevik.bl.beans.printing.PrintHandle;
import com.zaldevik.bl.beans.printing.PrintRequest;
import com.zaldevik.bl.beans.printing.PrintStatus;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.beans.printing.PrintDocumentType;
import com.zaldevik.bl.beans.printing.PrinterReferences;
import com.zaldevik.bl.beans.printing.PrintingFontConfiguration;
import com.zaldevik.bl.http.HttpMethod;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.bl.http.endpoints.ImmutableHttpEndpoint;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.couch.backup.BackupService;
import com.zaldevik.bl.service.couch.backup.BackupStorage;
import com.zaldevik.bl.service.couch.backup.RestoreService;
import com.zaldevik.bl.service.events.stream.events.EventFactory;
import com.zaldevik.bl.service.events.stream.events.EventPublisher;
import com.zaldevik.bl.service.events.stream.events.EventType;
import com.zaldevik.versioning.ApplicationVersion;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.ektorp.CouchDbConnector;
import org.ektorp.DbAccessException;
import org.ektorp.DocumentNotFoundException;
import org.ektorp.StreamingViewResult;
import org.ektorp.UpdateConflictException;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;

/**
 * CouchDB-backed DataService: every store except the id counter goes through a proxied connector, and singleton
 * documents are addressed by fixed ids such as "paymentmethods", "promotionitems" and
 * "last_id_doc".
 */
public class CouchDataService implements DataService {
    /**
     * The proxied connector. On a conflict, update and delete through it overwrite the stored
     * document instead of failing. The repositories and nearly every method below use it.
     */
    private final CouchDbConnector couchDbConnector;
    /**
     * The unwrapped connector. An update conflict through it surfaces as UpdateConflictException,
     * which the id counter in incrementSaveId relies on to retry.
     */
    private final CouchDbConnector directCouchDbConnector;
    private final BackupService backupService;
    private final RestoreService restoreService;
    private final BackupStorage backupStorage;
    private final EventPublisher publisher;
    private final EventFactory eventFactory;
    private final ResourcesFacade resources;
    /**
     * Repository fields are not final because initRepos assigns them after the proxy exists. They
     * are null until the constructor finishes.
     */
    private MovesRepository movesRepository;
    private NotificationsRepository notificationsRepository;
    private UsersRepository usersRepository;
    private UserTimeSheetsRepository userTimeSheetsRepository;
    private TableRepository tableRepository;
    private RemarksRepository remarksRepository;
    private OrdersRepository ordersRepository;
    private MenuRepository menuRepository;
    /**
     * In-memory counter for print handle ids. It lives only as long as this instance and is never
     * stored, so numbering restarts from 1 with each new service.
     */
    private final AtomicInteger printHandleSequence;

    public CouchDataService(CouchDbConnector couchDbConnector,
                            BackupService backupService,
                            RestoreService restoreService,
                            BackupStorage backupStorage,
                            EventPublisher publisher,
                            EventFactory eventFactory,
                            ResourcesFacade resources) {

        this.eventFactory = eventFactory;
        // The raw connector is kept before wrapping, so incrementSaveId can bypass the
        // conflict-overwriting proxy.
        this.directCouchDbConnector = couchDbConnector;
        try {
            // The handler looks up the connector's update and delete methods by reflection. A
            // NoSuchMethodException from that lookup cannot be recovered here, so it is rethrown
            // unchecked.
            this.couchDbConnector = proxyCouchDbConnector(couchDbConnector);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        this.backupService = backupService;
        this.restoreService = restoreService;
        this.backupStorage = backupStorage;
        this.publisher = publisher;
        this.resources = resources;
        // Starts at 0, so the first handle from createPrintHandle is "/printHandle/1".
        printHandleSequence = new AtomicInteger(0);
        // Must run last: the repositories are built on this.couchDbConnector, which has to be the
        // proxy already.
        initRepos();
    }

    private CouchDbConnector proxyCouchDbConnector(CouchDbConnector couchDbConnector) throws NoSuchMethodException {
        // The proxy implements only CouchDbConnector, and every call on it goes to the handler
        // below.
        return (CouchDbConnector) Proxy.newProxyInstance(
            CouchDbConnector.class.getClassLoader(),
            new Class[]{ CouchDbConnector.class },
            new OverwriteCouchDbConnectorInvocationHandler(couchDbConnector)
        );
    }

    /**
     * Forwards connector calls to the real connector. On a conflict, update(Object),
     * delete(Object) and delete(String, String) fetch the stored revision and try once more, so
     * the caller's version replaces the stored one.
     */
    private static class OverwriteCouchDbConnectorInvocationHandler implements InvocationHandler {
        private final CouchDbConnector realCouchDbConnector;
        private final Method updateMethod;
        private final Method deleteDocumentMethod;
        private final Method deleteByIdMethod;

        public OverwriteCouchDbConnectorInvocationHandler(CouchDbConnector realCouchDbConnector) throws NoSuchMethodException {
            this.realCouchDbConnector = realCouchDbConnector;
            // These Method objects come from the CouchDbConnector interface. Proxy passes the
            // interface's Method to invoke, so the equals checks below match exactly these three
            // overloads and no others.
            updateMethod = CouchDbConnector.class.getDeclaredMethod("update", Object.class);
            deleteDocumentMethod = CouchDbConnector.class.getDeclaredMethod("delete", Object.class);
            deleteByIdMethod = CouchDbConnector.class.getDeclaredMethod("delete", String.class, String.class);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Only the three intercepted signatures get conflict handling. create, get,
                // contains, queries and the other overloads are forwarded unchanged.
                if (method.equals(updateMethod)) {
                    return invokeUpdate(method, args);
                } else if (method.equals(deleteDocumentMethod)) {
                    return invokeDeleteDocument(method, args);
                } else if (method.equals(deleteByIdMethod)) {
                    return invokeDeleteById(method, args);
                } else {
                    return method.invoke(realCouchDbConnector, args);
                }
            } catch (InvocationTargetException e) {
                // Method.invoke wraps whatever the connector throws in InvocationTargetException,
                // so the cause is what the caller would have seen without the proxy.
                Throwable cause = e.getCause();
                if (cause != null && cause instanceof DbAccessException) {
                    // DbAccessException is unchecked, so it is unwrapped and rethrown as is
                    throw cause;
                } else {
                    // Any other cause, such as an unchecked exception that is not a
                    // DbAccessException, leaves as the InvocationTargetException itself. Proxy
                    // rethrows checked exceptions the interface does not declare wrapped in
                    // UndeclaredThrowableException.
                    throw e;
                }
            }
        }

        /**
         * A null id yields a null revision without a database call. The connector lookup returns
         * the revision currently stored for that id.
         */
        private String getCurrentRevision(String id) {
            if (id == null) {
                return null;
            } else {
                return realCouchDbConnector.getCurrentRevision(id);
            }
        }

        /**
         * Mutates the caller's object in place, so after a retried update or delete the object it
         * holds carries the revision the retry used. Only RevisionedObject and JsonNode documents
         * are supported.
         */
        private void updateObjectToCurrentRevision(Object obj) {
            if (obj instanceof RevisionedObject) {
                RevisionedObject revisionedObject = (RevisionedObject) obj;
                revisionedObject.setRevision(getCurrentRevision(revisionedObject.getId()));
            } else if (obj instanceof JsonNode) {
                JsonNode nodeObject = (JsonNode) obj;
                // The cast below assumes a node with _id is an ObjectNode. Any other JsonNode kind
                // fails with ClassCastException.
                if (!nodeObject.has("_id")) {
                    throw new IllegalArgumentException("JSON object without _id field!");
                } else {
                    ((ObjectNode) nodeObject).put("_rev", getCurrentRevision(nodeObject.get("_id").asText()));
                }
            } else {
                // This exception escapes the retry path directly. The first conflict is then lost,
                // and the caller sees IllegalArgumentException instead.
                throw new IllegalArgumentException("obj not RevisionedObject nor JsonNode");
            }
        }

        /**
         * Only UpdateConflictException triggers the single retry. Every other failure is rethrown
         * to invoke's unwrapping logic.
         */
        private boolean isUpdateConflict(InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause == null) {
                return false;
            } else if (cause instanceof UpdateConflictException) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Example: the caller holds revision 3 while the store has 5. The first update conflicts,
         * the object's revision is set to 5, and the second update stores the caller's content
         * over revision 5. A conflict on the retry is not retried again.
         */
        private Object invokeUpdate(Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(realCouchDbConnector, args);
            } catch (InvocationTargetException e) {
                if (!isUpdateConflict(e)) {
                    throw e;
                }
                updateObjectToCurrentRevision(args[0]);
                return method.invoke(realCouchDbConnector, args);
            }
        }

        /**
         * Same refresh-and-retry-once rule as invokeUpdate, applied to deleting a document object.
         * A concurrent edit therefore does not stop the delete.
         */
        private Object invokeDeleteDocument(Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(realCouchDbConnector, args);
            } catch (InvocationTargetException e) {
                if (!isUpdateConflict(e)) {
                    throw e;
                }
                updateObjectToCurrentRevision(args[0]);
                return method.invoke(realCouchDbConnector, args);
            }
        }

        private Object invokeDeleteById(Method method, Object[] args) throws Throwable {
            try {
                return method.invoke(realCouchDbConnector, args);
            } catch (InvocationTargetException e) {
                if (!isUpdateConflict(e)) {
                    throw e;
                }
                // For delete by id and revision, the revision argument in the original args array
                // is replaced with the stored one before the second attempt.
                String id = (String) args[0];
                args[1] = getCurrentRevision(id);
                return method.invoke(realCouchDbConnector, args);
            }
        }
    }

    private void initRepos() {
        // Set before any repository is built, so ektorp's standard design documents are rewritten
        // when their view definitions change.
        System.setProperty("org.ektorp.support.AutoUpdateViewOnChange", "true");
        movesRepository = new MovesRepository(couchDbConnector);
        movesRepository.initStandardDesignDocument();
        notificationsRepository = new NotificationsRepository(couchDbConnector);
        notificationsRepository.initStandardDesignDocument();
        usersRepository = new UsersRepository(couchDbConnector);
        usersRepository.initStandardDesignDocument();
        userTimeSheetsRepository = new UserTimeSheetsRepository(couchDbConnector);
        userTimeSheetsRepository.initStandardDesignDocument();
        tableRepository = new TableRepository(couchDbConnector);
        // The table repository gets a data conversion step instead of a standard design-document
        // initialisation. The menu repository below gets neither.
        tableRepository.convertFromTableNames();
        remarksRepository = new RemarksRepository(couchDbConnector);
        remarksRepository.initStandardDesignDocument();
        ordersRepository = new OrdersRepository(couchDbConnector);
        ordersRepository.initStandardDesignDocument();
        menuRepository = new MenuRepository(couchDbConnector);
    }

    @Override
    public ApplicationVersion getVersion() throws ServiceException {
        return ApplicationVersion.VERSION;
    }

    @Override
    public RestaurantDetails getRestaurantDetails() {
        try {
            // Any failure, not just a missing document, sends control to the default below.
            return couchDbConnector.get(RestaurantDetails.class, "restaurant_details_doc");
        } catch (Throwable t) {
            RestaurantDetails restaurantDetails = new RestaurantDetails();
            restaurantDetails.setName("Unnamed Restaurant");
            restaurantDetails.setSlogan("");
            // Seven empty lines serve as both header and footer print info. One list instance is
            // shared by both setters.
            List<String> emptyArrayOfString = Arrays.asList("", "", "", "", "", "", "");
            restaurantDetails.setHeaderPrintInfo(emptyArrayOfString);
            restaurantDetails.setFooterPrintInfo(emptyArrayOfString);
            // Stored through the proxied update, so a conflict is resolved by overwriting with
            // these defaults.
            couchDbConnector.update(restaurantDetails);
            return restaurantDetails;
        }
    }

    @Override
    public void saveRestaurantDetails(RestaurantDetails details) {
        // A revision marks a document that is already stored. Without one, the document is
        // created.
        if (details.getRevision() != null) {
            couchDbConnector.update(details);
        } else {
            couchDbConnector.create(details);
        }
    }

    @Override
    public void createNotification(Notification notification) {
        couchDbConnector.create(notification);
    }

    @Override
    public void updateNotification(Notification notification) {
        couchDbConnector.update(notification);
    }

    @Override
    public Notification getNotification(String id) {
        return notificationsRepository.get(id);
    }

    @Override
    public List<Notification> getAllNotifications() {
        return notificationsRepository.getAllNotifications();
    }

    @Override
    public List<Notification> getNotifications() {
        return notificationsRepository.getAllNotDeletedNotifications();
    }

    @Override
    public List<Notification> getNotificationsPaged(PageRequest pageRequest) {
        // The page size comes first and the page index second, the order the repository method
        // expects.
        return notificationsRepository.getNotifications(pageRequest.getPageSize(), pageRequest.getPageIndex());
    }

    @Override
    public User getUser(String id) {
        return usersRepository.get(id);
    }

    @Override
    public User getUserById(long id) {
        return usersRepository.getById(id);
    }

    @Override
    public List<User> getLiveUsers() {
        return usersRepository.getLiveUsers();
    }

    @Override
    public List<User> getAdminUsers() {
        return usersRepository.getAdminUsers();
    }

    @Override
    public List<User> getAdminAndManagerUsers() {
        return usersRepository.getAdminAndManagerUsers();
    }

    @Override
    public int getClockedUsersCount() {
        // Counts clocked-in time sheets, not distinct users. A user with two open sheets is
        // counted twice.
        int result = 0;
        List<UserTimeSheet> all = getAllTimeSheets();
        for (UserTimeSheet sheet : all) {
            if (sheet.getIsClockedIn()) {
                result++;
            }
        }
        return result;
    }

    @Override
    public User getUserByPIN(String pin) {
        // The PIN is parsed as a decimal int. A non-numeric PIN throws NumberFormatException, and
        // leading zeros are dropped, so "0042" looks up 42.
        return usersRepository.getByPIN(Integer.parseInt(pin));
    }

    @Override
    public void saveUserCard(User u) {
        usersRepository.saveUserCard(u);
    }

    @Override
    public void updateUserCard(User u) {
        usersRepository.updateUserCard(u);
    }

    @Override
    public void deleteUser(User u) {
        // A soft delete: the flag is only persisted by updateUserCard at the end, after any
        // clock-out.
        u.setDeleted(true);

        // clock out user if clocked in
        List<UserTimeSheet> timeSheets = getUserTimeSheets(u.getNumericId());
        if (timeSheets != null && !timeSheets.isEmpty()) {
            // The last element of the repository's list is treated as the user's current sheet.
            // Earlier open sheets are left untouched.
            UserTimeSheet lastTimeSheet = timeSheets.get(timeSheets.size() - 1);
            if (lastTimeSheet.getIsClockedIn()) {
                lastTimeSheet.setIsClockedIn(false);
                storeTimeSheet(lastTimeSheet);
            }
        }
        updateUserCard(u);
    }

    @Override
    public List<UserTimeSheet> getAllTimeSheets() {
        return userTimeSheetsRepository.getAllTimeSheets();
    }

    @Override
    public List<UserTimeSheet> getUserTimeSheets(long userId) {
        return userTimeSheetsRepository.getUserTimeSheets(userId);
    }

    @Override
    public List<UserTimeSheet> addTimeSheetToUser(UserTimeSheet sheet) {
        if (sheet != null) {
            storeTimeSheet(sheet);
            // Returns the user's sheets re-read after the store. A null sheet stores nothing and
            // returns null.
            return getUserTimeSheets(sheet.getUserId());
        }
        return null;
    }

    @Override
    public void storeTimeSheet(UserTimeSheet sheet) {
        if (sheet == null) {
            return;
        }

        String sheetId = sheet.getId();

        // An existing document that lacks a revision on the incoming sheet borrows the stored
        // revision, so the update is not rejected as a conflict.
        if (couchDbConnector.contains(sheetId)) {
            if (sheet.getRevision() == null) {
                sheet.setRevision(couchDbConnector.get(UserTimeSheet.class, sheetId).getRevision());
            }
            couchDbConnector.update(sheet);
        } else {
            // New sheets are created under the sheet's own id instead of a server-generated one.
            couchDbConnector.create(sheetId, sheet);
        }
    }

    @Override
    public String getTableName(int tableNumber) {
        return tableRepository.getNameOfTable(tableNumber);
    }

    @Override
    public Map<Integer, TableProperty> getTablesProperty() {
        return tableRepository.getTablesProperty();
    }

    @Override
    public void setNameToTable(SetNameToTableRequest params) {
        tableRepository.setNameToTable(params.getTableNumber(), params.getTableName());
    }

    @Override
    public void setTableProperty(SetTablePropertyRequest params) {
        tableRepository.setTableProperty(params.getTableNumber(), params.getTableProperty());
    }

    @Override
    public TableProperty getTableProperty(Integer tableNum) {
        return tableRepository.getTableProperty(tableNum);
    }


    @Override
    public void updateRemarks(List<Remark> remarks) {
        remarksRepository.updateRemarks(remarks);
    }

    @Override
    public List<Remark> getDefaultRemarks() {
        return remarksRepository.getDefaultRemarks();
    }

    @Override
    public Order getOrderById(long id) {
        return ordersRepository.getOrderById(id);
    }

    @Override
    public List<Order> getLiveOrdersByWaiterId(long waiterId) {
        return ordersRepository.getLiveOrders(waiterId);
    }

    @Override
    public List<Order> getMultipleOrdersByTable(int tableNum) {
        return ordersRepository.getMultipleOrdersByTable(tableNum);
    }

    @Override
    public List<Order> getLiveOrders() {
        return ordersRepository.getLiveOrders();
    }

    @Override
    public List<Order> getOrdersByPeriod(GetOrdersByPeriodRequest params)
            throws ServiceException {
        return ordersRepository.getOrdersByPeriod(params.getStartPeriod(), params.getEndPeriod());
    }

    @Override
    public List<Order> getOrdersByPeriodPaged(GetOrdersByPeriodPagedRequest params) {
        return ordersRepository.getOrdersByPeriod(params.getStartPeriod(), params.getEndPeriod(),
                params.getSkip(), params.getSize());
    }

    @Override
    public Order getOrderByTable(int tableNum) {
        return ordersRepository.getOrderByTable(tableNum);
    }

    @Override
    public void sendOrder(Order order) {
        ordersRepository.sendOrder(order);
    }

    @Override
    public void deleteBillDocument(long billNumber) {
        ordersRepository.deleteBillDocument(billNumber);
    }

    @Override
    public void deleteBillDocumentWithReason(DeleteBillDocumentWithReasonRequest params) {
        // Bill documents are addressed as "order" followed by the number, e.g. bill 42 is
        // "order42". A missing bill is silently ignored.
        String orderId = "order" + params.getBillNumber();
        if (couchDbConnector.contains(orderId)) {
            Order order = couchDbConnector.get(Order.class, orderId);
            order.setDeleteReason(params.getDeleteReason());
            // The order is marked deleted and saved with the reason. The CouchDB document itself
            // is not removed.
            order.delete();
            couchDbConnector.update(order);
        }
    }

    @Override
    public void updateOrder(Order order) {
        ordersRepository.updateOrder(order);
    }

    @Override
    public Map<Long, Integer> getOrdersCountPerDay(GetOrdersCountPerDayRequest params) {
        return ordersRepository.getOrdersCountPerDay(params.getStartDate(), params.getEndDate());
    }

    @Override
    public Iterator<Order> getOrdersByPeriodIterator(GetOrdersByPeriodIteratorRequest params) {
        // Queries the by_date view of the bills design document between the two period keys. With
        // CouchDB defaults both keys are inclusive.
        ViewQuery query = new ViewQuery().designDocId("_design/bills").viewName("by_date");
        query.startKey(params.getStartPeriod());
        query.endKey(params.getEndPeriod());
        // Rows are streamed rather than loaded into a list, so orders are read one at a time as
        // the iterator advances.
        final StreamingViewResult streamingViewResult = couchDbConnector.queryForStreamingView(query);

        return new Iterator<Order>() {
            final ObjectMapper objectMapper = new ObjectMapper();
            final Iterator<ViewResult.Row> rowIterator = streamingViewResult.iterator();

            @Override
            public boolean hasNext() {
                return rowIterator.hasNext();
            }

            @Override
            public Order next() {
                try {
                    // Each row's value is JSON text mapped to an Order by this iterator's own
                    // ObjectMapper. It does not go through the connector's mapper.
                    return objectMapper.readValue(rowIterator.next().getValue(), Order.class);
                } catch (IOException e) {
                    // A row that cannot be parsed ends iteration with NoSuchElementException. The
                    // IOException is not kept as a cause.
                    throw new NoSuchElementException();
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public List<PromotionItem> getPromotedItems() {
        // Reads through getPromotionItemsHolder, so the first call on an empty database creates
        // the holder document.
        return getPromotionItemsHolder().getPromotionItemsList();
    }

    @Override
    public void deletePromotionItem(PromotionItem promotionItem) {
        PromotionItemsHolder promotionItemsHolder =
                couchDbConnector.get(PromotionItemsHolder.class, "promotionitems");
        if (promotionItemsHolder != null) {
            // Item removal is done by the holder. The whole holder is then saved, through the
            // proxy, overwriting concurrent changes.
            promotionItemsHolder.deleteItem(promotionItem);
            couchDbConnector.update(promotionItemsHolder);
        }
    }

    @Override
    public void updatePromotionItems(List<PromotionItem> promotionItems) {
        PromotionItemsHolder promotionItemsHolder = null;
        try {
            promotionItemsHolder = couchDbConnector.get(PromotionItemsHolder.class, "promotionitems");
            if (promotionItemsHolder == null) {
                promotionItemsHolder = new PromotionItemsHolder();
            }
        } catch (DocumentNotFoundException e) {
            // When the document is missing, a fresh holder with the fixed id is filled and saved
            // by the same update call below.
            promotionItemsHolder = new PromotionItemsHolder();
            promotionItemsHolder.setId("promotionitems");
        }

        promotionItemsHolder.updatePromotionItemsList(promotionItems);
        couchDbConnector.update(promotionItemsHolder);
    }

    @Override
    public Collection<PaymentMethod> getPaymentMethods() {
        List<PaymentMethod> result = new LinkedList<>();
        PaymentMethodsDocument document = getPaymentMethodsDocument();
        // One PaymentMethod is built per key in the name-to-weight map. The properties map is only
        // consulted per name.
        for (String key : document.getPaymentMethods().keySet()) {
            result.add(paymentMethodFromDocument(key, document));
        }
        return result;
    }

    @Override
    public PaymentMethod getPaymentMethod(String name) throws ServiceException {
        return paymentMethodFromDocument(name, getPaymentMethodsDocument());
    }

    private PaymentMethod paymentMethodFromDocument(String name, PaymentMethodsDocument document) {
        // Names absent from the weight map give null, so the weight map, not the properties map,
        // defines which methods exist.
        if (document.getPaymentMethods().containsKey(name)) {
            PaymentMethodsDocument.PaymentMethodProperties properties = document.getProperties().get(name);
            if (properties == null) {
                // A method stored without properties is built from a fresh properties object's
                // default flags.
                properties = new PaymentMethodsDocument.PaymentMethodProperties();
            }
            return new PaymentMethod(
                    name,
                    properties.isRequiresChange(),
                    properties.isOpenCashDrawer(),
                    !properties.isDeleteBlocked(),
                    document.getPaymentMethods().get(name).intValue(),
                    name.equals(document.getDefaultPaymentMethod())
            );
        } else {
            return null;
        }
    }

    @Override
    public void addPaymentMethod(PaymentMethod paymentMethod) throws ServiceException {
        PaymentMethodsDocument paymentMethodsDocument = getPaymentMethodsDocument();
        // Adding a name that already exists replaces its weight and properties, since both maps
        // are keyed by name.
        putPaymentMethod(paymentMethodsDocument, paymentMethod);
        couchDbConnector.update(paymentMethodsDocument);
        // The CREATE event is published before the default is changed. updateDefaultPaymentMethod
        // then publishes its own UPDATE events.
        publisher.notify(eventFactory.newEvent(
                EventType.CREATE, PaymentMethod.class, paymentMethod.getName(), paymentMethod));

        if (paymentMethod.isDefault()) {
            updateDefaultPaymentMethod(paymentMethod.getName());
        }
    }

    private void putPaymentMethod(PaymentMethodsDocument document, PaymentMethod paymentMethod) {
        PaymentMethodsDocument.PaymentMethodProperties properties =
                new PaymentMethodsDocument.PaymentMethodProperties();
        properties.setDeleteBlocked(!paymentMethod.isDeletable());
        properties.setOpenCashDrawer(paymentMethod.isOpenCashDrawer());
        properties.setRequiresChange(paymentMethod.isRequiresChange());

        // The int weight is widened to Long for the document map, and paymentMethodFromDocument
        // narrows it back with intValue.
        document.getPaymentMethods().put(paymentMethod.getName(), Long.valueOf(paymentMethod.getWeight()));
        document.getProperties().put(paymentMethod.getName(), properties);
    }

    @Override
    public void deletePaymentMethod(String name) throws ServiceException {
        PaymentMethodsDocument paymentMethodsDocument = getPaymentMethodsDocument();
        paymentMethodsDocument.getPaymentMethods().remove(name);
        paymentMethodsDocument.getProperties().remove(name);
        // Assumes a default name is set; a null default throws NullPointerException.
        // This document is saved before updateDefaultPaymentMethod saves its own copy.
        couchDbConnector.update(paymentMethodsDocument);
        if (paymentMethodsDocument.getDefaultPaymentMethod().equals(name)) {
            updateDefaultPaymentMethod("");
        }
        // The DELETE event follows any default reset, so listeners see the default change first.
        publisher.notify(eventFactory.newEvent(EventType.DELETE, PaymentMethod.class, name));
    }

    @Override
    public void updatePaymentMethod(PaymentMethodUpdateRequest updateRequest) throws ServiceException {
        PaymentMethodsDocument document = getPaymentMethodsDocument();
        // Unknown names are rejected before anything is written.
        if (!document.getPaymentMethods().containsKey(updateRequest.getName())) {
            throw new ServiceException(String.format("payment method %s does not exist", updateRequest.getName()));
        }

        // renamed: remove old, add new
        if (!updateRequest.getName().equals(updateRequest.getContent().getName())) {
            // A rename is a delete plus an add, each reading its own fresh copy of the document. A
            // rename therefore publishes DELETE and CREATE, not UPDATE, and clears the default if
            // the old name held it.
            deletePaymentMethod(updateRequest.getName());
            addPaymentMethod(updateRequest.getContent());
        } else {
            // update old
            PaymentMethod paymentMethod = updateRequest.getContent();
            putPaymentMethod(document, paymentMethod);
            couchDbConnector.update(document);
            publisher.notify(eventFactory.newEvent(
                    EventType.UPDATE,
                    PaymentMethod.class,
                    updateRequest.getName(),
                    updateRequest.getContent()
            ));

            if (paymentMethod.isDefault()
                    && !document.getDefaultPaymentMethod().equals(paymentMethod.getName())) {
                updateDefaultPaymentMethod(paymentMethod.getName());
            } else if (!paymentMethod.isDefault()
                    && document.getDefaultPaymentMethod().equals(paymentMethod.getName())) {
                updateDefaultPaymentMethod("");
            }
        }
    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() throws ServiceException {
        PaymentMethodsDocument document = getPaymentMethodsDocument();
        // With no default set, or a default name no longer in the map, this returns null.
        return paymentMethodFromDocument(document.getDefaultPaymentMethod(), document);
    }

    public PaymentMethodsDocument getPaymentMethodsDocument() {
        // A missing document yields an empty instance carrying the fixed id. It is not stored
        // until a later update writes it.
        PaymentMethodsDocument result = new PaymentMethodsDocument();
        try {
            result = couchDbConnector.get(PaymentMethodsDocument.class, "paymentmethods");
        } catch (DocumentNotFoundException e) {
            result.setId("paymentmethods");
        }
        return result;
    }

    @Override
    public void updateDefaultPaymentMethod(String name) throws ServiceException {
        PaymentMethodsDocument document = getPaymentMethodsDocument();
        String oldDefaultName = document.getDefaultPaymentMethod();
        // Setting the current default again writes nothing and publishes nothing.
        if (name.equals(oldDefaultName)) {
            return;
        }
        document.setDefaultPaymentMethod(name);
        couchDbConnector.update(document);
        // Both methods are re-read after the save, so their default flags reflect the new state. A
        // name that is not in the map gives null and no event, so clearing the default announces
        // only the old one.
        PaymentMethod oldDefault = getPaymentMethod(oldDefaultName);
        PaymentMethod newDefault = getPaymentMethod(name);
        if (oldDefault != null) {
            publisher.notify(eventFactory.newEvent(EventType.UPDATE, PaymentMethod.class, oldDefault.getName(), oldDefault));
        }
        if (newDefault != null) {
            publisher.notify(eventFactory.newEvent(EventType.UPDATE, PaymentMethod.class, newDefault.getName(), newDefault));
        }
    }

    /**
     * Any failure to read the menu stores and returns an empty menu with id "menu", unless a menu
     * is already stored.
     */
    @Override
    public Menu getMenu() throws ServiceException {
        try {
            return menuRepository.getMenu();
        } catch (Throwable t) {
            Menu menu = new Menu();
            menu.setId("menu");
            menu.setProducts(Collections.<ProductMenuItem>emptyList());
            couchDbConnector.create(menu);
            return menu;
        }
    }

    /**
     * Read-increment-write counter. A new document starts at 1, so the first id returned is 2.
     * A conflicting concurrent update is retried from a fresh read, so each caller gets its own id.
     */
    @Override
    public long incrementSaveId() {
        while (true) {
            LastIdDoc lastIdDoc;
            try {
                lastIdDoc = couchDbConnector.get(LastIdDoc.class, LastIdDoc.DOCUMENT_ID);
            } catch (DocumentNotFoundException e) {
                lastIdDoc = new LastIdDoc();
                lastIdDoc.setId(LastIdDoc.DOCUMENT_ID);
                lastIdDoc.setLastId(1L);

                couchDbConnector.create(lastIdDoc);
            }

            long lastId = lastIdDoc.getLastId();
            ++lastId;

            lastIdDoc.setLastId(lastId);
            try {
                // The raw connector is used here: through the proxy a conflict would be resolved
                // by overwriting, and two callers could both return the same id.
                directCouchDbConnector.update(lastIdDoc);
                return lastId;
            } catch (UpdateConflictException e) {
                // another caller stored this id first; read again
            }
        }
    }

    @Override
    public List<ProductMenuItem> getMenuItems() throws ServiceException {
        return getMenu().getProducts();
    }

    @Override
    public void updateMenu(List<ProductMenuItem> menus) {
        menuRepository.updateMenu(menus);
    }

    @Override
    public String sayHello(String name) throws ServiceException {
        return String.format("Hello %s", name);
    }

    @Override
    public HttpEndpoint getStreamingEndpoint() {
        // A fixed GET /stream endpoint. No database access is involved.
        return new ImmutableHttpEndpoint(HttpMethod.GET, "/stream");
    }

    public PromotionItemsHolder getPromotionItemsHolder() {
        try {
            // Any failure, not just a missing document, creates and stores an empty holder with
            // the fixed id.
            return couchDbConnector.get(PromotionItemsHolder.class, "promotionitems");
        } catch (Throwable t) {
            PromotionItemsHolder holder = new PromotionItemsHolder();

            holder.setPromotionItemsList(Collections.<PromotionItem>emptyList());
            holder.setId("promotionitems");

            couchDbConnector.create(holder);

            return holder;
        }
    }

    @Override
    public PrintHandle createPrintHandle() throws ServiceException {
        // incrementAndGet makes ids unique within this instance even under concurrent calls, e.g.
        // "/printHandle/1", then "/printHandle/2".
        String handleId = String.format("/printHandle/%d", printHandleSequence.incrementAndGet());
        return new PrintHandle(handleId, PrintStatus.WAITING);
    }

    @Override
    public void updatePrintHandle(PrintHandle handle) throws ServiceException {
        // Handles are not stored. An update only publishes the handle under its own id.
        publisher.notify(eventFactory.newEvent(EventType.UPDATE, PrintHandle.class, handle.getId(), handle));
    }

    @Override
    public void sendPrintRequest(PrintRequest request) throws ServiceException {
        // Print requests are published under an id built from the target device, e.g. device "p1"
        // gives "/printRequest/p1". Nothing is stored.
        String identifier = String.format("/printRequest/%s", request.getPrinterReference().getTarget().getDeviceId());
        publisher.notify(eventFactory.newEvent(EventType.CREATE, PrintRequest.class, identifier, request));
    }

    @Override
    public MenuPrinterMapping getMenuPrinterMapping() {
        try {
            return couchDbConnector.get(MenuPrinterMapping.class, "menuPrinterMapping");
        } catch (DocumentNotFoundException e) {
            // The empty mapping returned for a missing document is not saved.
            return new MenuPrinterMapping();
        }
    }

    @Override
    public void updateMenuPrinterMapping(MenuPrinterMapping mapping) {
        couchDbConnector.update(mapping);
    }

    @Override
    public PrinterReferences getPrinterReferences() {
        try {
            return couchDbConnector.get(PrinterReferences.class, "printerReferences");
        } catch (DocumentNotFoundException e) {
            return new PrinterReferences(Collections.<PrinterReference>emptySet());
        }
    }

    @Override
    public void putPrinterReference(PrinterReference reference) {
        // Reads the current references, adds one, and saves the result, creating the document
        // through update when it did not exist.
        couchDbConnector.update(getPrinterReferences().withReference(reference));
    }

    @Override
    public void removePrinterReference(PrinterReference reference) {
        // The reference is removed from the menu mapping first, then from the reference list. Each
        // is saved separately.
        updateMenuPrinterMapping(getMenuPrinterMapping().withoutReference(reference));
        couchDbConnector.update(getPrinterReferences().withoutReference(reference));
    }

    @Override
    public void updatePrinterReference(UpdatePrinterReferenceRequest request) throws ServiceException {
        // The old reference is built from just the name, with null for every other field, as the
        // key passed to withoutReference and replaceReference.
        PrinterReference oldReference = new PrinterReference(request.getName(), null, null, null, null);
        couchDbConnector.update(getPrinterReferences().withoutReference(oldReference).
                withReference(request.getNewValue()));
        updateMenuPrinterMapping(getMenuPrinterMapping().replaceReference(oldReference, request.getNewValue()));
    }

    @Override
    public void openCashDrawer(PrinterReference printerReference) throws ServiceException {
        // Only an event is published, addressed by the target device id, e.g.
        // "/openCashDrawer/p1". Nothing is stored.
        publisher.notify(eventFactory.newEvent(
                EventType.UPDATE,
                PrinterReference.class,
                String.format("/openCashDrawer/%s", printerReference.getTarget().getDeviceId()),
                printerReference));
    }

    @Override
    public PrintingFontConfiguration getPrintingFontConfiguration() throws ServiceException {
        try {
            return couchDbConnector.get(PrintingFontConfiguration.class, "printingFontConfiguration");
        } catch (DocumentNotFoundException e) {
            // On first read, a default with no per-document-type fonts and SansSerif size 10 is
            // saved and returned.
            PrintingFontConfiguration configuration = new PrintingFontConfiguration(
                    new HashMap<PrintDocumentType, FontConfiguration>(),
                    new FontConfiguration("SansSerif", 10)
            );
            updatePrintingFontConfiguration(configuration);
            return configuration;
        }
    }

    @Override
    public void updatePrintingFontConfiguration(PrintingFontConfiguration configuration) {
        couchDbConnector.update(configuration);
    }

    @Override
    public Courses getCourses() throws ServiceException {
        try {
            return couchDbConnector.get(Courses.class, "courses");
        } catch (DocumentNotFoundException e) {
            // On first read, four default courses are built and saved. Each gets a random UUID, a
            // localized name and abbreviation from the resources, and a fixed color. Later reads
            // return the stored ids.
            Courses courses = new Courses(Arrays.asList(
                    new Course(
                            UUID.randomUUID().toString(),
                            resources.string("courses.defaults.appetizer.name"),
                            resources.string("courses.defaults.appetizer.abbrev"),
                            "#00a0a0"),
                    new Course(
                            UUID.randomUUID().toString(),
                            resources.string("courses.defaults.salad.name"),
                            resources.string("courses.defaults.salad.abbrev"),
                            "#00a000"),
                    new Course(
                            UUID.randomUUID().toString(),
                            resources.string("courses.defaults.main.name"),
                            resources.string("courses.defaults.main.abbrev"),
                            "#a00000"),
                    new Course(
                            UUID.randomUUID().toString(),
                            resources.string("courses.defaults.dessert.name"),
                            resources.string("courses.defaults.dessert.abbrev"),
                            "#0000a0")
            ));
            saveCourses(courses);
            return courses;
        }
    }

    @Override
    public void saveCourses(Courses courses) throws ServiceException {
        couchDbConnector.update(courses);
    }

    @Override
    public MenuCourseMapping getMenuCourseMapping() throws ServiceException {
        try {
            return couchDbConnector.get(MenuCourseMapping.class, "menuCourseMapping");
        } catch (DocumentNotFoundException e) {
            // As with the printer mapping, this empty default is returned but not stored.
            return new MenuCourseMapping();
        }
    }

    @Override
    public void updateMenuCourseMapping(MenuCourseMapping courseMapping) throws ServiceException {
        couchDbConnector.update(courseMapping);
    }

    @Override
    public String getServerPin() throws ServiceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveWaiterCall(WaiterCall waiterCall) {
        // The stored revision is copied onto the incoming call, so a caller without one still
        // updates the stored document.
        if (couchDbConnector.contains(waiterCall.getId())) {
            WaiterCall oldWaiterCall = couchDbConnector.get(WaiterCall.class, waiterCall.getId());
            waiterCall.setRevision(oldWaiterCall.getRevision());
            couchDbConnector.update(waiterCall);
        } else {
            couchDbConnector.create(waiterCall);
        }
    }

    @Override
    public SecuritySettingsStorage getSecuritySettingsStorage() {
        try {
            // Any failure creates and stores an empty settings document with the fixed id.
            return couchDbConnector.get(SecuritySettingsStorage.class, "security_settings_doc");
        } catch (Throwable t) {
            SecuritySettingsStorage securitySettings = new SecuritySettingsStorage();
            securitySettings.setId("security_settings_doc");
            couchDbConnector.create(securitySettings);
            return securitySettings;
        }
    }

    @Override
    public void saveSecuritySettingsStorage(SecuritySettingsStorage securitySettingsStorage) {
        // Existence is checked under the fixed id, but the object is saved under whatever id it
        // carries.
        if (couchDbConnector.contains("security_settings_doc")) {
            couchDbConnector.update(securitySettingsStorage);
        } else {
            couchDbConnector.create(securitySettingsStorage);
        }
    }

    @Override
    public void createCouchFile(CouchFile couchFile) throws ServiceException {
        couchDbConnector.create(couchFile);
    }

    @Override
    public void updateCouchFile(CouchFile couchFile) throws ServiceException {
        couchDbConnector.update(couchFile);
    }

    @Override
    public void deleteCouchFile(CouchFile couchFile) throws ServiceException {
        couchDbConnector.delete(couchFile);
    }

    @Override
    public CouchFile getCouchFile(String id) throws ServiceException {
        return couchDbConnector.get(CouchFile.class, id);
    }

    @Override
    public void updateWaiterCall(WaiterCall waiterCall) {
        couchDbConnector.update(waiterCall);
    }

    @Override
    public CommonSettings getCommonSettings() {
        // No default is created here. A missing document makes ektorp's get throw
        // DocumentNotFoundException to the caller.
        return couchDbConnector.get(CommonSettings.class, "common_settings");
    }

    @Override
    public BackupSettings getBackupSettings() {
        return couchDbConnector.get(BackupSettings.class, "backup_settings");
    }

    @Override
    public void saveBackupSettings(BackupSettings backupSettings) {
        // Update or create is chosen by whether "backup_settings" exists. Common settings below
        // follow the same pattern with "common_settings".
        if (couchDbConnector.contains("backup_settings")) {
            couchDbConnector.update(backupSettings);
        } else {
            couchDbConnector.create(backupSettings);
        }
    }

    @Override
    public void saveCommonSettings(CommonSettings commonSettings) {
        if (couchDbConnector.contains("common_settings")) {
            couchDbConnector.update(commonSettings);
        } else {
            couchDbConnector.create(commonSettings);
        }
    }

    @Override
    public void makeBackup() throws ServiceException {
        try {
            backupService.makeBackup();
        } catch (Exception e) {
            // Any backup failure, checked or unchecked, reaches callers as ServiceException with
            // the original as cause.
            throw new ServiceException(e);
        }
    }

    @Override
    public void restoreBackup(String name) throws ServiceException {
        try {
            // The restore service receives this service, so restored data goes through the same
            // connector rules.
            restoreService.restore(name, this);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public void deleteBackup(String name) throws ServiceException {
        try {
            backupStorage.deleteBackup(name);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public List<BackupDescription> getBackups() throws ServiceException {
        try {
            return backupStorage.getBackups();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public String sayRandom() throws ServiceException {
        throw new UnsupportedOperationException();
    }

    /**
     * Unknown JSON fields, such as CouchDB metadata not mapped by the base class, are ignored when
     * reading this document.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class LastIdDoc extends RevisionedObject {
        public static final String DOCUMENT_ID = "last_id_doc";

        private long lastId;

        public LastIdDoc() {
            // Every instance, including those created by Jackson on read, starts with the fixed
            // id.
            setId(DOCUMENT_ID);
        }

        /**
         * The counter is stored under the JSON field "last_id".
         */
        @JsonProperty("last_id")
        public long getLastId() {
            return lastId;
        }

        @JsonProperty("last_id")
        public void setLastId(long lastId) {
            this.lastId = lastId;
        }
    }
}
