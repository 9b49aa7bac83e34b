/*
 * Keeps one in-memory, newest-first list of notifications in step with the data service and wakes
 * the UI when a pending one falls due. The list is seeded with the first page at creation. It
 * grows through server updates and load-more paging, and each change prunes deleted entries and
 * re-sorts. Every change reschedules one Timer to the earliest future pending notification. When
 * that Timer fires it notifies the listener on the JavaFX thread and schedules the next one.
 * Service failures are rethrown as TemporaryRethrow.
 */
package com.zaldevik.fx.app.utils;

import com.zaldevik.bl.beans.Notification;
import com.zaldevik.bl.beans.abstractions.RevisionedObject;
import com.zaldevik.bl.beans.data.PageRequest;
import com.zaldevik.bl.service.DataService;
import com.zaldevik.bl.service.ServiceException;
import com.zaldevik.bl.service.TemporaryRethrow;
import com.zaldevik.bl.util.reflect.Stub;
import com.zaldevik.fx.app.Main;
import com.zaldevik.fx.app.view.customviews.TopBarView;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

import javax.annotation.Nullable;

import org.joda.time.DateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationsController {

    private static final Logger log = LoggerFactory.getLogger(NotificationsController.class);

    /** How many notification should be received at first time, and any time when "load more notifications" action fires.*/
    private static final int NOTIFICATIONS_PER_PAGE = 10;

    /**
     * Starts as a Stub.of placeholder, and setListener swaps a null for one through Stub.ifNull,
     * so methods call it without null checks.
     */
    private NotificationsListener listener = Stub.of(NotificationsListener.class);

    /**
     * Kept sorted newest first by creation time after each load, with deleted entries removed.
     */
    private List<Notification> notifications;

    /**
     * Holds the one pending wake-up; restartNotificationTimer cancels it and creates a fresh Timer
     * before each new schedule.
     */
    private Timer closestNotificationTimer = new Timer();

    @Nullable
    private static NotificationsController instance;

    /**
     * Created lazily on first call, so Main.getDataService() must be ready by then; creation also
     * runs the first page fetch.
     */
    public static NotificationsController getInstance() {
        if (instance == null) {
            instance = new NotificationsController(Main.getDataService());
        }
        return instance;
    }

    private final DataService dataService;

    private NotificationsController(DataService dataService) {
        this.dataService = dataService;
        try {
            // Page index 0 with page size 10 gives the newest first page.
            notifications = dataService.getNotificationsPaged(new PageRequest(NOTIFICATIONS_PER_PAGE, 0));
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        removeDeletedNotifications();
        sortNotifications();
        restartNotificationTimer();
    }

    /**
     * Called when data layer receives notification id's. It loads all new notifications, which doesn't exist in current-notifications list,
     * adds them to current-notifications list, and notifies the listener.
     *
     * @param docId the id's of updated notifications.
     */
    public void receivedNotificationsUpdate(String ... docId) {

        // A live view over the list; it reflects the ids as they are while this method runs.
        final Collection<String> currentNotificationIds

                = Collections2.transform(notifications, CommonTransformers.objectId());

        final Predicate<String> idNotInCurrentNotifications = Predicates.not(Predicates.in(currentNotificationIds));

        final Predicate<RevisionedObject> notificationNotInCurrentNotifications = Predicates.not(CommonPredicates.idIn(currentNotificationIds));

        // Iterables.find returns the given null default when no id matches, so this is true only
        // if at least one received id is not yet in the list.
        boolean newNotificationsAvailable =

                Iterables.find(Arrays.asList(docId), idNotInCurrentNotifications, null) != null;


        if (newNotificationsAvailable) {


            Collection<Notification> retrievedNotifications;

            try {
                // Refetches page 0 rather than the received ids, so a new notification that is not
                // on the first page is not picked up here.
                retrievedNotifications = dataService.getNotificationsPaged(new PageRequest(NOTIFICATIONS_PER_PAGE, 0));
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }

            // Keeps only fetched notifications whose id is not already held, which avoids
            // duplicates when page 0 overlaps the list.
            Collection<Notification> newNotifications = Collections2.filter(retrievedNotifications, notificationNotInCurrentNotifications);


            notifications.addAll(newNotifications);

            removeDeletedNotifications();
            sortNotifications();

            // Index 0 with the count of added items tells the listener the new entries sit at the
            // top of the newest-first list.
            listener.notificationStatusChanged(0, newNotifications.size());

            // The timer restart updates TopBarView, so it is posted to the JavaFX thread instead
            // of running on the caller's thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    restartNotificationTimer();
                }
            });
        } else {
            log.debug("No new notifications");
        }
    }

    /**
     * @return currently loaded notifications.
     */
    public List<Notification> getNotifications() {
        return notifications;
    }

    /**
     * Load more NOTIFICATIONS_PER_PAGE notifications, from dataService and add it to notifications collection.
     */
    public void loadMoreNotifications() {
        final int beforeLoading = notifications.size();
        try {
            // The page index is the count already held divided by 10, rounded down; with 23 loaded
            // it asks for page 2, entries 20 to 29, so some may already be held.
            notifications.addAll(dataService.getNotificationsPaged(new PageRequest(NOTIFICATIONS_PER_PAGE, beforeLoading / NOTIFICATIONS_PER_PAGE)));
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }

        // Filters the merged list through CommonPredicates.distinctBy on the object id and copies
        // the result into a new ArrayList.
        notifications = Lists.newArrayList(Collections2.filter(notifications, CommonPredicates.distinctBy(CommonTransformers.objectId())));

        removeDeletedNotifications();

        sortNotifications();

        restartNotificationTimer();

        // Reports how many entries the list grew by; after overlap filtering this can be less than
        // 10, or zero.
        listener.notificationStatusChanged(NOTIFICATIONS_PER_PAGE, notifications.size() - beforeLoading);
    }

    /**
     * Update the given notification in service layer and restart the notification timer.
     * @param n revisioned notification with updates.
     */
    public void updateNotification(Notification n) {
        // A null notification is ignored, with no service call and no timer restart.
        if (n != null) {
            try {
                dataService.updateNotification(n);
            } catch (ServiceException e) {
                throw new TemporaryRethrow(e);
            }
            restartNotificationTimer();
        }
    }

    /**
     * Create new notification in the service layer, re-sort the notifications list,
     * restart the notification timer and notify the listener.
     *
     * @param n new notification.
     */
    public void createNewNotification(Notification n) {
        try {
            dataService.createNotification(n);
        } catch (ServiceException e) {
            throw new TemporaryRethrow(e);
        }
        sortNotifications();
        restartNotificationTimer();
        notifyListener();
    }

    /**
     * Orders newest first: when o1 was created earlier than o2 the comparator returns 1, so o1
     * goes after o2; equal times keep their order, since the sort is stable.
     */
    private void sortNotifications() {
        Collections.sort(notifications, new Comparator<Notification>() {
            @Override
            public int compare(Notification o1, Notification o2) {
                if (o1.getCreationTime() < o2.getCreationTime()) {
                    return 1;
                } else if (o1.getCreationTime() > o2.getCreationTime()) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * Remove deleted notifications from list
     */
    public void removeDeletedNotifications() {
        // Deleted entries are dropped in place from the current list.
        Iterables.removeIf(notifications, new Predicate<Notification>() {
            @Override
            public boolean apply(@Nullable Notification input) {
                assert input!=null;
                return input.isDeleted();
            }
        });
    }

    private void restartNotificationTimer() {
        // With an empty list the top bar is left as it was and no timer is touched.
        if (notifications.size() == 0) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Starts above any real date, so the nearest future pending entry always replaces it.
        long closestNotificationTime = Long.MAX_VALUE;
        boolean activeNotificationExist = false;
        for (Notification n:notifications) {
            // Only pending notifications due now or later count; with due times of 5, 12 and 8
            // seconds ahead, the loop ends at 5 seconds.
            if (n.getNotificationDate() >= currentTime && closestNotificationTime >= n.getNotificationDate() && n.getStatus() == Notification.STATUS_PENDING) {
                closestNotificationTime = n.getNotificationDate();
            }
            if (n.getStatus() == Notification.STATUS_ACTIVE) {
                activeNotificationExist = true;
            }
        }

        // The top bar is updated before the scheduling checks, so it changes even when no timer
        // gets scheduled.
        TopBarView.getInstance().setupActiveNotificationsView(activeNotificationExist);
        Date choosedDate = new Date(closestNotificationTime);

        // With no future pending entry, or a due time that passed during the loop, this returns
        // before the cancel below, so the old Timer stays scheduled.
        if (closestNotificationTime == Long.MAX_VALUE || choosedDate.before(new Date())) {
            return;
        }

        if (closestNotificationTimer != null) {
            closestNotificationTimer.cancel();
        }
        closestNotificationTimer = new Timer();

        // Timer tasks run on the Timer's own thread, so the work is posted to the JavaFX thread;
        // there it notifies the listener and schedules the next due notification.
        closestNotificationTimer.schedule(new TimerTask() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        NotificationsController.this.notifyListener();
                        NotificationsController.this.restartNotificationTimer();
                    }
                });
            }
        }, choosedDate);

    }

    private void notifyListener() {
        // Zero and zero signal that items changed where they stand, with nothing added.
        listener.notificationStatusChanged(0, 0);
    }

    public void setListener(NotificationsListener listener) {
        this.listener = Stub.ifNull(listener, NotificationsListener.class);
    }
}
