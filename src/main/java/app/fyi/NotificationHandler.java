/*
 * Engine listener that FYIManager.applySubscription registers with each engine; it keeps the
 * manager's notification list and count in step with what the engine reports. Count updates store
 * the total under the manager's lock and then broadcast it. Incoming lists are split into
 * already-known and new notifications. New ones are appended and sent to listeners; each known one
 * is fetched again through onNotification and NotifyCallback, which updates it in place.
 */
package app.fyi;

import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.FYIEngine;
import feature.fyi.lib.model.IFYINotificationListener;

import java.util.LinkedList;
import java.util.List;

public class NotificationHandler implements IFYINotificationListener {
    public final FYIManager manager;

    public NotificationHandler(FYIManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCountUpdate(CountUpdateType type, NotficationTypeUpdate update, int unreadCount, int totalCount) {
        final Object lock = FYIManager.getLock(manager);
        synchronized (lock) {
            // Stores totalCount under the lock and broadcasts it outside; unreadCount is not used.
            FYIManager.setCount(manager, totalCount);
        }
        FYIManager.updateCount(manager, totalCount);
    }

    @Override
    public void onNotification(NotficationTypeUpdate update, FYINotification notification) {
        // Re-requests the list; NotifyCallback then updates the stored notification with the same
        // id and notifies listeners.
        FYIManager.runOnEngine(manager, e -> fetchNotification(notification, e));
    }

    public final void fetchNotification(FYINotification notification, FYIEngine engine) {
        engine.requestList(new NotifyCallback(this, notification));
    }

    @Override
    public void onNotificationList(NotficationTypeUpdate update, List<FYINotification> notifications) {
        List<FYINotification> updated = new LinkedList<>();
        List<FYINotification> received = new LinkedList<>(notifications);
        Object lock = FYIManager.getLock(manager);
        synchronized (lock) {
            // Any incoming notification whose id matches a stored one counts as an update; the
            // rest are appended.
            for (FYINotification current : received) {
                for (FYINotification state : FYIManager.getNotifications(manager)) {
                    if (state.getId().equals(current.getId()))
                        updated.add(current);

                }
            }
            received.removeAll(updated);
            FYIManager.getNotifications(manager).addAll(received);
        }
        if (IFYINotificationListener.NotficationTypeUpdate.MORE.equals(update)) {
            int size = received.size();
            // The page is judged after known notifications are removed. With limit 50 and
            // threshold 20, 20 new items set active true and 7 set it false.
            FYIManager.setActive(manager, size == FYIManager.getLimit(manager) || size == FYIManager.getThreshold(manager));
        }
        for (FYINotification notification : received) {
            FYIManager.getLogger().log("Recived notification:" + notification, true);
        }
        for (FYINotification notification : updated) {
            FYIManager.getLogger().log("Updated notification:" + notification, true);
        }
        // Listeners receive only the newly appended notifications, not the whole list.
        FYIManager.setConfigs(manager, received);
        for (FYINotification notification : updated) {
            onNotification(update, notification);
        }

    }

}
