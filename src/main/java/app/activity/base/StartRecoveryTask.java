/*
 * Worker-thread step that calls startRecovery2 with the user name, held in
 * PasswordInputDialog.password, and the password entered afterwards. Synchronous exceptions are
 * logged and shown via DebugMenu; the outcome otherwise arrives in StartRecoveryCallback.
 */
package app.activity.base;

import android.widget.Toast;

import utils.MessageUtils;

public class StartRecoveryTask implements Runnable {

    public final PasswordInputDialog passwordDialog;
    public final String text;

    public StartRecoveryTask(PasswordInputDialog passwordDialog, String text){
        this.passwordDialog = passwordDialog;
        this.text = text;
    }

    @Override
    public void run(){

        try {
            StartRecoveryCallback cb = new StartRecoveryCallback( this );
            boolean isRecoverTwsPassword = true;
            // isRecoverTwsPassword is fixed to true here, as in every other client call of the
            // flow.
            passwordDialog.passwordPrompt.userNamePrompt.callback.client.startRecovery2(isRecoverTwsPassword, passwordDialog.password, text, cb);
        } catch (Exception ex ){
            MessageUtils.logErrorWithCause( "startRecovery exception=" + ex, ex );
            final CheckEligibilityTask checkTask = passwordDialog.passwordPrompt.userNamePrompt.callback.checkTask;
            DebugMenu.dispatchContextMessage( checkTask.recoverAction.debugMenu, checkTask.activity, "startRecovery exception: " + ex, Toast.LENGTH_LONG );
            return;
        }

    }
}
