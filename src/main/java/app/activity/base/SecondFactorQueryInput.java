/*
 * Choice dialog offering the token types. On a selection, it shows a "queried..." toast and posts
 * a SecondFactorResetTask with the chosen type to the worker thread.
 */
package app.activity.base;

import android.content.Context;
import android.widget.Toast;

import shared.app.WorkerThreadManager;

public class SecondFactorQueryInput extends DebugMenu.ChoiceDialog {
    public final SecondFactorUserInput userInput;
    public final String userName;

    public SecondFactorQueryInput(SecondFactorUserInput input, Context context, String title,
                                  String[] types, String userName) {
        // ChoiceDialog is an inner class of DebugMenu, so its super constructor is qualified with
        // the DebugMenu instance reached through the user input's listener.
        input.listener.debugMenu.super(context, title, types);
        userInput = input;
        this.userName = userName;
    }

    @Override
    public void onChoiceSelected(String input) {
        Toast.makeText(userInput.activity, "queried...", Toast.LENGTH_SHORT).show();
        WorkerThreadManager.getWorker().post(new SecondFactorResetTask(this, input));
    }
}
