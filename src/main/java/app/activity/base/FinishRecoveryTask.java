/*
 * Text dialog that holds the SMS response and collects the final PIN. The entered PIN goes to a
 * FinishRecoveryRunnable on the worker.
 */
package app.activity.base;

import android.content.Context;

import shared.app.WorkerThreadManager;

public class FinishRecoveryTask extends DebugMenu.TextInputDialog{
    public final SmsPinPrompt smsPinPrompt;
    public final String smsPin;

    public FinishRecoveryTask(SmsPinPrompt smsPinPrompt, Context context, String title, String smsPin){
        super( context, title );

        this.smsPinPrompt = smsPinPrompt;
        this.smsPin = smsPin;

    }

    @Override
    public void onTextEntered(String smsTwoFactorPin) {
        final FinishRecoveryRunnable recoveryRunnable = new FinishRecoveryRunnable( this, smsTwoFactorPin );
        // The client call is made on the WorkerThreadManager worker rather than inside this
        // callback.
        WorkerThreadManager.getWorker().post( recoveryRunnable );
    }


}
