/*
 * Second credential dialog. Its field named password holds the user name typed into
 * PasswordPrompt, and the text entered here is posted to a StartRecoveryTask on the worker.
 */
package app.activity.base;

import android.content.Context;

import shared.app.WorkerThreadManager;

public class PasswordInputDialog extends DebugMenu.TextInputDialog {
    public final PasswordPrompt passwordPrompt;
    public final String password;

    public PasswordInputDialog(PasswordPrompt passwordPrompt,  Context context, String title, String password){
        super( context, title );

        this.passwordPrompt = passwordPrompt;
        this.password = password;
    }

    @Override
    public void onTextEntered(String someText) {
        WorkerThreadManager.getWorker().post( new StartRecoveryTask( this, someText ) );
    }


}
