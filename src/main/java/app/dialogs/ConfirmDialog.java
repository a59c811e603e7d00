/*
 * A cancelable two-button confirmation built on NoticeDialog, in which the positive and negative
 * buttons run the given actions and the positive action is also stored as the dismiss action.
 * Checking the suppress checkbox hides and disables the negative button, so only the confirming
 * choice remains while the user opts out of seeing the dialog again.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CompoundButton;

import app.compat.AndroidResources;

import res.StringIds2;

import app.shared.util.BaseUIUtil;

import text.CoreUtils;

public class ConfirmDialog extends NoticeDialog {

    /**
     * Chains to the constructor that uses the default labels, then sets the message text to
     * confirmMessage.
     */
    public ConfirmDialog(Activity activity, int code, Runnable okAction, Runnable cancelAction, String confirmMessage) {
        this(activity, code, okAction, cancelAction);
        this.setMessageText(confirmMessage);
    }

    public ConfirmDialog(Activity activity, int code, Runnable okAction,
                         Runnable cancelAction) {
        // Uses the shared confirm and cancel labels from string resources.
        this(activity, code, okAction, cancelAction, AndroidResources.getString(StringIds2.confirmPositiveLabel), AndroidResources.getString(StringIds2.confirmNegativeLabel));
    }

    public ConfirmDialog(Activity activity, int code, Runnable okAction,
                         Runnable cancelAction, String okText, String cancelText) {
        super(activity, code);

        this.setCancelable(true);
        this.setPositiveButton(okText, okAction);
        this.setNegativeButton(cancelText, cancelAction);
        // getDismissAction will return okAction, the same action the positive button runs.
        this.setDismissAction(okAction);

        // Hides the negative button while "don't show again" is checked
        this.getSuppressCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getButton returns null until the alert dialog has built its buttons, so a
                // checkbox change before then does nothing.
                Button button = getButton(DialogInterface.BUTTON_NEGATIVE);
                if (button != null) {
                    // A negative button with no text is left alone, so unchecking the box never
                    // makes an unlabelled button visible.
                    if (!CoreUtils.isNotEmpty(button.getText()))
                        return;

                    button.setEnabled(!isChecked);
                    BaseUIUtil.setVisibleOrGone(button, !isChecked);
                }
            }
        });
    }

}
