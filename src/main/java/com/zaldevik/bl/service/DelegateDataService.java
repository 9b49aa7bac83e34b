/*
 * Implements DataService by forwarding each call to another DataService held in a final field,
 * passing arguments through unchanged and returning the delegate's result as is. No other state is
 * kept, and nothing is cached, validated or synchronized here. Any ServiceException or runtime
 * exception from the delegate reaches the caller untouched. The class is neither final nor
 * abstract, so a subclass can override chosen methods to add behaviour, inherit plain forwarding
 * for the rest, and call super to reach the wrapped service.
 */
package com.zaldevik.bl.service;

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
import com.zaldevik.bl.beans.Remark;
import com.zaldevik.bl.beans.RestaurantDetails;
import com.zaldevik.bl.beans.SecuritySettingsStorage;
import com.zaldevik.bl.beans.TableProperty;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.UserTimeSheet;
import com.zaldevik.bl.beans.WaiterCall;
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
import com.zaldevik.bl.beans.printing.MenuPrinterMapping;
import com.zaldevik.bl.beans.printing.PrintHandle;
import com.zaldevik.bl.beans.printing.PrintRequest;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.beans.printing.PrinterReferences;
import com.zaldevik.bl.beans.printing.PrintingFontConfiguration;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.versioning.ApplicationVersion;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every override has the same shape: one call on delegate with the same arguments. A new abstract
 * method in DataService needs a matching forwarder here or this class stops compiling. A new
 * default method would compile but run the interface's default body instead of reaching the
 * delegate.
 */
public class DelegateDataService implements DataService {

    /**
     * Set once by the constructor and never reassigned; it is the only target of every call, so it
     * decides all behaviour of this class, including thread safety.
     */
    private final DataService delegate;

    /**
     * The reference is stored without a null check, so a null delegate shows up only as a
     * NullPointerException at the first forwarded call, not at construction.
     */
    public DelegateDataService(DataService delegate) {
        this.delegate = delegate;
    }

    @Override
    public ApplicationVersion getVersion() throws ServiceException {
        // Reports the wrapped service's version; this wrapper adds no version information of its
        // own.
        return delegate.getVersion();
    }

    @Override
    public RestaurantDetails getRestaurantDetails() throws ServiceException {
        // The object returned is whatever reference the delegate hands back; nothing in this layer
        // copies or wraps it.
        return delegate.getRestaurantDetails();
    }

    @Override
    public void saveRestaurantDetails(RestaurantDetails restaurantDetails) throws ServiceException {
        // The save goes straight through; this layer does no read-before-write, merge or conflict
        // check.
        delegate.saveRestaurantDetails(restaurantDetails);
    }

    @Override
    public void createNotification(Notification notification) throws ServiceException {
        delegate.createNotification(notification);
    }

    @Override
    public void updateNotification(Notification notification) throws ServiceException {
        delegate.updateNotification(notification);
    }

    @Override
    public Notification getNotification(String name) throws ServiceException {
        // The name is forwarded as given, null included, so the result for an unknown or null name
        // is decided entirely by the delegate.
        return delegate.getNotification(name);
    }

    @Override
    public List<Notification> getAllNotifications() throws ServiceException {
        return delegate.getAllNotifications();
    }

    @Override
    public List<Notification> getNotifications() throws ServiceException {
        return delegate.getNotifications();
    }

    @Override
    public List<Notification> getNotificationsPaged(PageRequest request) throws ServiceException {
        // The PageRequest is passed on untouched; page bounds, empty pages and out-of-range pages
        // are the delegate's to handle.
        return delegate.getNotificationsPaged(request);
    }

    @Override
    public User getUser(String userId) throws ServiceException {
        return delegate.getUser(userId);
    }

    @Override
    public User getUserById(long userId) throws ServiceException {
        // The string-keyed and numeric user lookups stay separate delegate calls; neither is
        // routed through the other here.
        return delegate.getUserById(userId);
    }

    @Override
    public User getUserByPIN(String pin) throws ServiceException {
        // The PIN passes through unaltered; no trimming, format check or hashing is applied in
        // this layer.
        return delegate.getUserByPIN(pin);
    }

    @Override
    public List<User> getLiveUsers() throws ServiceException {
        return delegate.getLiveUsers();
    }

    @Override
    public List<User> getAdminUsers() throws ServiceException {
        return delegate.getAdminUsers();
    }

    @Override
    public List<User> getAdminAndManagerUsers() throws ServiceException {
        return delegate.getAdminAndManagerUsers();
    }

