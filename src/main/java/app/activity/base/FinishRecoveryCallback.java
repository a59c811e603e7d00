/*
 * Handles the finishRecovery2 outcome, the last interactive step of the recovery flow. Success
 * sends reportToServer on the same client with the PIN from the last dialog. Failure is logged and
 * shown via DebugMenu.
 */
package app.activity.base;

import android.widget.Toast;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import lorvavia.impl.ActionCallback;

import utils.MessageUtils;

public class FinishRecoveryCallback implements ActionCallback {
    public final FinishRecoveryRunnable runnable;

    public FinishRecoveryCallback(FinishRecoveryRunnable runnable ){
        this.runnable = runnable;
    }

    @Override
    public void onFail( KeyCallbackError e) {
        MessageUtils.logError( "finishRecovery.fail() error=" + e );
        // The activity and debug menu are reached by walking the back-reference chain, where each
        // step keeps its predecessor, down to CheckEligibilityTask.
        CheckEligibilityTask checkTask = runnable.task.smsPinPrompt.smsTask.callback.startTask.passwordDialog.passwordPrompt.userNamePrompt.callback.checkTask;
        // A failure ends the flow without calling reportToServer.
        DebugMenu.dispatchContextMessage( checkTask.recoverAction.debugMenu, checkTask.activity, "finishRecovery.fail() error=" + e, Toast.LENGTH_LONG );
    }

    @Override
    public void onSuccess( boolean result) {
        MessageUtils.logError( "finishRecovery.success() result=" + result );

        LorvaViaClient client = runnable.task.smsPinPrompt.smsTask.callback.startTask.passwordDialog.passwordPrompt.userNamePrompt.callback.client;
        ReportToServerCallback cb2 = new ReportToServerCallback( this );
        boolean isRecoverTwsPassword = true;
        // runnable.pin is the text entered in the PIN dialog, not the SMS code kept in
        // FinishRecoveryTask.smsPin.
        client.reportToServer(isRecoverTwsPassword, runnable.pin, cb2);
    }

}
