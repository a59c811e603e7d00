/*
 * A subscription behind the FYI settings screen. It registers with SubscriptionManager when built
 * and hands loading, saving, subscribing and unsubscribing to a FyiSettingsSubscriptionLogic bound
 * to it. Subscribing is allowed only when the base rules allow it and the client is ready.
 */
package sab.gt.activity.fyi;

import app.client.SubscriptionManager;

import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import shared.app.BaseClient;
import app.shared.fyi.FyiSettingsSubscriptionLogic;
import app.shared.fyi.FyiSubscriptionListener;

public class FyiSettingsSubscription extends ActivityStateHost implements FyiSubscriptionListener {
    private final FyiSettingsSubscriptionLogic logic;

    public FyiSettingsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        SubscriptionManager.addSubscription(this);
        // The logic is created only after registration and gets this subscription as its host.
        logic = createFyiLogic(this); 
    }

    /**
     * Not persistent (NORMAL: the registry may clean it up), so it is not kept beyond its screen.
     */
    @Override public BaseSubscription.SurvivalLevel survivalLevel() {
        return BaseSubscription.SurvivalLevel.NORMAL;
    }


    /**
     * A refresh request makes the logic save the FYI configuration; reads return the logic's
     * current configuration data.
     */
    @Override public void refreshFyi() { logic.saveFyiConfig(); }
    @Override public FyiSettingsSubscriptionLogic.FyiConfigurationData getFyiSettings() { return logic.getConfigData(); }

    public static FyiSettingsSubscriptionLogic createFyiLogic(ActivityStateHost subscription) { return new FyiSettingsSubscriptionLogic(subscription); }

    @Override public boolean isSubscriptionAllowed() {
        return super.isSubscriptionAllowed() && BaseClient.getInstance().isReady();
    }

    @Override public void onSubscribe() {
        logic.subscribe();
    }

    @Override public void onUnsubscribe() {
        logic.unsubscribe();
    }
}
