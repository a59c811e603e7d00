/*
 * Receives the startRecovery2 result. Failure is logged and reported through DebugMenu using the
 * activity found through the predecessor chain, which ends the flow.
 */
package app.activity.base;

import android.widget.Toast;

import AlvoVik.KeyCallbackError;

import lorvavia.impl.ActionCallback;

import shared.app.BaseTwsPlatform;

import utils.MessageUtils;

public class StartRecoveryCallback implements ActionCallback {
    public final StartRecoveryTask startTask;

    public StartRecoveryCallback(StartRecoveryTask startTask){
        this.startTask = startTask;
    }

    @Override
    public void onFail(KeyCallbackError error) {
        MessageUtils.logError( "startRecovery.fail() error=" + error );
        CheckEligibilityTask checkTask = startTask.passwordDialog.passwordPrompt.userNamePrompt.callback.checkTask;
        DebugMenu.dispatchContextMessage( checkTask.recoverAction.debugMenu, checkTask.activity, "startRecovery.fail() error=" + error, Toast.LENGTH_LONG );
    }

    @Override
    public void onSuccess(boolean result) {
        MessageUtils.logError( "startRecovery.success() result=" + result );

        // Any success moves on to the SMS prompt. The boolean result is only logged, and the next
        // dialog is built through runOnUiThread.
        Runnable runnable = new SmsResponseTask( this );
        BaseTwsPlatform.runOnUiThread( runnable );
    }

}
