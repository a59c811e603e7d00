/*
 * Interface supplying a dialog state and a pending action, and scheduling an alert submission.
 */
package app.alerts;

import app.shared.activity.base.ActivityStateHost;

public interface SubscriptionCallbacks {
    ActivityStateHost.MessageDialogState getTimeSlot();
    AlertController.PendingAction getRuleSet();
    void scheduleSubmit(Long alertId, boolean active, boolean confirmed);
}
