/*
 * Gives each subscription an AlertController, built once in the constructor, and forwards alert
 * operations to it. submit and its alias scheduleSubmit set an alert's active state. The pending
 * action, message dialog state and shown messages all come from that controller.
 */
package app.subscription;

import app.alerts.AlertController;

import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;

public abstract class BaseModelSubscription extends ActivityStateHost {
    public final AlertController model;
    
    public BaseModelSubscription(BaseSubscription.SubscriptionKey key) {
        this(key, true);
    }
    
    public BaseModelSubscription(BaseSubscription.SubscriptionKey key, boolean enabled) {
        super(key, enabled);
        // Called from the constructor, so an override runs before the subclass's own fields are
        // assigned; the result stays fixed for the object's life.
        model = createModel(this);
    }
    
    public abstract AlertController createModel(ActivityStateHost host);
    
    public AlertController getModel() {
        return model;
    }
    
    /**
     * alertId is a boxed Long and is passed on as given, null included.
     */
    public void submit(Long alertId, boolean active, boolean confirmed) {
        model.setAlertActive(alertId, active, confirmed);
    }
    
    /** The alert screens' name for submit (SubscriptionCallbacks / SubscriptionView). */
    public void scheduleSubmit(Long alertId, boolean active, boolean confirmed) {
        submit(alertId, active, confirmed);
    }

    /** The alert screens' name for the pending (rule) action (SubscriptionCallbacks / SubscriptionView). */
    public AlertController.PendingAction getRuleSet() {
        return getPendingAction();
    }

    /** The alert screens' name for the message dialog state (SubscriptionCallbacks). */
    public ActivityStateHost.MessageDialogState getTimeSlot() {
        return getMessenger();
    }

    public AlertController.PendingAction getPendingAction() {
        return model.getPendingAction();
    }
    
    public void showAlert(String message) {
        model.showMessage(message, null);
    }
    
    public ActivityStateHost.MessageDialogState getMessenger() {
        return model.getMessenger();
    }
}
