package feature.fyi.lib.model;

import java.util.List;

/**
 * Receives the notification service's updates: counts, single notifications and lists.
 */
public interface IFYINotificationListener {

    /** Where an update comes from: the running subscription, or a "more" page. */
    enum NotficationTypeUpdate {
        SUBSCRIPTION,
        MORE
    }

    /** Which count changed: the unread notifications or the badge. */
    enum CountUpdateType {
        NOTIFICATION,
        BADGE
    }

    void onCountUpdate(CountUpdateType type, NotficationTypeUpdate update, int unreadCount, int totalCount);

    void onNotification(NotficationTypeUpdate update, FYINotification notification);

    void onNotificationList(NotficationTypeUpdate update, List<FYINotification> notifications);
}
