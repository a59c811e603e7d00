/*
 * Parses a message that carries a list of notifications. parseFields walks the declared fields and
 * hands each object element of an array field to onObjectItem, which wraps it as a
 * NotificationMessage. getNotifications converts those to FYINotification objects on demand.
 * BadgeNumberMessage parses the same fields under the BADGE_NUMBER type.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType;

import app.message.Message2;
import app.message.MessageField;
import app.message.MessageSubtype;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class NotificationListMessage extends Message2 {

    public static class BadgeNumberMessage extends NotificationListMessage {
        public BadgeNumberMessage(int ver, JSONObject data) {
            super(ver, data, FYIMessageType.FYIMessageTypeEnum.BADGE_NUMBER);
        }
    }

    public static final MessageField[] fields = {
            FYIFields.SUBTYPE,
            FYIFields.ITEMS,
            FYIFields.BADGE_COUNT,
            FYIFields.MORE
    };

    /**
     * This field initializer runs after super() but before parseFields in the constructor body, so
     * the list exists when onObjectItem is first called. Elements are cast to NotificationMessage
     * when read.
     */
    public List notifications = new ArrayList();

    public NotificationListMessage(int ver, JSONObject data) {
        this(ver, data, FYIMessageType.FYIMessageTypeEnum.NOTIFICATION);
    }

    public NotificationListMessage(int ver, JSONObject data, FYIMessageType.FYIMessageTypeEnum type) {
        super(type, ver);
        parseFields(data, fields);
    }

    @Override
    public void onObjectItem(MessageField.ArrayField f, JSONObject data) {
        // Each item inherits this list message's version rather than carrying its own.
        notifications.add(new NotificationMessage(getVersion(), data));
    }

    public List getNotifications() {
        // A fresh list is built on every call, so each call converts every item again.
        List ret = new ArrayList(notifications.size());
        for (Iterator it = notifications.iterator(); it.hasNext(); ) {
            FYINotification notification = ((NotificationMessage) it.next()).toNotification();
            ret.add(notification);
        }
        return ret;
    }

    public Integer getBadgeNumber() {
        return getIntValue(FYIFields.BADGE_COUNT);
    }

    /** The number of notifications the message carries. */
    public int getCount() {
        return notifications.size();
    }

    public IFYINotificationListener.NotficationTypeUpdate getUpdateType() {
        // MORE is true only when present and true; for example, a missing MORE field gives
        // SUBSCRIPTION.
        return getBooleanOr(FYIFields.MORE, false) ? IFYINotificationListener.NotficationTypeUpdate.MORE :
                IFYINotificationListener.NotficationTypeUpdate.SUBSCRIPTION;
    }

    @Override
    public MessageSubtype getMessageType() {
        return getType();
    }

}
