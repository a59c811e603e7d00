/*
 * Generic contract for keyed subscribers: resolving keys, subscribing with options, unsubscribing,
 * and reporting the current key.
 */
package app.shared.activity.base;

import app.tablemodel.ListItem;

public interface SubscriptionCallbacks<K, V> {

    void unsubscribeWithFlag(K subscriber, boolean force);

    K resolveKey(String id);

    K createSubscriber(ListItem item);

    void subscribeWith(K key, V options);

    K currentKey();

    void onUnsubscribed(K subscriber);
}