    @Override
    public int getClockedUsersCount() throws ServiceException {
        // The count comes straight from the delegate and is not derived here from getLiveUsers or
        // any other list.
        return delegate.getClockedUsersCount();
    }

    @Override
    public void saveUserCard(User user) throws ServiceException {
        delegate.saveUserCard(user);
    }

    @Override
    public void updateUserCard(User user) throws ServiceException {
        delegate.updateUserCard(user);
    }

    @Override
    public void deleteUser(User user) throws ServiceException {
        delegate.deleteUser(user);
    }

    @Override
    public List<UserTimeSheet> getAllTimeSheets() throws ServiceException {
        return delegate.getAllTimeSheets();
    }

    @Override
    public List<UserTimeSheet> getUserTimeSheets(long userId) throws ServiceException {
        return delegate.getUserTimeSheets(userId);
    }

    @Override
    public List<UserTimeSheet> addTimeSheetToUser(UserTimeSheet userTimeSheet) throws ServiceException {
        // Unlike storeTimeSheet, this call returns a list, which is handed back exactly as the
        // delegate produced it.
        return delegate.addTimeSheetToUser(userTimeSheet);
    }

    @Override
    public void storeTimeSheet(UserTimeSheet userTimeSheet) throws ServiceException {
        delegate.storeTimeSheet(userTimeSheet);
    }

    @Override
    public String getTableName(int tableNumber) throws ServiceException {
        // The table number is a primitive int, so a null number can never reach this lookup.
        return delegate.getTableName(tableNumber);
    }

    @Override
    public Map<Integer, TableProperty> getTablesProperty() throws ServiceException {
        return delegate.getTablesProperty();
    }

    @Override
    public void setNameToTable(SetNameToTableRequest request) throws ServiceException {
        delegate.setNameToTable(request);
    }

    @Override
    public void setTableProperty(SetTablePropertyRequest request) throws ServiceException {
        delegate.setTableProperty(request);
    }

    @Override
    public TableProperty getTableProperty(Integer tableNumber) throws ServiceException {
        // Takes a boxed Integer, unlike getTableName, so a null table number reaches the delegate
        // instead of failing here on unboxing.
        return delegate.getTableProperty(tableNumber);
    }

    @Override
    public void updateRemarks(List<Remark> remarks) throws ServiceException {
        delegate.updateRemarks(remarks);
    }

    @Override
    public List<Remark> getDefaultRemarks() throws ServiceException {
        return delegate.getDefaultRemarks();
    }

    @Override
    public Order getOrderById(long orderId) throws ServiceException {
        return delegate.getOrderById(orderId);
    }

    @Override
    public List<Order> getLiveOrdersByWaiterId(long waiterId) throws ServiceException {
        return delegate.getLiveOrdersByWaiterId(waiterId);
    }

    @Override
    public List<Order> getMultipleOrdersByTable(int tableNumber) throws ServiceException {
        return delegate.getMultipleOrdersByTable(tableNumber);
    }

    @Override
    public List<Order> getLiveOrders() throws ServiceException {
        return delegate.getLiveOrders();
    }

    @Override
    public List<Order> getOrdersByPeriod(GetOrdersByPeriodRequest request) throws ServiceException {
        // Returns the delegate's full result for the period; no paging, sorting or filtering is
        // layered on top.
        return delegate.getOrdersByPeriod(request);
    }

    @Override
    public List<Order> getOrdersByPeriodPaged(GetOrdersByPeriodPagedRequest request) throws ServiceException {
        // Paging is done by the delegate itself; this layer does not call getOrdersByPeriod and
        // slice the list.
        return delegate.getOrdersByPeriodPaged(request);
    }

    @Override
    public Order getOrderByTable(int tableNumber) throws ServiceException {
        return delegate.getOrderByTable(tableNumber);
    }

    @Override
    public void sendOrder(Order order) throws ServiceException {
        // sendOrder and updateOrder are forwarded independently and neither calls the other, so
        // any difference between them lives in the delegate.
        delegate.sendOrder(order);
    }

    @Override
    public void deleteBillDocument(long id) throws ServiceException {
        delegate.deleteBillDocument(id);
    }

    @Override
    public void deleteBillDocumentWithReason(DeleteBillDocumentWithReasonRequest request) throws ServiceException {
        // The plain id deletion and this reason-carrying variant stay separate calls; the id-only
        // form is not rewritten into this request form.
        delegate.deleteBillDocumentWithReason(request);
    }

    @Override
    public void updateOrder(Order order) throws ServiceException {
        delegate.updateOrder(order);
    }

