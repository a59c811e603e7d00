/*
 * Supplies an ActivityStateHost whose subscribe and unsubscribe hooks are empty, so it starts and
 * stops no data.
 */
package app.subscription2

import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription.SubscriptionKey

/**
 * Subscription that does nothing.
 */
class NoOpSubscription(key: SubscriptionKey) : ActivityStateHost(key) {
    override fun subscribe() {
    }

    override fun unsubscribe() {
    }
}
