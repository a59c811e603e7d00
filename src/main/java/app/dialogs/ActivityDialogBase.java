/*
 * Abstract dialog base whose only constructor passes the activity, code and style unchanged to
 * BaseInfoDialog.
 */
package app.dialogs;

import android.app.Activity;

public abstract class ActivityDialogBase extends BaseInfoDialog {

    public ActivityDialogBase(Activity activity, int code, int style) {
        super(activity, code, style);
    }

}
