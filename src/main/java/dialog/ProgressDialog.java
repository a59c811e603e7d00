package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * Progress dialog of the login: the message, a horizontal progress bar and a cancel button. The button and a back
 * press both reach the listener's onCancel.
 */
public class ProgressDialog extends AlertDialog {
    public final ProgressBar progressBar;
    public final LinkProgressDialog.Listener listener;

    /**
     * @param indeterminate the bar runs without a value until the first setProgressValue
     * @param cancelTextId  label of the cancel button
     */
    public ProgressDialog(Context context, String message, boolean indeterminate, boolean cancelable, int cancelTextId,
                          LinkProgressDialog.Listener listener) {
        super(context);
        this.listener = listener;
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setIndeterminate(indeterminate);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, 0, padding, padding);
        setView(progressBar);
        setMessage(message);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(cancelTextId), (dialog, which) -> listener.onCancel(dialog));
        setOnCancelListener(listener::onCancel);
    }

    /** Shows the login step's progress (0-100); the bar stops running without a value. */
    public void setProgressValue(int value) {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(value);
    }
}
