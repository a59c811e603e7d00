/*
 * A cancelable NoticeDialog with its own layout and a single positive button with the default
 * label, which can also be dismissed by touching outside it.
 */
package app.dialogs;

import android.app.Activity;

import app.compat.AndroidResources;

import res.LayoutIds;
import res.StringIds2;

public class InfoDialog extends NoticeDialog {

    public InfoDialog(Activity activity, int code, boolean showCheckbox, boolean checked) {
        super(activity, code, showCheckbox, checked);
        // A null action still goes through NoticeDialog's wrapping, so pressing OK saves the
        // suppress choice and removes the dialog.
        this.setPositiveButton(AndroidResources.getString(StringIds2.defaultPositiveLabel), null);
        // Overrides the non-cancelable default set in NoticeDialog's constructor.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.infoDialog;
    }
}
