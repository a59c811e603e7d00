/*
 * A message dialog with an order layout that shows clarification details for one order id. The
 * tracker is built over the dialog's view at construction, is shown for the order each time the
 * dialog starts, and is asked to retry pending work before the dialog stops.
 */
package app.dialogs;

import android.content.Context;

import app.contract.clarification.ContractClarificationUILogic;

import crypto.ContractClarificationOrigin;

import res.LayoutIds;

public class OrderNoticeDialog extends MessageDialog {

    public final String orderId;
    public final ContractClarificationUILogic orderTracker;

    public OrderNoticeDialog(Context context, String message,
                             int positiveCode,
                             int negativeCode,
                             int neutralCode,
                             Runnable positiveAction,
                             Runnable negativeAction,
                             Runnable neutralAction,
                             String orderId) {
        super(context, message, null, positiveCode, negativeCode, neutralCode, positiveAction, negativeAction, neutralAction);
        this.orderId = orderId;
        // The tracker is built after the super call, so the dialog's view already exists.
        this.orderTracker = new ContractClarificationUILogic(getView(), -1, true, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart on every start, so the order details are shown again each time
        // the dialog reappears.
        orderTracker.show(orderId, ContractClarificationOrigin.ORDER);
    }

    @Override
    public void onStop() {
        // Called before super.onStop, while the dialog is still in its started state.
        orderTracker.retryPending();
        super.onStop();
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.orderNoticeDialog;
    }
}
