/*
 * Worker-thread step that sends the two collected codes to finishRecovery2 on the client held by
 * EligibilityCallback. Exceptions thrown synchronously by the call are caught here; results go to
 * FinishRecoveryCallback.
 */
package app.activity.base;

import android.widget.Toast;

import utils.MessageUtils;

public class FinishRecoveryRunnable implements Runnable{
    public final FinishRecoveryTask task;
    public final String pin;

    public FinishRecoveryRunnable(FinishRecoveryTask task, String pin){
        this.task = task;
        this.pin = pin;
    }

    @Override
    public void run() {
        try {
            FinishRecoveryCallback cb = new FinishRecoveryCallback( this );
            boolean isRecoverTwsPassword = true;
            // Argument order is the SMS response entered in SmsPinPrompt first, then the PIN typed
            // into FinishRecoveryTask.
            task.smsPinPrompt.smsTask.callback.startTask.passwordDialog.passwordPrompt.userNamePrompt.callback.client.finishRecovery2(isRecoverTwsPassword, task.smsPin, pin, cb);
        } catch (Exception ex ){
            MessageUtils.logErrorWithCause( "finishRecovery exception=" + ex, ex );
            CheckEligibilityTask checkTask = task.smsPinPrompt.smsTask.callback.startTask.passwordDialog.passwordPrompt.userNamePrompt.callback.checkTask;
            DebugMenu.dispatchContextMessage( checkTask.recoverAction.debugMenu, checkTask.activity, "finishRecovery exception: " + ex, Toast.LENGTH_LONG );
            return;
        }
    }
}
