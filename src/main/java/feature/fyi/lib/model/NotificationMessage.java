/*
 * Models one notification item, parsed by running every entry of fields over the JSON object.
 * toNotification converts it into an FYINotification, resolving the subscription through a lazily
 * cached InternedIdentifier. The static populateFields lets any Message2 be filled with this same
 * field list. UpdateNotificationMessage parses the same fields under the UPDATE type.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageType;

import app.message.Message2;
import app.message.MessageField;
import app.message.MessageSubtype;

import java.util.Date;

import org.json.JSONObject;

public class NotificationMessage extends Message2 {

    public static final MessageField[] fields = {
            FYIFields.ID,
            FYIFields.TIMESTAMP,
            FYIFields.SUBSCRIPTION_KEY,
            FYIFields.SUBSCRIPTION_TYPE,
            FYIFields.SUBSCRIPTION_LABEL,
            FYIFields.MESSAGE,
            FYIFields.MESSAGE_KEY,
            FYIFields.INFO,
            FYIFields.READ,
            FYIFields.EXTRA,
            FYIFields.BADGE_COUNT,
            FYIFields.ALLOW_DISMISS,
    };

    /**
     * A cache filled by getSubscriptionKey. It stays null when neither a lookup nor a creation
     * succeeds.
     */
    public InternedIdentifier subscriptionKey;

    public NotificationMessage(int ver, JSONObject data) {
        super(FYIMessageType.FYIMessageTypeEnum.NOTIFICATION, ver);
        populateFields(this, data);
    }

    public NotificationMessage(int ver, FYIMessageType.FYIMessageTypeEnum type, JSONObject data) {
        super(type, ver);
        populateFields(this, data);
    }

    /**
     * Each field parses its own value from data into the message, in the order the fields array
     * declares them.
     */
    public static void populateFields(Message2 message, JSONObject data) {
        for (MessageField field : fields) {
            field.parse(message, data);
        }
    }

    public FYINotification toNotification() {
        InternedIdentifier subscriptionKey = getSubscriptionKey();
        String subscriptionType = FYIFields.SUBSCRIPTION_KEY.get(this);
        LazyTypeHolder notificationLazyType = null;
        // A resolved identifier is preferred. Otherwise the holder is built from the raw string,
        // which may itself be null.
        if (subscriptionKey != null) {
            notificationLazyType = new LazyTypeHolder(subscriptionKey);
        } else {
            notificationLazyType = new LazyTypeHolder(subscriptionType);
        }

        Date timestamp = null;
        Integer timestampValue = FYIFields.TIMESTAMP.get(this);
        if (timestampValue != null) {
            // the timestamp is sent in seconds
            timestamp = new Date(timestampValue.intValue() * 1000L);
        }
        String message = FYIFields.MESSAGE.get(this);
        String messageKey = FYIFields.MESSAGE_KEY.get(this);
        // Identity against Boolean.TRUE means a missing (null) READ counts as unread.
        Boolean isRead = FYIFields.READ.get(this) == Boolean.TRUE;
        String id = FYIFields.ID.get(this);
        FYIFields.INFO.get(this);
        String extra = FYIFields.EXTRA.get(this);
        // A missing ALLOW_DISMISS makes the notification non-dismissible by the same identity
        // test.
        boolean dismissible = FYIFields.ALLOW_DISMISS.get(this) == Boolean.TRUE;

        return new FYINotification(getVersion(),
                notificationLazyType, id, timestamp, message, messageKey, isRead, extra,
                dismissible);

    }

    public Integer getBadgeCount() {
        return FYIFields.BADGE_COUNT.get(this);
    }

    @Override
    public MessageSubtype getMessageType() {
        return getType();
    }

    public InternedIdentifier getSubscriptionKey() {
        // An existing identifier is looked up by key first. Only if none is found, and both type
        // and label are non-empty, is a new one created from key, type and label, where key may
        // still be null. For example, an unknown key with type "t" and an empty label leaves the
        // cache null.
        if (subscriptionKey == null) {
            String key = FYIFields.SUBSCRIPTION_KEY.get(this);
            if (key != null) {
                subscriptionKey = InternedIdentifier.lookup(key);
            }
            if (subscriptionKey == null) {
                String type = getStringValue(FYIFields.SUBSCRIPTION_TYPE);
                String label = getStringValue(FYIFields.SUBSCRIPTION_LABEL);

                if (type != null && !type.isEmpty() && label != null && !label.isEmpty()) {
                    subscriptionKey = InternedIdentifier.getOrCreate(key, type, label);
                }
            }
        }
        return subscriptionKey;
    }

    public static class UpdateNotificationMessage extends NotificationMessage {
        public UpdateNotificationMessage(int ver, JSONObject data) {
            super(ver, FYIMessageType.FYIMessageTypeEnum.UPDATE, data);
        }
    }

}
