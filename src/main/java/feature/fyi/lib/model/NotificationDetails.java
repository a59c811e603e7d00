/*
 * Holds a notification's details, either parsed from JSON through the inherited field-list
 * machinery or built empty for a subclass to fill. Priority, schedule and subscription key are
 * derived lazily from the raw string fields and cached in public fields, so the first successful
 * call fixes the value for later calls.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;

import delivery.Priority;
import delivery.Schedule;
import app.message.MessageField;

import org.json.JSONObject;

public class NotificationDetails extends FYIBaseMessage implements NotificationData {

    /**
     * Returned by getFields. DISMISSIBLE and MORE_AVAILABLE are read by getters but are not listed
     * here.
     */
    public static final MessageField[] fields = {FYIFields.SUBSCRIPTION_KEY,
            FYIFields.SUBSCRIPTION_TYPE,
            FYIFields.SUBSCRIPTION_LABEL,
            FYIFields.SCHEDULE_KIND,
            FYIFields.SCHEDULE_VALUE,
            FYIFields.PRIORITY,
            FYIFields.SUBSCRIBED,
            FYIFields.MESSAGE_TEXT,
    };

    /**
     * Each cache field stays null until its raw inputs are present. Assigning one directly
     * overrides what the getter would derive.
     */
    public InternedIdentifier subscriptionKey;
    public Schedule schedule;
    public Priority priority;

    public NotificationDetails(int version, JSONObject data) {
        super(version, data);
    }

    /** A details message built here (not parsed); its fields are put by the subclass. */
    public NotificationDetails(int version) {
        super(version);
    }

    @Override
    public MessageField[] getFields() {
        return fields;
    }

    @Override
    public boolean isRead() {
        // Returns false whatever the message contains.
        return false;
    }

    @Override
    public boolean isDismissible() {
        return FYIFields.DISMISSIBLE.get(this);
    }

    @Override
    public boolean isSubscribed() {
        return FYIFields.SUBSCRIBED.get(this);
    }

    @Override
    public Priority getPriority() {
        // null means "not yet derived", so a missing PRIORITY is looked up again on every call and
        // the getter keeps returning null.
        if (priority == null) {
            String value = FYIFields.PRIORITY.get(this);
            if (value != null) {
                priority = Priority.parse(value);
            }
        }
        return priority;
    }

    @Override
    public String getMessageText() {
        return FYIFields.MESSAGE_TEXT.get(this);
    }

    @Override
    public Schedule getSchedule() {
        if (schedule == null) {
            String kind = FYIFields.SCHEDULE_KIND.get(this);
            String value = FYIFields.SCHEDULE_VALUE.get(this);
            // Both parts are required. A kind with no value, or a value with no kind, yields a
            // null schedule that is retried on the next call.
            if (kind != null && value != null) {
                schedule = Schedule.create(kind, value);
            }
        }
        return schedule;
    }

    @Override
    public InternedIdentifier getSubscriptionKey() {
        if (subscriptionKey == null) {
            String key = FYIFields.SUBSCRIPTION_KEY.get(this);
            String type = FYIFields.SUBSCRIPTION_TYPE.get(this);
            String label = FYIFields.SUBSCRIPTION_LABEL.get(this);

            // Key and type are required and label may be null. For example, key "k1" and type "t"
            // with no label still produce an identifier.
            if (key != null && type != null) {
                subscriptionKey = InternedIdentifier.getOrCreate(key, type, label);
            }
        }
        return subscriptionKey;
    }

    @Override
    public boolean isMoreAvailable() {
        return FYIFields.MORE_AVAILABLE.get(this);
    }

}
