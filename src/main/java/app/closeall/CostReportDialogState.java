package app.closeall;

import android.app.Activity;
import android.app.Dialog;

import fix.message.ActionContext;
import app.shared.activity.base.ActivityStateHost;

/**
 * Dialog state for a cost-report prompt, built from the server message that asked for it.
 */
public class CostReportDialogState extends ActivityStateHost.DialogState {
    public final Activity activity;
    public final ActionContext response;
    public final CloseAllPositionsSubscription.CloseAllListener listener;

    public CostReportDialogState(CloseAllPositionsSubscription.CloseAllListener listener, ActionContext message, Activity activity) {
        listener.getSubscription().super();
        this.listener = listener;
        this.response = message;
        this.activity = activity;
    }

    @Override
    public Dialog createDialog() {
        // Dialog id 110 is the one passed to the cost action's createDialog call; the final false is
        // passed on as is.
        return CloseAllPositionsSubscription.createCostActionFor(this.listener.getSubscription(), new CloseAllPositionsSubscription.CostReportRequest(this.response)).createDialog(this.activity, 110, false);
    }
}
