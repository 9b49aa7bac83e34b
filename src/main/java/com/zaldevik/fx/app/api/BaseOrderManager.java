/*
 * Keeps one current order for the client and edits its tickets. Items go into the order's open
 * ticket, and a ticket is created when none is open. Remarks go to the open ticket or to the
 * order. Edits stamp the last-update time, and several also recalculate the total and push the
 * state through the abstract sendIntermediateStateToServer. Subclasses supply order lookup, menu
 * items, courses and the course mapping. A stack of order ids and a separate table-zero order let
 * getLastNotSendedOrderFromLive recover a pending order. getSortedByPrinters splits the open
 * ticket into one order copy per printer. Set currentOrder first, with createNewOrderNoSending or
 * setCurrentOrder, because most methods dereference it.
 */
package com.zaldevik.fx.app.api;

import com.zaldevik.bl.beans.BillStatus;
import com.zaldevik.bl.beans.History;
import com.zaldevik.bl.beans.Item;
import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.Ticket;
import com.zaldevik.bl.beans.TicketStatus;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.courses.Courses;
import com.zaldevik.bl.beans.courses.MenuCourseMapping;
import com.zaldevik.bl.beans.printing.MenuPrinterMapping;
import com.zaldevik.bl.beans.printing.PrinterReference;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.util.References;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.DevExceptionHandler;
import com.zaldevik.fx.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseOrderManager {

  private static final Logger log = LoggerFactory.getLogger(BaseOrderManager.class);

  public abstract Order getOrderByTable(int tableNum);

  public abstract Order getOrderById(long id);
  
  public abstract void sendIntermediateStateToServer();
  
  public abstract List<ProductMenuItem> getProductMenuItems();
  
  public abstract Courses getCourses(); 
  
  public abstract MenuCourseMapping getCourseMapping(); 
  
  /**
   * Replaces the current order with a fresh one for the table and does not call
   * sendIntermediateStateToServer.
   */
  public void createNewOrderNoSending(int tableNum) {
    currentOrder = initializeEmptyOrder();
    currentOrder.setTable(tableNum, SettingsStorage.getInstance());
  }
  
  /**
   * When nobody is logged in, the waiter falls back to User.EMPTY_USER_ID. Courses come from the
   * JavaOrderManager singleton rather than from this instance.
   */
  public static Order initializeEmptyOrder() {
    Order newOrder = new Order();
    newOrder.setCreation_time(DateTimeUtils.currentTimeMillis());
    newOrder.setLast_update_time(DateTimeUtils.currentTimeMillis());
    // The bill number is taken from the clock as well. getLastNotSendedOrderFromLive compares it
    // with the stacked order ids.
    newOrder.setBill_number(DateTimeUtils.currentTimeMillis());
    User current = SettingsStorage.getInstance().getCurrentlyLoggedUser();
    if (current != null){
      newOrder.setWaiter_id(current.getNumericId(), SettingsStorage.getInstance());
    } else {
      newOrder.setWaiter_id(User.EMPTY_USER_ID, SettingsStorage.getInstance());
    }
    newOrder.setBill_status(BillStatus.LIVE, SettingsStorage.getInstance());
    newOrder.setTickets(new ArrayList<>(), SettingsStorage.getInstance());
    newOrder.setRemarks(new ArrayList<>());
    newOrder.setCurrency(SettingsStorage.getInstance().getCurrencyCode());
    newOrder.setCourses(JavaOrderManager.getInstance().getCourses());
    return newOrder;
  }

  /**
   * The total is recalculated before the timestamp and the send, so the server receives the
   * updated total.
   */
  private void commitChanges() {
    currentOrder.recalculateTotal(SettingsStorage.getInstance());
    currentOrder.setLast_update_time(DateTimeUtils.currentTimeMillis());
    sendIntermediateStateToServer();
  }

  public void setCurrentOrder(Order order) {
    currentOrder = order;
  }

  protected Order currentOrder;

  public Order getCurrentOrder() {
    return currentOrder;
  }

  protected final DataService dataService;

  public BaseOrderManager(DataService _dataService) {
    this.dataService = _dataService;
  }

  /**
   * createEmptyTicket does not attach the ticket it builds, so a new ticket has to be appended to
   * the order's tickets and set back. Nothing is sent to the server here.
   */
  public void addItemToLastOpenTicketOrCreateNew(Item item) {
    Ticket openTicket = getOpenTicket();

    boolean isNew = false;
    if (openTicket == null) {
      openTicket = createEmptyTicket();
      isNew = true;
    }
    List<Item> items = openTicket.getItems();
    items = (items == null) ? new ArrayList<>() : items;
    items.add(item);
    openTicket.setItems(items);
    if (isNew) {
      List<Ticket> tickets = getTickets();
      tickets.add(openTicket);
      currentOrder.setTickets(tickets, SettingsStorage.getInstance());
    } else    if (currentOrder.getLikeDiscount( ) != 0){
      item.setFacebookLikeDiscount(currentOrder.getLikeDiscount());
    }    
    currentOrder.setLast_update_time(DateTimeUtils.currentTimeMillis());
  }
  
  /**
   * Attaches a new ticket holding the given items and stamps the time without sending. The caller
   * gets the ticket back so it can be edited further.
   */
  public Ticket addItemToNewlyCreatedTicket(List<Item> items) {
    Ticket newTicket = createEmptyTicket();
    newTicket.setItems(items);
    List<Ticket> tickets = getTickets();
    tickets.add(newTicket);
    currentOrder.setTickets(tickets, SettingsStorage.getInstance());
    currentOrder.setLast_update_time(DateTimeUtils.currentTimeMillis());
    return newTicket;
  }
  
  public List<Ticket> getTickets() {
    List<Ticket> tickets = currentOrder.getTickets();
    // When the order has no ticket list, a new unattached list is returned, so callers must set it
    // back on the order to keep any additions.
    return (tickets != null) ? tickets : new ArrayList<>();
  }

  public Ticket getOpenTicket() {
    return (currentOrder != null) ? currentOrder.getOpenTicket() : null;
  }

  /**
   * Unlike addItemToLastOpenTicketOrCreateNew, this adds straight to the order's own ticket list,
   * so that list must not be null.
   */
  public Ticket getOpenTicketOrCreateNew() {
    Utils.requireNonNull(currentOrder);
    Ticket openTicket = currentOrder.getOpenTicket();
    if (openTicket == null) {
      openTicket = createEmptyTicket();
      currentOrder.getTickets().add(openTicket);
    }
    return openTicket;
  }

  /**
   * Returns null when no ticket is open and an empty list when the open ticket has no item list.
   */
  public List<Item> getItemsCurrentTicket() {
    Ticket openTicket = getOpenTicket();
    if (openTicket != null) {
      return References.orIfNull(new List[]{getOpenTicket().getItems(), new ArrayList<>()});
    }
    return null;
  }

  public void addRemarkToTicket(String remark) {
    // Needs an open ticket, because getOpenTicket is dereferenced without a check.
    List<String> remarks = getOpenTicket().getRemark();
    if (remarks == null) {
      remarks = new ArrayList<>();
      getOpenTicket().setRemark(remarks);
    }
    remarks.add(remark);
    currentOrder.setLast_update_time(DateTimeUtils.currentTimeMillis());
    sendIntermediateStateToServer();
  }

  public void addRemarkToOrder(String remark) {
    Utils.requireNonNull(remark);
    Utils.requireNonEmpty(remark);
    List<String> remarks = currentOrder.getRemarks();
    remarks.add(remark);
    // The history key holds the index of the new remark. For example, with two existing remarks,
    // the third is recorded as "remark[2]".
    currentOrder.getHistory().add(new History("remark[" + (remarks.size() - 1) + "]", remark, null, SettingsStorage.getInstance()));
    currentOrder.setLast_update_time(DateTimeUtils.currentTimeMillis());
    sendIntermediateStateToServer();
  }

  public Ticket createEmptyTicket() {
    User user = SettingsStorage.getInstance().getCurrentlyLoggedUser();
    long waiterId = (user != null) ? user.getNumericId() : User.EMPTY_USER_ID;
    Ticket result = new Ticket(waiterId);
    // The order's remarks are copied, so later order remarks do not change this ticket. With no
    // current order the ticket gets Collections.emptyList.
    List<String> remarks = (currentOrder != null) ? new ArrayList<>(currentOrder.getRemarks()) : Collections.emptyList();
    result.setRemark(remarks);
    result.setTime(DateTimeUtils.currentTimeMillis());
    result.setTicketStatus(TicketStatus.OPEN);
    result.setItems(new ArrayList<>());
    return result;
  }

  public Item buildItem(ProductMenuItem productMenuItem, int qty) {
    Item it = new Item();
    it.setItem(productMenuItem);
    it.setQuantity(qty);
    // The course is resolved from the subclass's courses combined with its menu-to-course mapping.
    it.setCourse(getCourses().withMapping(getCourseMapping()).getCourse(productMenuItem));
    return it;
  }

  /**
   * This method returns the item that was added last to the open ticket of
   * the order.
   *
   * @return the last item of the open ticket, or null if there is none
   */
  public Item getLastItem() {
    Ticket openTicket = getOpenTicket();
    if (openTicket == null) {
      return null;
    }
    List<Item> ticketItems = openTicket.getItems();
    if ((ticketItems != null) && !ticketItems.isEmpty()) {
      return ticketItems.get(ticketItems.size() - 1);
    } else {
      return null;
    }
  }

  /**
   * This method removes an item from the items of the open ticket.
   */
  public void deleteItem(Item item) {
    Ticket openTicket = getOpenTicket();
    if (openTicket == null) {
      return;
    }
    List<Item> ticketItems = openTicket.getItems();
    if ((ticketItems != null) && !ticketItems.isEmpty()) {
      // Removal works by equals. cleanEmptyTickets then lets the order drop tickets, which may
      // include this one if it is now empty. The total and the send happen only when the ticket
      // had items.
      ticketItems.remove(item);
      currentOrder.cleanEmptyTickets();
      commitChanges();
    }
  }

  public void deleteAllItems() {
    Ticket openTicket = getOpenTicket();
    if (openTicket == null) {
      return;
    }
    // Removes the whole open ticket from the order rather than just emptying its item list.
    currentOrder.getTickets().remove(openTicket);
    commitChanges();
  }

  /**
   * This method replaces element from a current ticket with new one. 
   * Position of new element is the same as old had
   * Method logs an error if there is no 
   * such element found inside current ticket
   * Recalculates order total
   * @param itemOrig the element to be replaced
   * @param itemNew the element that will replace (itemOrig)
   */
  public void replaceItem(Item itemOrig, Item itemNew) {
    log.debug("Trying to replace item in ticket");
    log.debug("Comparing items: " + itemOrig);
    log.debug("Comparing items: " + itemNew);
    try {
      log.debug("{}", currentOrder.toString());
      Ticket openTicket = getOpenTicket();
      if (openTicket != null) {
        // The original is found by equals. The replacement inherits its seat, quantity and remark,
        // so only the product changes.
        int index = openTicket.getItems().indexOf(itemOrig);
        if (index >= 0) {
          itemNew.setSeat(itemOrig.getSeat());
          itemNew.setQuantity(itemOrig.getQuantity());
          itemNew.setRemark(itemOrig.getRemark());
          openTicket.getItems().set(openTicket.getItems().indexOf(itemOrig), itemNew);
        } else {
          log.error("Can't find such element");
        }
      } else {
        log.error("Open ticket is null");
      }
      //recalculating order's total
      currentOrder.recalculateTotal(SettingsStorage.getInstance());
      currentOrder.setLast_update_time(DateTimeUtils.currentTimeMillis());
      sendIntermediateStateToServer();
    } catch (Exception ex) {
      // Exceptions are handed to DevExceptionHandler and are not rethrown.
      DevExceptionHandler.handle(ex);
    }
  }

  /**
   * extracts items that must show on home page (they have two coordinates)
   */
  public static List<ProductMenuItem> getHomeMatrix(List<ProductMenuItem> allMenu) {
    List<ProductMenuItem> result = new ArrayList<>();
    // Walks depth-first and checks a parent before its sub-products, so a category with
    // coordinates appears together with any of its qualifying children.
    for (ProductMenuItem item : allMenu) {
      if ((item.getHomePositionX() != null) && (item.getHomePositionY() != null)) {
        result.add(item);
      }
      List<ProductMenuItem> subProducts = item.getProducts();
      if (subProducts != null) {
        result.addAll(getHomeMatrix(subProducts));
      }
    }
    return result;
  }

  /**
   * extracts items that must show on mobile home page (they have two coordinates)
   */
  public static List<ProductMenuItem> getHomeMobileMatrix(List<ProductMenuItem> allMenu) {
    List<ProductMenuItem> result = new ArrayList<>();
    for (ProductMenuItem item : allMenu) {
      if ((item.getMobileHomePositionX() != null) && (item.getMobileHomePositionY() != null)) {
        result.add(item);
      }
      List<ProductMenuItem> subProducts = item.getProducts();
      if (subProducts != null) {
        result.addAll(getHomeMobileMatrix(subProducts));
      }
    }
    return result;
  }

  /**
   * Ids are pushed and popped at the head. A popped value of 0 means the stack was empty.
   */
  protected final LinkedList<Long> stackedOrdersIds = new LinkedList<>();

  public long popFromOrdersStack() {
    if (!stackedOrdersIds.isEmpty()) {
      // Pushes and pops both use the head, so this list behaves as a stack: the most recently
      // pushed id comes out first.
      return stackedOrdersIds.removeFirst();
    }
    return 0;
  }

  public void pushToOrdersStack(long orderId) {
    stackedOrdersIds.push(orderId);
  }
  
  //this returns the ids of the stacked orders
  public HashSet<Long> getOpenOrdersNum() {    
    // A copy of the stack, so callers cannot alter it. Duplicate ids collapse and the stack order
    // is lost.
    return new HashSet<Long>(stackedOrdersIds);
  }

  /**
   * Pops ids until one gives a usable order. Each rejected id is discarded, and the recursion
   * depth equals the number of ids skipped.
   */
  public Order getLastNotSendedOrderFromLive() {
    long orderId = popFromOrdersStack();
    if (orderId != 0) {
      Order ord = getOrderById(orderId);
        // Because | binds tighter than &&, this accepts a non-null order with tickets if any one
        // of three holds: it is LIVE, it is UNDO, or its last ticket is OPEN.
        if (ord != null && !ord.getTickets().isEmpty() && BillStatus.LIVE.equals(ord.getBill_status()) |  BillStatus.UNDO.equals(ord.getBill_status()) | TicketStatus.OPEN.equals(ord.getTickets().get(ord.getTickets().size() - 1).getTicketStatus()) ) {
          return ord;
        } 
        else {
         // If the lookup was rejected, the table-zero order is used when its bill number matches
         // the popped id, and that slot is then cleared.
         ord = getZeroTableOrder() ;
          if (ord != null && ord.getBill_number() == orderId  ){
            setZeroTableOrder(null);
            return ord;
          }
          return getLastNotSendedOrderFromLive();          
        }
    } else {
      return null;
    }
  }

  /**
   * Searches the whole menu fetched from the data service on each call.
   */
  private ProductMenuItem getMenuItem(UUID uuid) throws ServiceException {
    return getMenuItem(dataService.getMenuItems(), uuid);
  }

  /**
   * Depth-first search that only descends into categories. The first uuid match is returned, and
   * null if there is none.
   */
  private ProductMenuItem getMenuItem(Collection<ProductMenuItem> items, UUID uuid) {
    for (ProductMenuItem item : items) {
      if (uuid.equals(item.getUuid())) {
        return item;
      } else if (item.isCategory()) {
        ProductMenuItem result = getMenuItem(item.getProducts(), uuid);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * This method splits current order into several orders according printing settings
   * @return mapped for print order
   * @throws ServiceException - getting data errors
   */  
  public HashMap<PrinterReference, Order> getSortedByPrinters() throws ServiceException {
    final HashMap<PrinterReference, Order> result = new HashMap<>();
    final MenuPrinterMapping mapping = dataService.getMenuPrinterMapping();
    // Requires an open ticket, because its items are iterated without a null check.
    final Ticket current = getOpenTicket();
    for (Item item : current.getItems()) {
      // Items whose menu entry cannot be found keep this empty set, so they appear in no printer's
      // order.
      Collection<PrinterReference> printers = Collections.emptySet();
      ProductMenuItem menuItem = getMenuItem(item.getItem().getUuid());
      if (menuItem != null) {
        printers = mapping.getPrinters(menuItem);
      }
      for (PrinterReference printer : printers) {
        Order order = result.get(printer);
        // On a printer's first item, a copy of the open ticket and of the current order is made,
        // emptied and marked SENDED. Later items for that printer go into the copy's single
        // ticket. For example, if A maps to {kitchen} and B to {kitchen, bar}, the kitchen order
        // holds A and B and the bar order holds B.
        if (order == null) {
          Ticket ticket = new Ticket(current);
          ticket.getItems().clear();
          ticket.setTicketStatus(TicketStatus.SENDED);
          order = new Order(getCurrentOrder());
          order.getTickets().clear();
          order.getTickets().add(ticket);
          result.put(printer, order);
        }
        order.getTickets().get(0).getItems().add(item);
      }
    }
    return result;
  }
  /**
   * Holds an order for table 0 apart from currentOrder. getLastNotSendedOrderFromLive consumes it.
   */
  protected Order zeroTableOrder;

  public Order getZeroTableOrder() {
    return zeroTableOrder;
  }

  /**
   * Null clears the slot. A non-null order for any table other than 0 is ignored and the previous
   * value is kept.
   */
  public void setZeroTableOrder(Order zeroTableOrder) {
    if (zeroTableOrder == null) {
      this.zeroTableOrder = null;
    } else if (zeroTableOrder.getTable() == 0) {
      this.zeroTableOrder = zeroTableOrder;
    }
  }
}
