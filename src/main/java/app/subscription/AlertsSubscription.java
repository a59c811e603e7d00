/*
 * Connects an AlertsTableModel to the alerts list screen. Subscribing starts the model's alert
 * stream and registers with the activity tracker, and unsubscribing undoes both. Binding refreshes
 * the table before the base class binds the host, and fragment binding and unbinding attach or
 * detach the fragment's table.
 */
package app.subscription;

import app.config.AppServices;

import app.client.SubscriptionManager;

import app.alerts.AlertController;
import app.alerts.AlertsTableModel;
import app.alerts.SubscriptionCallbacks;

import sab.gt.activity.alerts.AlertsListFragment;
import app.activity.base.ActivityHost;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;

import utils.MessageUtils;

public class AlertsSubscription extends BaseModelSubscription implements SubscriptionCallbacks {
    public AlertsTableModel alerts;
    
    /**
     * super(key) already calls createModel before alerts is assigned, so createModel must not use
     * this.alerts.
     */
    public AlertsSubscription(AlertsTableModel alertsTableModel, BaseSubscription.SubscriptionKey key) {
        super(key);
        SubscriptionManager.addSubscription(this);
        this.alerts = alertsTableModel;
    }
    
    @Override
    public AlertController createModel(ActivityStateHost host) {
        return new AlertController(host);
    }
    
    public AlertsTableModel getAlerts() {
        return alerts;
    }
    
    @Override
    public void bindActivity(ActivityHost activityHost) {
        this.alerts.refreshAlerts();
        super.bindActivity(activityHost);
    }
    
    /**
     * Casts the host, so a host that is not an AlertsListFragment makes this and onFragmentBinding
     * throw ClassCastException.
     */
    @Override
    public void onFragmentUnbound(ActivityHost activityHost) {
        ((AlertsListFragment) activityHost).unbindTable();
    }
    
    @Override
    public void onFragmentBinding(ActivityHost activityHost) {
        ((AlertsListFragment) activityHost).bindTable();
    }
    
    @Override
    public void subscribe() {
        this.alerts.subscribeAlerts();
        // Tracked while subscribed, so the table model's errors reach this screen's time slot.
        AppServices.getActivityTracker().register(this);
        MessageUtils.logWithFlag("Alerts subscribed", true);
    }
    
    @Override
    public void unsubscribe() {
        this.alerts.unsubscribeAlerts();
        // Mirrors subscribe: the model stops first, then the tracker registration is dropped.
        AppServices.getActivityTracker().unregister(this);
        MessageUtils.logWithFlag("Alerts unsubscribed", true);
    }
}
