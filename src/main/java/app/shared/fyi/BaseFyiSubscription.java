package app.shared.fyi;

import app.shared.activity.base.BaseSubscription;

/**
 * The FYI list subscription base under the name the screens' subscription
 * (sab.gt.activity.fyi.FyiSubscription, which shares FyiSubscription's simple name) extends.
 */
public abstract class BaseFyiSubscription extends FyiSubscription {
    public BaseFyiSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }
}