    @Override
    public Map<Long, Integer> getOrdersCountPerDay(GetOrdersCountPerDayRequest request) throws ServiceException {
        // Keys and counts are returned exactly as the delegate builds them; no bucketing by day
        // happens in this layer.
        return delegate.getOrdersCountPerDay(request);
    }

    @Override
    public Iterator<Order> getOrdersByPeriodIterator(GetOrdersByPeriodIteratorRequest request) throws ServiceException {
        // The delegate's iterator itself is returned, so its laziness, support for remove and any
        // resources it holds are exactly those of the delegate's iterator.
        return delegate.getOrdersByPeriodIterator(request);
    }

    @Override
    public List<PromotionItem> getPromotedItems() throws ServiceException {
        return delegate.getPromotedItems();
    }

    @Override
    public void deletePromotionItem(PromotionItem promotionItem) throws ServiceException {
        delegate.deletePromotionItem(promotionItem);
    }

    @Override
    public void updatePromotionItems(List<PromotionItem> promotionItem) throws ServiceException {
        // The whole list is sent in one call; there is no per-item loop or partial update in this
        // layer.
        delegate.updatePromotionItems(promotionItem);
    }

    @Override
    public Collection<PaymentMethod> getPaymentMethods() throws ServiceException {
        return delegate.getPaymentMethods();
    }

    @Override
    public PaymentMethod getPaymentMethod(String id) throws ServiceException {
        return delegate.getPaymentMethod(id);
    }

    @Override
    public void addPaymentMethod(PaymentMethod paymentMethod) throws ServiceException {
        delegate.addPaymentMethod(paymentMethod);
    }

    @Override
    public void deletePaymentMethod(String id) throws ServiceException {
        // Deletion is forwarded whether or not the id is the current default payment method; any
        // such guard belongs to the delegate.
        delegate.deletePaymentMethod(id);
    }

