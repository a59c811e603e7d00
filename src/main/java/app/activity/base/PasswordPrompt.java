/*
 * First credential dialog. Its entered text, the user name, opens a PasswordInputDialog titled
 * "Password" on the flow's activity.
 */
package app.activity.base;

import android.content.Context;

public class PasswordPrompt extends DebugMenu.TextInputDialog {
    public final UserNamePrompt userNamePrompt;

    public PasswordPrompt(UserNamePrompt userNamePrompt, Context context, String title){
        super( context, title );

        this.userNamePrompt = userNamePrompt;

    }

    @Override
    public void onTextEntered(String userName) {
        new PasswordInputDialog( this, userNamePrompt.callback.checkTask.activity, "Password", userName );
    }


}
