package cancelorder;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.compat.AndroidResources;

import res.StringIds;

/**
 * The cancel-order question of internal builds (BaseOrderEditFragment's dialog 12): the cancel
 * order question with Yes (runs the cancel) and No (closes).
 */
public class CancelOrderDialog extends AlertDialog {
    private final int dialogId;

    public CancelOrderDialog(Activity activity, int dialogId, Runnable onConfirm) {
        super(activity);
        this.dialogId = dialogId;
        setMessage(AndroidResources.getString(StringIds.cancel_order_question));
        setButton(BUTTON_POSITIVE, AndroidResources.getString(StringIds.yes), (dialog, which) -> onConfirm.run());
        setButton(BUTTON_NEGATIVE, AndroidResources.getString(StringIds.no), (dialog, which) -> dialog.dismiss());
        setCancelable(true);
    }

    /** The id the screen created this dialog under. */
    public int getDialogId() {
        return dialogId;
    }
}
