/*
 * Receives the eligibility check result for the recovery flow started by CheckEligibilityTask, and
 * keeps the client that every later step reuses. A failure is logged and reported through
 * DebugMenu.dispatchContextMessage, which ends the flow. Any result, eligible or not, moves on to
 * the user name prompt.
 */
package app.activity.base;

import android.widget.Toast;

import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;

import lorvavia.impl.RecoveryEligibility;

import shared.app.BaseTwsPlatform;

import utils.MessageUtils;

public class EligibilityCallback implements RecoveryEligibility {
    public final CheckEligibilityTask checkTask;
    public final LorvaViaClient client;

    public EligibilityCallback(CheckEligibilityTask checkTask, LorvaViaClient client){
        this.checkTask = checkTask;
        this.client = client;
    }

    @Override
    public void onEligibilityFail(KeyCallbackError error) {
        MessageUtils.logError( "checkRecoveryEligibility.fail() error=" + error );
        DebugMenu.dispatchContextMessage( checkTask.recoverAction.debugMenu, checkTask.activity, "checkRecoveryEligibility.fail() error=" + error, Toast.LENGTH_LONG );
    }

    @Override
    public void onEligibilityResult(boolean eligibility, boolean fromStandAlone) {
        MessageUtils.logError( "checkRecoveryEligibility.success() eligibility=" + eligibility + ";fromStandalone=" + fromStandAlone );

        // The eligibility flag is only logged. Building the dialog is handed to
        // BaseTwsPlatform.runOnUiThread rather than done in this callback.
        Runnable runnable = new UserNamePrompt( this );
        BaseTwsPlatform.runOnUiThread( runnable );
    }


}
