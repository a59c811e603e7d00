/*
 * Runnable handed to runOnUiThread after startRecovery2 succeeds. Running it builds the
 * SmsPinPrompt titled "smsResponse" on the flow's activity.
 */
package app.activity.base;

public class SmsResponseTask implements Runnable {
    public final StartRecoveryCallback callback;

    public SmsResponseTask(StartRecoveryCallback callback){
        this.callback = callback;
    }

    @Override
    public void run(){
        new SmsPinPrompt( this, callback.startTask.passwordDialog.passwordPrompt.userNamePrompt.callback.checkTask.activity, "smsResponse" );
    }

}
