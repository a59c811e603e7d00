/*
 * Exposes what portfolio table adapters need from a subscription: its table state, its loading
 * overlay and a refresh.
 */
package app.activity.portfolio;

import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.SubscriptionCallbacks;

public interface PortfolioSubscriptionHost {
    SubscriptionCallbacks getTableState();

    ActivityStateHost.ProgressDialogState getLoadingOverlay();

    void refreshSubscription();
}