    @Override
    public void updatePaymentMethod(PaymentMethodUpdateRequest request) throws ServiceException {
        delegate.updatePaymentMethod(request);
    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() throws ServiceException {
        return delegate.getDefaultPaymentMethod();
    }

    @Override
    public void updateDefaultPaymentMethod(String id) throws ServiceException {
        // Only the id is sent; this layer does not look the payment method up first to confirm it
        // exists.
        delegate.updateDefaultPaymentMethod(id);
    }

    @Override
    public Menu getMenu() throws ServiceException {
        return delegate.getMenu();
    }

    @Override
    public List<ProductMenuItem> getMenuItems() throws ServiceException {
        return delegate.getMenuItems();
    }

    @Override
    public void updateMenu(List<ProductMenuItem> menu) throws ServiceException {
        // Replacing the menu is a single delegate call, so no half-applied update can originate
        // from this layer.
        delegate.updateMenu(menu);
    }

    @Override
    public long incrementSaveId() throws ServiceException {
        // Each call reaches the delegate exactly once and its value is returned unaltered, so
        // wrapping adds no extra increments and caches no ids.
        return delegate.incrementSaveId();
    }

    @Override
    public void saveWaiterCall(WaiterCall waiterCall) throws ServiceException {
        delegate.saveWaiterCall(waiterCall);
    }

    @Override
    public SecuritySettingsStorage getSecuritySettingsStorage() throws ServiceException {
        return delegate.getSecuritySettingsStorage();
    }

    @Override
    public void saveSecuritySettingsStorage(SecuritySettingsStorage securitySettingsStorage) throws ServiceException {
        // The settings object is passed on without inspection; this layer does not read or change
        // any of its fields.
        delegate.saveSecuritySettingsStorage(securitySettingsStorage);
    }

    @Override
    public void createCouchFile(CouchFile couchFile) throws ServiceException {
        delegate.createCouchFile(couchFile);
    }

    @Override
    public void updateCouchFile(CouchFile couchFile) throws ServiceException {
        delegate.updateCouchFile(couchFile);
    }

    @Override
    public void deleteCouchFile(CouchFile couchFile) throws ServiceException {
        // Create, update and delete of a CouchFile are forwarded one to one, with no existence
        // check before a delete.
        delegate.deleteCouchFile(couchFile);
    }

    @Override
    public CouchFile getCouchFile(String id) throws ServiceException {
        return delegate.getCouchFile(id);
    }

    @Override
    public void updateWaiterCall(WaiterCall waiterCall) throws ServiceException {
        delegate.updateWaiterCall(waiterCall);
    }

    @Override
    public CommonSettings getCommonSettings() throws ServiceException {
        return delegate.getCommonSettings();
    }

    @Override
    public void saveCommonSettings(CommonSettings commonSettings) throws ServiceException {
        delegate.saveCommonSettings(commonSettings);
    }

    @Override
    public BackupSettings getBackupSettings() throws ServiceException {
        return delegate.getBackupSettings();
    }

    @Override
    public void saveBackupSettings(BackupSettings backupSettings) throws ServiceException {
        delegate.saveBackupSettings(backupSettings);
    }

    @Override
    public void makeBackup() throws ServiceException {
        // Runs on the caller's thread and blocks for as long as the delegate's call takes, since
        // nothing here makes it asynchronous.
        delegate.makeBackup();
    }

    @Override
    public void restoreBackup(String restoreBackup) throws ServiceException {
        // The string is forwarded unparsed; which backup it names and how a missing one is treated
        // is resolved by the delegate.
        delegate.restoreBackup(restoreBackup);
    }

    @Override
    public void deleteBackup(String file) throws ServiceException {
        delegate.deleteBackup(file);
    }

    @Override
    public List<BackupDescription> getBackups() throws ServiceException {
        return delegate.getBackups();
    }

    @Override
    public String sayRandom() throws ServiceException {
        return delegate.sayRandom();
    }

    @Override
    public String sayHello(String name) throws ServiceException {
        return delegate.sayHello(name);
    }

    @Override
    public HttpEndpoint getStreamingEndpoint() throws ServiceException {
        // The endpoint is the delegate's own object; this wrapper does not substitute or wrap one
        // of its own.
        return delegate.getStreamingEndpoint();
    }

    @Override
    public PrintHandle createPrintHandle() throws ServiceException {
        // A new handle comes only from the delegate; no handle is created or tracked in this
        // layer, so updatePrintHandle gets back whatever the caller held.
        return delegate.createPrintHandle();
    }

    @Override
    public void updatePrintHandle(PrintHandle printHandle) throws ServiceException {
        delegate.updatePrintHandle(printHandle);
    }

    @Override
    public void sendPrintRequest(PrintRequest request) throws ServiceException {
        // The request is handed over as is; no queuing or retry is added here.
        delegate.sendPrintRequest(request);
    }

    @Override
    public MenuPrinterMapping getMenuPrinterMapping() throws ServiceException {
        return delegate.getMenuPrinterMapping();
    }

    @Override
    public void updateMenuPrinterMapping(MenuPrinterMapping mapping) throws ServiceException {
        delegate.updateMenuPrinterMapping(mapping);
    }

    @Override
    public PrinterReferences getPrinterReferences() throws ServiceException {
        return delegate.getPrinterReferences();
    }

    @Override
    public void putPrinterReference(PrinterReference printerReference) throws ServiceException {
        delegate.putPrinterReference(printerReference);
    }

    @Override
    public void removePrinterReference(PrinterReference printerReference) throws ServiceException {
        delegate.removePrinterReference(printerReference);
    }

    @Override
    public void updatePrinterReference(UpdatePrinterReferenceRequest printerReference) throws ServiceException {
        delegate.updatePrinterReference(printerReference);
    }

    @Override
    public void openCashDrawer(PrinterReference printerReference) throws ServiceException {
        // Opening the drawer is just another forwarded call; no printer lookup or validation is
        // done first.
        delegate.openCashDrawer(printerReference);
    }

    @Override
    public PrintingFontConfiguration getPrintingFontConfiguration() throws ServiceException {
        return delegate.getPrintingFontConfiguration();
    }

    @Override
    public void updatePrintingFontConfiguration(PrintingFontConfiguration printingFontConfiguration) throws ServiceException {
        delegate.updatePrintingFontConfiguration(printingFontConfiguration);
    }

    @Override
    public Courses getCourses() throws ServiceException {
        return delegate.getCourses();
    }

    @Override
    public void saveCourses(Courses courses) throws ServiceException {
        delegate.saveCourses(courses);
    }

    @Override
    public MenuCourseMapping getMenuCourseMapping() throws ServiceException {
        return delegate.getMenuCourseMapping();
    }

    @Override
    public void updateMenuCourseMapping(MenuCourseMapping menuCourseMapping) throws ServiceException {
        delegate.updateMenuCourseMapping(menuCourseMapping);
    }

    @Override
    public String getServerPin() throws ServiceException {
        // The PIN string is returned exactly as the delegate gives it; nothing here stores or logs
        // it.
        return delegate.getServerPin();
    }
}
