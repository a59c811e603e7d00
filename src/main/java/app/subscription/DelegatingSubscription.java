/*
 * Keeps the AlertActivityBase2 model built by a subclass's createModel as a delegate and forwards
 * the SubscriptionModel calls to it. subscribe reloads the alert, unsubscribe cancels loading,
 * refresh clears state, and setCallback applies the loaded state to an OrderPanel.
 */
package app.subscription;

import java.util.List;

import alerts.AlertInfo;
import app.alerts.AlertActivityBase2;
import app.alerts.OrderPanel;
import app.alerts.SubscriptionModel;

import app.shared.activity.base.BaseSubscription;

public abstract class DelegatingSubscription extends BaseModelSubscription implements SubscriptionModel {
    public AlertActivityBase2 delegate;
    
    public DelegatingSubscription(BaseSubscription.SubscriptionKey key) {
        this(key, true);
    }
    
    public DelegatingSubscription(BaseSubscription.SubscriptionKey key, boolean enabled) {
        super(key, enabled);
        // The model made during the superclass constructor is cast here, so a createModel that
        // returns another AlertController type makes construction throw ClassCastException.
        delegate = (AlertActivityBase2) getModel();
    }
    
    public void setId(Long id) {
        delegate.setAlertId(id);
    }
    
    @Override
    public AlertInfo getSubscription() {
        return delegate.getCurrentAlert();
    }
    
    public boolean isOptionEnabled() {
        return false;
    }
    
    /**
     * An overload taking an OrderPanel, separate from CallbackSubscription's
     * setCallback(Runnable).
     */
    @Override
    public void setCallback(OrderPanel panel) {
        delegate.applyLoadedState(panel);
    }
    
    @Override
    public void refresh() {
        delegate.clearState();
    }
    
    @Override
    public boolean[] getSelectedFlags() {
        return delegate.getSelectedFlags();
    }
    
    public void showMessage(String text) {
        delegate.onAddCondition(text);
    }
    
    @Override
    public AlertInfo getPendingSubscription() {
        return delegate.getLoadedAlert();
    }
    
    /**
     * notify is a boxed Boolean and is passed on as given, null included.
     */
    public void loadSubscription(boolean active, AlertInfo alert, boolean confirmed, Boolean notify, Runnable callback2) {
        this.delegate.changeAlertState(active, alert, confirmed, notify, callback2);
    }
    
    @Override
    public List getConditions() {
        return delegate.getOptions();
    }
    
    @Override
    public void unsubscribe() {
        delegate.cancelLoad();
    }
    
    @Override
    public void subscribe() {
        delegate.reloadAlert();
    }
}
