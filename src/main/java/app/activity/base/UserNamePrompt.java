/*
 * Runnable that, run via runOnUiThread after the eligibility result, builds the PasswordPrompt
 * titled "UserName" that starts credential entry.
 */
package app.activity.base;

public class UserNamePrompt implements Runnable {
    public final EligibilityCallback callback;

    public UserNamePrompt(EligibilityCallback callback ){
        this.callback = callback;
    }

    @Override
    public void run(){
        new PasswordPrompt( this, callback.checkTask.activity, "UserName" );
    }
}
