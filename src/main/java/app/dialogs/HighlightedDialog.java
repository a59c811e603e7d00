/*
 * A NoticeDialog variant with its own layout that recolours the positive button's text with a
 * highlight colour. The button exists only once the dialog is shown, so applyColorWhenShown
 * recolours at once when the dialog is showing and otherwise defers the change to a show listener.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import res.ColorRes;
import res.LayoutIds;

public class HighlightedDialog extends NoticeDialog {
    public HighlightedDialog(Activity activity, int code, boolean showCheckbox, boolean checked, String title) {
        super(activity, code, showCheckbox, checked, title);
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.highlightedDialog;
    }

    public final void applyButtonColor() {
        // Must run after the dialog is shown, because before that getButton returns null for the
        // positive button.
        getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(ColorRes.highlightedButtonText));
    }

    public void applyColorWhenShown() {
        if (isShowing())
            applyButtonColor();
        else {
            setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    applyButtonColor();
                }
            });
        }
    }
}
