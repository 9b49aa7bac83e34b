/*
 * Singleton order manager that reads orders and menu items through the DataService and pushes the
 * current order to the server on a background executor. getInstance creates the single instance,
 * subscribes to Courses and MenuCourseMapping change events so the cached copies stay current, and
 * loads their starting values. The sendIntermediateStateToServer overloads debounce sends: each
 * call cancels a pending scheduled send and queues the one shared updateTask. That task stamps the
 * waiter and courses onto currentOrder, sends it, records the bill number on the user card, and
 * then runs the caller's callback on the JavaFX thread.
 */
package com.zaldevik.fx.app.api;

import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.ProductMenuItem;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.beans.courses.Courses;
import com.zaldevik.bl.beans.courses.MenuCourseMapping;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.service.events.registration.ListenerRegistration;
import com.zaldevik.bl.service.events.stream.events.EventListener;
import com.zaldevik.bl.service.events.stream.events.StreamEvent;
import com.zaldevik.bl.util.reflect.Publisher;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.TasksManager;
import com.zaldevik.fx.app.settings.SettingsStorage;
import com.zaldevik.fx.app.utils.PlatformExecutor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaOrderManager extends BaseOrderManager {
    private static final Logger log = LoggerFactory.getLogger(JavaOrderManager.class);
    /**
     * Created lazily by the first getInstance call.
     */
    private static JavaOrderManager instance;

    private ListenerRegistration listenerRegistrations;
    private Courses courses;
    private MenuCourseMapping courseMapping;

    public static JavaOrderManager getInstance() {
        if (instance == null) {
            instance = new JavaOrderManager(Main.getDataService());
            try {
                // Both subscriptions are merged by Publisher.create into one ListenerRegistration;
                // each event is delivered through a PlatformExecutor and overwrites the cached
                // field.
                instance.listenerRegistrations = Publisher.create(ListenerRegistration.class,
                        Arrays.asList(
                                Main.getServiceEventStream().addListener(Courses.class,
                                        new EventListener<Courses>() {
                                    @Override
                                    public void notify(StreamEvent<Courses> event) {
                                        instance.courses = event.getContent();
                                    }
                                }, new PlatformExecutor()),
                                Main.getServiceEventStream().addListener(MenuCourseMapping.class,
                                        new EventListener<MenuCourseMapping>() {
                                    @Override
                                    public void notify(
                                            StreamEvent<MenuCourseMapping> event) {
                                        instance.courseMapping = event.getContent();
                                    }
                                }, new PlatformExecutor())));

                // Starting values are read after the listeners are registered; later events
                // replace them.
                instance.courses = Main.getDataService().getCourses();
                instance.courseMapping = Main.getDataService().getMenuCourseMapping();
            } catch (ServiceException e) {
                // TemporaryRethrow is unchecked, since these methods declare no checked
                // exceptions, so a ServiceException reaches the caller unwrapped from its
                // signature.
                throw new TemporaryRethrow(e);
            }
        }

        return instance;
    }

    private JavaOrderManager(DataService dataService) {
        super(dataService);
    }

    @Override
    public Order getOrderByTable(int tableNum) {
        try {
            return dataService.getOrderByTable(tableNum);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    @Override
    public Order getOrderById(long id) {
        try {
            return dataService.getOrderById(id);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    @Override
    public void sendIntermediateStateToServer() {
        // No callback and the default 1000 ms delay.
        sendIntermediateStateToServer(null);
    }

    /**
     * A single task object serves every request, so its callback belongs to the task: a newer
     * request replaces it, and the next run to finish fires and clears it.
     */
    private final CallbackableRunnable updateTask = new CallbackableRunnable() {
        @Override public void run() {
            try {
                sendToServer();
            } catch (RuntimeException e) {
                // A scheduled run's failure would stay unread in its future, so it goes to the
                // thread's handler, as the failure of a run started at once does.
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            } finally {
                // Runs in finally, so the callback fires on the JavaFX thread after both a
                // successful and a failed send.
                Platform.runLater(new Runnable() {
                    @Override public void run() {
                        if (callback != null) {
                            callback.onFinish();
                        }
                        // Cleared after firing so a later run started without a new callback does
                        // not fire this one again.
                        callback = null;
                    }
                });
            }
        }

        private void sendToServer() {
            // Read once into a local so every step below works on the same order even if the field
            // changes meanwhile.
            Order currentOrder = JavaOrderManager.this.currentOrder;
            if (currentOrder != null) {
                User current = SettingsStorage.getInstance().getCurrentlyLoggedUser();
                if (current != null) {
                    // The logged-in user's id is stamped as waiter; with nobody logged in,
                    // User.EMPTY_USER_ID is used.
                    currentOrder.setWaiter_id(current.getNumericId(),
                            SettingsStorage.getInstance());
                } else {
                    currentOrder.setWaiter_id(User.EMPTY_USER_ID, SettingsStorage.getInstance());
                }
                // Courses come from the cached copy kept current by the event listener.
                currentOrder.setCourses(getCourses());
                // If the worker thread was interrupted, nothing is sent and the user card is left
                // unchanged.
                if (!Thread.currentThread().isInterrupted()) {
                    try {
                        dataService.sendOrder(currentOrder);
                    } catch (ServiceException e) {
                        throw new TemporaryRethrow(e);
                    }
                    if (current != null) {
                        // Only reached after sendOrder succeeds; a failed send throws before the
                        // user card is touched.
                        current.setCurrently_served_order(currentOrder.getBill_number());
                        try {
                            dataService.updateUserCard(current);
                        } catch (ServiceException e) {
                            throw new TemporaryRethrow(e);
                        }
                    }
                    log.debug("Finish all thread-stuff");
                } else {
                    log.debug("TERMINATED");
                }
            } else { // отправка закрытого заказа без "возврата" в заказ
                User current = SettingsStorage.getInstance().getCurrentlyLoggedUser();
                log.debug("Order finished and waiter have no currently served order");
                if (current != null) {
                    // With no current order, the user's served order is reset to 0 before the card
                    // is saved.
                    current.setCurrently_served_order(0);
                }
                try {
                    dataService.updateUserCard(current);
                } catch (ServiceException e) {
                    throw new TemporaryRethrow(e);
                }
            }
        }
    };

    /**
     * Executor for delayed sends; sends with no delay go to a different executor obtained from
     * TasksManager.
     */
    private ScheduledExecutorService prevService =
            TasksManager.getInstance().getNewExecutorServiceForSending();
    /**
     * Handle of the latest delayed send, kept only so the next call can cancel it.
     */
    private ScheduledFuture<?> scheduledFuture = null;
    private static final long DEFAULT_SEND_DELAY_MILLIS = 1000L;

    public void sendIntermediateStateToServer(Callback callback) {
        sendIntermediateStateToServer(callback, DEFAULT_SEND_DELAY_MILLIS);
    }

    /**
     * Debounces sends: with the 1000 ms default, three calls 200 ms apart leave only the last one
     * scheduled, running 1000 ms after it. A delay of 0 or less sends at once. If there is no
     * order, it has no tickets, or its table is 0, nothing is queued and the callback never fires.
     */
    public void sendIntermediateStateToServer(Callback callback, long msDelay) {
        if (currentOrder != null &&
                currentOrder.getTickets() != null &&
                currentOrder.getTable() != 0) // проверяем, что текущий заказ определен, в нем есть
        // тикеты и нет "служебного" нулевого стола (заказ "с вынесом")
        {
            // Empty tickets are removed on the calling thread before the send is queued.
            currentOrder.cleanEmptyTickets();
            // cancel(false) drops a send that has not started, but a run already in progress is
            // not interrupted.
            if (scheduledFuture != null)
                scheduledFuture.cancel(false);
            updateTask.setCallback(callback);
            if (msDelay > 0) {
                scheduledFuture = prevService.schedule(updateTask, msDelay, TimeUnit.MILLISECONDS);
            } else {
                // The immediate path records no future, so a later call cannot cancel this run.
                TasksManager.getInstance().executeOnUpdateExecutorService(updateTask);
            }
        }
    }

    public void sendIntermediateStateToServerNoDelay(Callback callback) {
        sendIntermediateStateToServer(callback, 0);
    }

    public void sendIntermediateStateToServerNoDelay() {
        sendIntermediateStateToServerNoDelay(null);
    }

    @Override
    public List<ProductMenuItem> getProductMenuItems() {
        try {
            return dataService.getMenuItems();
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
    }

    @Override
    public Courses getCourses() {
        // Returns the cached copy without calling the service.
        return courses;
    }

    @Override
    public MenuCourseMapping getCourseMapping() {
        return courseMapping;
    }


    /**
     * Inner class so run() can reach the manager's currentOrder and dataService; the callback
     * field is read from the JavaFX thread when the run ends.
     */
    private abstract class CallbackableRunnable implements Runnable {
        protected Callback callback;

        public void setCallback(Callback callback) {
            this.callback = callback;
        }
    }

    /**
     * Invoked on the JavaFX thread once a queued send has finished, whether or not it succeeded.
     */
    public interface Callback {
        void onFinish();
    }
}
