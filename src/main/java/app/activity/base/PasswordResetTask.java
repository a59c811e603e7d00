/*
 * Worker-thread step of the password reset. It calls KeyRequests.setPasswordRequest for the user
 * and hands the result to a PasswordDialogTask run on the UI thread. Any exception is logged with
 * its cause and shown as a long message through DebugMenu.dispatchContextMessage.
 */
package app.activity.base;

import android.widget.Toast;

import authkey.KeyRequests;

import shared.app.BaseTwsPlatform;

import utils.MessageUtils;

public class PasswordResetTask implements Runnable {
    public final PasswordResetInput input;
    public final String userName;

    public PasswordResetTask(PasswordResetInput input, String userName) {
        this.input = input;
        this.userName = userName;
    }

    @Override
    public void run() {
        try {
            String result = KeyRequests.setPasswordRequest(userName);
            // Logs only that a result arrived, not the result itself.
            MessageUtils.logError("resetPwd result received");
            BaseTwsPlatform.runOnUiThread(new PasswordDialogTask(this, result));
        } catch (Exception e) {
            String error = "resetPwd error: " + e;
            MessageUtils.logErrorWithCause(error, e);
            DebugMenu.dispatchContextMessage(input.listener.debugMenu, input.activity, error, Toast.LENGTH_LONG);
        }
    }
}
