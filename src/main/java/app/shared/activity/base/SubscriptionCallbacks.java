package app.shared.activity.base;

import app.tablemodel.ListItem;

/**
 * Callbacks for subscribing and unsubscribing list item subscribers by key.
 */
public interface SubscriptionCallbacks {

    void unsubscribeWithFlag(Object subscriber, boolean force);

    Object resolveKey(String id);

    Object createSubscriber(ListItem item);

    void subscribeWith(Object key, Object options);

    Object currentKey();

    void onUnsubscribed(Object subscriber);
}
