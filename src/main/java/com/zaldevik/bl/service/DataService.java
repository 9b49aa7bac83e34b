/*
 * Declares a service contract covering restaurant details, notifications, users and time sheets,
 * tables, remarks, orders, promotions, payment methods, the menu, waiter calls, security and
 * common settings, stored files, backups, printing, courses and a server PIN. Each method carries
 * a ServiceEndpoint annotation naming an HttpMethod, either GET or POST, and declares
 * ServiceException as its only checked exception. Each method takes zero or one parameter, and
 * several take a single request bean, such as SetNameToTableRequest or GetOrdersByPeriodRequest,
 * instead of separate arguments. Most data types come in get-and-save or get-and-update pairs that
 * exchange the same bean type, so one object can be fetched, edited and sent back.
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
import com.zaldevik.bl.http.HttpMethod;
import com.zaldevik.bl.http.ServiceEndpoint;
import com.zaldevik.bl.http.endpoints.HttpEndpoint;
import com.zaldevik.versioning.ApplicationVersion;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface DataService {

    @ServiceEndpoint(HttpMethod.GET)
    public ApplicationVersion getVersion() throws ServiceException;

    /**
     * Read and write form a pair here: the GET returns a RestaurantDetails and the POST takes the
     * same type back.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public RestaurantDetails getRestaurantDetails() throws ServiceException;
    
    @ServiceEndpoint(HttpMethod.POST)
    public void saveRestaurantDetails(RestaurantDetails details) throws ServiceException;

    /**
     * Notifications have separate create and update calls that both take a whole Notification,
     * while a single one is looked up by its String couchId rather than a numeric id.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public void createNotification(Notification notification) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void updateNotification(Notification notification) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public Notification getNotification(String couchId) throws ServiceException;
    
    @ServiceEndpoint(HttpMethod.GET)
    public List<Notification> getAllNotifications() throws ServiceException;

    /**
     * Besides getAllNotifications, two more reads return Notification lists: this one takes no
     * argument, and the next is bounded by a PageRequest.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public List<Notification> getNotifications() throws ServiceException;
    
    @ServiceEndpoint(HttpMethod.GET)
    public List<Notification> getNotificationsPaged(PageRequest pageRequest) throws ServiceException;

    /**
     * Users can be looked up in three ways, by String couchId, by long id or by PIN String, and
     * each lookup returns a single User.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public User getUser(String userCouchId) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public User getUserById(long id) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public User getUserByPIN(String PIN) throws ServiceException;
    
    /**
     * Live users, admins, and admins together with managers each come back as a List<User>, while
     * getClockedUsersCount returns only an int.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public List<User> getLiveUsers() throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public List<User> getAdminUsers() throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public List<User> getAdminAndManagerUsers() throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public int getClockedUsersCount() throws ServiceException;

    /**
     * saveUserCard, updateUserCard and deleteUser all take a whole User rather than an id, so a
     * caller must hold the object even to delete it.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public void saveUserCard(User userCard) throws ServiceException;
    
    @ServiceEndpoint(HttpMethod.POST)
    public void updateUserCard(User userCard) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void deleteUser(User userCard) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public List<UserTimeSheet> getAllTimeSheets() throws ServiceException;

    /**
     * Time sheets are tied to users by a long userId, which is the same type that getUserById
     * takes.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public List<UserTimeSheet> getUserTimeSheets(long userId) throws ServiceException;

    /**
     * addTimeSheetToUser is a POST that returns a List<UserTimeSheet>, whereas storeTimeSheet
     * takes the same type and returns nothing.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public List<UserTimeSheet> addTimeSheetToUser(UserTimeSheet timeSheet) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void storeTimeSheet(UserTimeSheet timeSheet) throws ServiceException;

    /**
     * getTableName takes a primitive int, but getTableProperty takes a boxed Integer, so only the
     * latter's parameter type admits null. getTablesProperty returns a map keyed by Integer, the
     * same type getTableProperty uses for its table number.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public String getTableName(int tableNumber) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public Map<Integer,TableProperty> getTablesProperty() throws ServiceException;

    /**
     * Both table writes go through request beans, SetNameToTableRequest and
     * SetTablePropertyRequest, rather than taking a number and a value as separate arguments.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public void setNameToTable(SetNameToTableRequest request) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void setTableProperty(SetTablePropertyRequest request) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public TableProperty getTableProperty(Integer tableNumber) throws ServiceException;

    /**
     * updateRemarks sends a full List<Remark> in one call, and getDefaultRemarks reads back a list
     * of the same type.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public void updateRemarks(List<Remark> remarks) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public List<Remark> getDefaultRemarks() throws ServiceException;

    /**
     * Orders are read by long orderId, by long waiterId, by int table number, or as all live
     * orders. getOrderByTable returns one Order, whereas getMultipleOrdersByTable returns a list
     * for the same kind of table number.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public Order getOrderById(long orderId) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public List<Order> getLiveOrdersByWaiterId(long waiterId) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public List<Order> getMultipleOrdersByTable(int tableNumber) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public List<Order> getLiveOrders() throws ServiceException;

    /**
     * Period queries come in three forms, each with its own request bean: a full list, a paged
     * list, and an Iterator from getOrdersByPeriodIterator.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public List<Order> getOrdersByPeriod(GetOrdersByPeriodRequest request) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public List<Order> getOrdersByPeriodPaged(GetOrdersByPeriodPagedRequest request) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public Order getOrderByTable(int tableNumber) throws ServiceException;

    /**
     * sendOrder and updateOrder both take a whole Order. Bill documents are deleted either by a
     * long documentId or through DeleteBillDocumentWithReasonRequest.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public void sendOrder(Order order) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void deleteBillDocument(long documentId) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void deleteBillDocumentWithReason(DeleteBillDocumentWithReasonRequest request) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void updateOrder(Order order) throws ServiceException;

    /**
     * Returns a Map from Long keys to Integer values, built from a GetOrdersCountPerDayRequest.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public Map<Long, Integer> getOrdersCountPerDay(GetOrdersCountPerDayRequest request) throws ServiceException;
    
    /**
     * Unlike the list-returning period queries, this one hands back an Iterator<Order>, so callers
     * consume its results one at a time through hasNext and next.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public Iterator<Order> getOrdersByPeriodIterator(GetOrdersByPeriodIteratorRequest request) throws ServiceException;

    /**
     * For promotions, one read returns all promoted items, deletion takes a single PromotionItem,
     * and updates send the whole list.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public List<PromotionItem> getPromotedItems() throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void deletePromotionItem(PromotionItem item) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void updatePromotionItems(List<PromotionItem> items) throws ServiceException;

    /**
     * getPaymentMethods returns a Collection rather than a List, so callers have no index access.
     * Single payment methods are addressed by a String name for get, delete and setting the
     * default.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public Collection<PaymentMethod> getPaymentMethods() throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public PaymentMethod getPaymentMethod(String name) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void addPaymentMethod(PaymentMethod paymentMethod) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void deletePaymentMethod(String name) throws ServiceException;

    /**
     * updatePaymentMethod takes a PaymentMethodUpdateRequest, while addPaymentMethod takes a
     * PaymentMethod directly.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public void updatePaymentMethod(PaymentMethodUpdateRequest request) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public PaymentMethod getDefaultPaymentMethod() throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void updateDefaultPaymentMethod(String name) throws ServiceException;

    /**
     * getMenu returns a Menu object, whereas getMenuItems and updateMenu work with a
     * List<ProductMenuItem>.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public Menu getMenu() throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public List<ProductMenuItem> getMenuItems() throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void updateMenu(List<ProductMenuItem> items) throws ServiceException;

    /**
     * incrementSaveId is a POST that takes no argument and returns a long.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public long incrementSaveId() throws ServiceException;

    /**
     * Waiter calls have a save here and an update declared further down, and both take a
     * WaiterCall.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public void saveWaiterCall(WaiterCall waiterCall) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public SecuritySettingsStorage getSecuritySettingsStorage() throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void saveSecuritySettingsStorage(SecuritySettingsStorage storage) throws ServiceException;

    /**
     * CouchFile has create, update and delete calls that take the whole object, plus a GET that
     * takes a String id.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public void createCouchFile(CouchFile file) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void updateCouchFile(CouchFile file) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void deleteCouchFile(CouchFile file) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public CouchFile getCouchFile(String id) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void updateWaiterCall(WaiterCall call) throws ServiceException;

    /**
     * Common settings and backup settings follow the same get-and-save pairing as restaurant
     * details.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public CommonSettings getCommonSettings() throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void saveCommonSettings(CommonSettings commonSettings) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public BackupSettings getBackupSettings() throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void saveBackupSettings(BackupSettings backupSettings) throws ServiceException;

    /**
     * makeBackup takes no argument. restoreBackup and deleteBackup identify a backup by a
     * file-name String, and getBackups returns BackupDescription entries.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public void makeBackup() throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void restoreBackup(String backupFileName) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void deleteBackup(String backupFileName) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public List<BackupDescription> getBackups() throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public String sayRandom() throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public String sayHello(String name) throws ServiceException;

    /**
     * Returns an HttpEndpoint from the http.endpoints package.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public HttpEndpoint getStreamingEndpoint() throws ServiceException;

    /**
     * createPrintHandle is a POST that returns a PrintHandle, and updatePrintHandle takes one
     * back.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public PrintHandle createPrintHandle() throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void updatePrintHandle(PrintHandle printHandle) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void sendPrintRequest(PrintRequest request) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public MenuPrinterMapping getMenuPrinterMapping() throws ServiceException;

    /**
     * The read and the update both exchange a whole MenuPrinterMapping.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public void updateMenuPrinterMapping(
            MenuPrinterMapping mapping) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public PrinterReferences getPrinterReferences() throws ServiceException;

    /**
     * putPrinterReference and removePrinterReference take a PrinterReference directly.
     * updatePrinterReference instead takes an UpdatePrinterReferenceRequest, which is imported
     * from com.zaldevik.bl rather than from the beans.data package that holds the other request
     * types.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public void putPrinterReference(
            PrinterReference reference) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void removePrinterReference(
            PrinterReference reference) throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void updatePrinterReference(UpdatePrinterReferenceRequest request) throws ServiceException;

    /**
     * openCashDrawer also takes a PrinterReference, the same type used by the printer-reference
     * calls above.
     */
    @ServiceEndpoint(HttpMethod.POST)
    public void openCashDrawer(PrinterReference reference) throws ServiceException;

    /**
     * The font configuration is read and updated as a whole PrintingFontConfiguration.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public PrintingFontConfiguration getPrintingFontConfiguration() throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void updatePrintingFontConfiguration(PrintingFontConfiguration configuration) throws ServiceException;

    /**
     * Courses and MenuCourseMapping each have a get call paired with a save or update call that
     * takes the same type.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public Courses getCourses() throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void saveCourses(Courses courses) throws ServiceException;

    @ServiceEndpoint(HttpMethod.GET)
    public MenuCourseMapping getMenuCourseMapping() throws ServiceException;

    @ServiceEndpoint(HttpMethod.POST)
    public void updateMenuCourseMapping(MenuCourseMapping mapping) throws ServiceException;

    /**
     * getServerPin takes no argument and returns a String.
     */
    @ServiceEndpoint(HttpMethod.GET)
    public String getServerPin() throws ServiceException;
}
