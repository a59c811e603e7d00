/*
 * A read-only view of a notification's subscription, priority, text, schedule, and its read and
 * dismiss state.
 */
package feature.fyi.lib.model;

import delivery.Priority;
import delivery.Schedule;

public interface NotificationData extends IJSONMessage {

    public InternedIdentifier getSubscriptionKey();

    public boolean isMoreAvailable();

    public boolean isSubscribed();

    public Priority getPriority();

    public String getMessageText();

    public Schedule getSchedule();

    public boolean isRead();

    public boolean isDismissible();
}
