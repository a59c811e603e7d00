/*
 * Progress-linked task that, once DecisionMakers has loaded, rebinds the order views and
 * resubscribes through ReloadRunnable.
 */
package app.shared.activity.orders;

import orders.DecisionMakers;
import app.shared.activity.base.ActivityStateHost;

public class ReloadTask extends ActivityStateHost.ProgressLinkState {

    public final OrderSubscriptionLogic2 owner;

    public ReloadTask(OrderSubscriptionLogic2 orderSubscriptionLogic2, OrderSubscriptionLogic progressLink) {
        // The base is an inner class, and progressLink is its enclosing instance.
        progressLink.super();
        this.owner = orderSubscriptionLogic2;
    }

    @Override
    public void runTask() {
        DecisionMakers.INSTANCE.runWhenLoaded(new ReloadRunnable(this));
    }

}
