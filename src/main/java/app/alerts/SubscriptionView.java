/*
 * Extends SubscriptionModel with screen actions: pending action, alert and message display,
 * scheduling submission, and loading a subscription with an optional notify flag and a Runnable.
 */
package app.alerts;

import alerts.AlertInfo;

public interface SubscriptionView extends SubscriptionModel {
    AlertController.PendingAction getRuleSet();
    void showAlert(String message);
    void showMessage(String message);
    void scheduleSubmit(Long alertId, boolean active, boolean confirmed);
    void loadSubscription(boolean active, AlertInfo alert, boolean confirmed, Boolean notify, Runnable runnable);
}
