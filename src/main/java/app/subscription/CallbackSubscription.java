/*
 * An alert-edit subscription whose model is an AlertEditActivity2, holding a Runnable that callers
 * can set and read; nothing here runs it.
 */
package app.subscription;

import app.alerts.AlertController;
import app.alerts.AlertEditActivity2;
import app.alerts.SubscriptionView;

import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;

public class CallbackSubscription extends DelegatingSubscription implements SubscriptionView {
    public Runnable callback;
    
    public CallbackSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }
    
    /**
     * DelegatingSubscription casts this result to AlertActivityBase2 in its constructor.
     */
    @Override
    public AlertController createModel(ActivityStateHost host) {
        return new AlertEditActivity2(host);
    }
    
    public Runnable getCallback() {
        return callback;
    }
    
    public void setCallback(Runnable runnable) {
        callback = runnable;
    }
}
