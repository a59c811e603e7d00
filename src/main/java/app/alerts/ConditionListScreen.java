/*
 * Interface for a screen hosting the alerts list: table model, ListView, subscription callbacks
 * and activity host.
 */
package app.alerts;

import android.widget.ListView;

import app.activity.base.ActivityHost;

// Condition list host
public interface ConditionListScreen {
    AlertsTableModel getModel();
    ListView getList();

    public abstract SubscriptionCallbacks subscription(AlertsTableModel model);

    public abstract ActivityHost fragment();
}
