/*
 * Makes ProgressDialog's show and dismiss do nothing except log an error with the current stack
 * trace when the owning activity is an ActivityStateHolder that reports finished. Any other
 * activity gets the normal behavior.
 */
package app.shared.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.Arrays;

import app.shared.activity.base.ActivityStateHolder;

import utils.MessageUtils;

@SuppressWarnings("deprecation")
public class SafeProgressDialog extends ProgressDialog {
    /**
     * Kept for the finished check done before each show and dismiss.
     */
    public final Activity activity;

    public SafeProgressDialog(Activity context, int theme) {
        super(context, theme);
        this.activity = context;
    }

    @Override
    public void dismiss() {
        if (activity instanceof ActivityStateHolder && ((ActivityStateHolder) activity).states().isFinished()) {
            MessageUtils.logError("Attempt to dismiss dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
        } else {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        if (activity instanceof ActivityStateHolder && ((ActivityStateHolder) activity).states().isFinished()) {
            MessageUtils.logError("Attempt to show dialog with already finished activity, stack trace:" + Arrays.asList(Thread.currentThread().getStackTrace()));
        } else {
            super.show();
        }
    }
}
