/*
 * Dialog that takes a user name and opens a SecondFactorQueryInput listing
 * KeyRequests.TOKEN_TYPES, passing the name on for the later request.
 */
package app.activity.base;

import android.app.Activity;
import android.content.Context;

import authkey.KeyRequests;

public class SecondFactorUserInput extends DebugMenu.TextInputDialog {
    public final SecondFactorActionListener listener;
    public final Activity activity;

    public SecondFactorUserInput(final SecondFactorActionListener listener, Context context,
                                 String title, Activity activity) {
        super(context, title);
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onTextEntered(String text) {
        new SecondFactorQueryInput(this, activity, "Second Factor", KeyRequests.TOKEN_TYPES, text);
    }
}
