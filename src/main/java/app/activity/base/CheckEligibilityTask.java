package app.activity.base;

import android.app.Activity;
import android.widget.Toast;

import AlvoVik.LorvaViaClient;

import app.lorvavia.LorvaViaModel;

import lorvavia.impl.RecoveryEligibility;

import utils.MessageUtils;

/**
 * First step of the recovery flow: checks the recovery eligibility on a worker thread.
 */
public class CheckEligibilityTask implements Runnable {

    /**
     * Later steps reach the debug menu and activity through this chain of references.
     */
    public final RecoverAction recoverAction;
    public final Activity activity;

    public CheckEligibilityTask(RecoverAction recoverAction, Activity activity){
        this.recoverAction = recoverAction;
        this.activity = activity;
    }

    @Override
    public void run(){

        try {
            // Client creation is inside the try, so a failure here is reported the same way as a
            // failing check.
            LorvaViaClient client = LorvaViaModel.createDefaultKeyApi();
            EligibilityCallback cb = new EligibilityCallback( this, client );
            RecoveryEligibility cb2 = cb;
            boolean isRecoverTwsPassword = true;
            // The same client is kept in the callback and reused for startRecovery2,
            // finishRecovery2 and reportToServer.
            client.checkRecoveryEligibility(isRecoverTwsPassword, cb2);
        } catch (Exception ex ){
            MessageUtils.logErrorWithCause( "checkRecoveryEligibility exception=" + ex, ex );
            // Exceptions end the flow here; no dialog is opened.
            DebugMenu.dispatchContextMessage( recoverAction.debugMenu, activity, "checkRecoveryEligibility exception: " + ex, Toast.LENGTH_LONG );
            return;
        }

    }
}
