package app.alerts;

import alerts.AlertInfo;

/**
 * Adds alert display and subscription scheduling on top of the subscription model.
 */
public interface SubscriptionView extends SubscriptionModel {
    AlertController.PendingAction getRuleSet();
    void showAlert(String s);
    void showMessage(String s);
    void scheduleSubmit(Long eventDuration, boolean z, boolean z5);
    void loadSubscription(boolean z, AlertInfo alertInfo2, boolean z3, Boolean z4, Runnable runnable);
}
