/*
 * Fragment that shows an indeterminate progress dialog themed from the activity's
 * progress_dialog_theme attribute. init sets cancelability and an optional cancel callback.
 */
package app.shared.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.fragment.app.FragmentActivity;

import res.AttrIds;
import res.StringIds2;

import sab.gt.shared.activity.launcher.BaseDialogFragment;

import app.compat.AndroidResources;

public class ProgressDialogFragment extends BaseDialogFragment {
    private DialogInterface.OnCancelListener cancelCallback;

    public void init(boolean cancelable, DialogInterface.OnCancelListener cancelCallback2) {
        setCancelable(cancelable);
        this.cancelCallback = cancelCallback2;
    }

    @Override
    public String logPrefix() {
        return "Progress Dialog";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        SafeProgressDialog safeProgressDialog = null;
        // Without an activity no dialog is built and null is returned.
        if (activity != null) {
            TypedValue typedValue = new TypedValue();
            // If the theme lacks the attribute, resourceId stays 0, and that value is passed to
            // the dialog.
            activity.getTheme().resolveAttribute(AttrIds.progress_dialog_theme, typedValue, true);
            safeProgressDialog = new SafeProgressDialog(activity, typedValue.resourceId);
            safeProgressDialog.setMessage(AndroidResources.getString(StringIds2.progress_dialog_message));
            safeProgressDialog.setOnCancelListener(this.cancelCallback);
            safeProgressDialog.setIndeterminate(true);
        }
        return safeProgressDialog;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setCancelable(false);
        this.cancelCallback = null;
    }
}
