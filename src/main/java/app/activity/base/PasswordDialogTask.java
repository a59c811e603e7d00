/*
 * Runnable that PasswordResetTask posts to the UI thread. It shows the reset result in an EditText
 * inside an alert dialog built on the input's activity.
 */
package app.activity.base;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class PasswordDialogTask implements Runnable {
    public final PasswordResetTask task;
    public final String pwd;

    public PasswordDialogTask(PasswordResetTask task, String pwd) {
        this.task = task;
        this.pwd = pwd;
    }

    @Override
    public void run() {
        // Shown in an EditText, not as a plain message, which lets the result be selected from the
        // dialog.
        final EditText text = new EditText(task.input.activity);
        text.setText(pwd);

        new AlertDialog.Builder(task.input.activity)
                .setView(text)
                .setTitle("")
                .create().show();
    }
}
