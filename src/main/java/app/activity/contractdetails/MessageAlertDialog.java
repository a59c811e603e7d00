/*
 * An alert dialog that shows the HTML message stored under "JS_MESSAGE" in the given bundle, with
 * a single OK button. Both OK and cancel remove the owner activity's managed dialog 84. Show and
 * dismiss are each skipped whenever SafeDialog.shouldSkipDismiss returns true for the dialog's
 * context.
 */
package app.activity.contractdetails;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import sab.gt.app.R;
import app.compat.AndroidResources;
import shared.app.SafeDialog;
import app.shared.util.BaseUIUtil;

public final class MessageAlertDialog extends AlertDialog {
    public MessageAlertDialog(Activity ownerActivity, Bundle bundle) {
        super(ownerActivity);
        setMessage(BaseUIUtil.htmlToSpanned(bundle.getString("JS_MESSAGE")));
        // -1 is DialogInterface.BUTTON_POSITIVE.
        setButton(-1, AndroidResources.getString(R.string.OK), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // removeDialog drops the activity's kept instance, so the next showDialog with
                // this id builds a new dialog.
                MessageAlertDialog.this.getOwnerActivity().removeDialog(84);
            }
        });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MessageAlertDialog.this.getOwnerActivity().removeDialog(84);
            }
        });
    }

    @Override
    public void dismiss() {
        if (!SafeDialog.shouldSkipDismiss(getContext())) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        if (!SafeDialog.shouldSkipDismiss(getContext())) {
            super.show();
        }
    }
}
