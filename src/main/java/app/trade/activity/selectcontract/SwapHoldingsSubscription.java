package app.trade.activity.selectcontract;

import app.activity.base.ActivitySubscription;
import app.shared.activity.base.BaseSubscription;

/**
 * State holder of SwapHoldingsActivity: keeps the screen registered under its key across
 * recreation; the activity loads and shows the holdings itself.
 */
public class SwapHoldingsSubscription extends ActivitySubscription {

    public SwapHoldingsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }
}
