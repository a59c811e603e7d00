/*
 * Worker-thread step that asks KeyRequests.assignTokenRequest to assign the chosen second-factor
 * type to the user. It turns the outcome into one text, shown as a long message through
 * DebugMenu.dispatchContextMessage.
 */
package app.activity.base;

import android.widget.Toast;

import authkey.KeyRequests;

import text.CoreUtils;

import utils.MessageUtils;

public class SecondFactorResetTask implements Runnable {
    public final SecondFactorQueryInput queryInput;
    public final String secondFactor;

    public SecondFactorResetTask(SecondFactorQueryInput queryInput, String secondFactor) {
        this.queryInput = queryInput;
        this.secondFactor = secondFactor;
    }

    @Override
    public void run() {
        // Holds whichever text is shown, success or failure. Both the try and the catch assign it,
        // so it is always set at the final call.
        String error;
        try {
            String result = KeyRequests.assignTokenRequest(queryInput.userName, secondFactor);
            MessageUtils.logError("resetSecondFactor result = " + result);
            // A result of "true" gives "applied: user=...; factor=..."; any other result, such as
            // "false", is shown as "resetSecondFactor result=false".
            error = CoreUtils.stringsEqual("true", result) ?
                    "applied: user=" + queryInput.userName + "; factor=" + secondFactor
                    : "resetSecondFactor result=" + result;
        } catch (Exception e) {
            error = "resetSecondFactor error: " + e;
            MessageUtils.logErrorWithCause(error, e);
        }

        DebugMenu.dispatchContextMessage(queryInput.userInput.listener.debugMenu, queryInput.userInput.activity,
                error, Toast.LENGTH_LONG);
    }
}
