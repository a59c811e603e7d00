/*
 * Progress state for the close-all screen that sends the subscription's pending request, through
 * its listener, when it shows.
 */
package app.closeall;

import control.Control;
import app.shared.activity.base.ActivityStateHost;

public class CloseAllSender extends ActivityStateHost.ProgressDialogState {
    public final CloseAllPositionsSubscription owner;

    public CloseAllSender(CloseAllPositionsSubscription subscription, boolean cancelable, Runnable runnable) {
        subscription.super(cancelable, runnable);
        this.owner = subscription;
    }

    @Override
    public void onShow() {
        super.onShow();
        // The compareAndSet keeps a reshow after a cost-report confirm from sending again.
        if (CloseAllPositionsSubscription.getRequestInFlight(this.owner).compareAndSet(false, true)) {
            Control.getInstance().sendMessage(CloseAllPositionsSubscription.getPendingRequest(this.owner), CloseAllPositionsSubscription.getListener(this.owner));
        }
    }
}
