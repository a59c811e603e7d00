/*
 * Dialog that takes a user name and posts a PasswordResetTask for it to the shared worker thread,
 * so the request does not run on the thread that delivers the entered text.
 */
package app.activity.base;

import android.app.Activity;
import android.content.Context;

import shared.app.WorkerThreadManager;

public class PasswordResetInput extends DebugMenu.TextInputDialog {
    public final PasswordResetActionListener listener;
    public final Activity activity;

    public PasswordResetInput(final PasswordResetActionListener listener, Context context, String title, Activity activity) {
        super(context, title);
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onTextEntered(String text) {
        WorkerThreadManager.getWorker().post(new PasswordResetTask(this, text));
    }
}
