package app.trade.activity.selectcontract;

import app.shared.activity.base.BaseSubscription;

/**
 * State holder of SwapHoldingsActivity: keeps the screen registered under its key across
 * recreation and loads the holdings' companies (HoldingsCompaniesLoader) when the screen subscribes.
 */
public class SwapHoldingsSubscription extends HoldingsCompaniesLoader {

    public SwapHoldingsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public void onSubscribe() {
        loadCompanies();
    }
}
