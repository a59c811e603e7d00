/*
 * Cancels an order through Control, either at once or after the user picks a cancel time in a
 * ManualCancelTimeDialog, depending on the account. CancelHost supplies the order id, the
 * permission check, the start hook, the response listener and the dialog callbacks. handleCancel
 * picks the path, and both paths end in cancelOrder.
 */
package app.shared.activity.orders;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import account.Account;
import control.Control;
import orders.OrderError;
import orders.OrdersListener;
import utils.MessageUtils;

public class ManualCancelHandler {
    public final CancelHost host;

    public ManualCancelHandler(CancelHost handler) {
        this.host = handler;
    }

    /**
     * When cancelling is allowed, cancelStarted runs before the request is sent. The request
     * carries the order id and cancelTime, which is null on the immediate path. When it is not
     * allowed, only a warning is logged and the host is not called.
     */
    public final void cancelOrder(Long cancelTime) {
        if(host.cancelIsAllowed()) {
            host.cancelStarted();
            OrderError errorMessage = OrderError.create(null, host.orderId(), null, cancelTime);
            Control.getInstance().sendOrderRequestWithCallback(errorMessage, host.cancelOrderProcessor());
        } else {
            MessageUtils.logWarning("order cancel is not allowed");
        }
    }

    public final void cancelWithDialog(ManualCancelTimeDialog dialog) {
        Long timeMillis = dialog.getValuesInMilliSeconds();
        cancelOrder(timeMillis);
    }

    /**
     * The dialog's time is read when the runnable runs, on confirmation, not when the runnable is
     * created.
     */
    public final Runnable createCancelRunnable(final ManualCancelTimeDialog dialog) {
        return () -> cancelWithDialog(dialog);
    }

    public void attachDialog(final ManualCancelTimeDialog dialog) {
        setListener(dialog, createCancelRunnable(dialog), host.negativeCalBack());
    }

    public final void setListener(ManualCancelTimeDialog dialog, Runnable createCancelRunnable, Runnable negativeCalBack) {
        dialog.setOnAlertDialogFragmentListener(ManualCancelTimeDialog.createOnAlertDialogFragmentListener(createCancelRunnable, negativeCalBack, host.dialogDismissListener()));
    }

    /**
     * Listeners are attached before show, so a confirmation can't reach a dialog that lacks them.
     */
    public final void showCancelTimeDialog(Account account) {
        ManualCancelTimeDialog dialog = new ManualCancelTimeDialog();
        setListener(dialog, createCancelRunnable(dialog), host.negativeCalBack());
        dialog.setInitialArguments();
        dialog.show(host.activity().getSupportFragmentManager(), "manualCancelTimeTag");
    }

    public void handleCancel(Account account) {
        if(Account.isManualCancelTime(account)) {
            showCancelTimeDialog(account);
        } else {
            cancelOrder(null);
        }
    }
    
    public interface CancelHost {
        OrdersListener cancelOrderProcessor();

        void cancelStarted();

        boolean cancelIsAllowed();

        FragmentActivity activity();

        Runnable negativeCalBack();

        Long orderId();

        DialogInterface.OnDismissListener dialogDismissListener();
    }
}
