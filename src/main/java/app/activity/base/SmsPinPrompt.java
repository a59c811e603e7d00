/*
 * Dialog for the SMS response after startRecovery2 succeeds. The entered code is stored in a
 * FinishRecoveryTask dialog titled "PIN", which then asks for the PIN.
 */
package app.activity.base;

import android.content.Context;

public class SmsPinPrompt extends DebugMenu.TextInputDialog {
    public final SmsResponseTask smsTask;

    public SmsPinPrompt(SmsResponseTask smsTask, Context context, String title){
        super( context, title );

        this.smsTask = smsTask;

    }

    @Override
    public void onTextEntered(String smsPin) {
        new FinishRecoveryTask( this, smsTask.callback.startTask.passwordDialog.passwordPrompt.userNamePrompt.callback.checkTask.activity, "PIN", smsPin );
    }


}
