/*
 * Wraps an AndroidX AlertDialog so that show and dismiss are skipped when the owning activity is
 * already destroyed. It also remembers the view passed to setView, so view lookups search that
 * view first. Before showing, it requires an activity that is not finishing, and afterwards
 * restores focus to editable fields; before dismissing, it disables the edit-text cursor in the
 * content view.
 */
package shared.app;

import android.app.Activity;
import android.content.Context;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import app.shared.activity.base.ActivityStateHolder;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

public abstract class BaseAlertDialog extends AlertDialog {

    public View contentView;

    public BaseAlertDialog(Context context) {
        super(context);
    }

    public BaseAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void dismiss() {
        // Skips only when both hold: the dialog is not showing and its owner is destroyed; a
        // showing dialog of a destroyed activity still reaches super.dismiss.
        if (!isShowing() && isOwnerDestroyed()) {
            MessageUtils.logWarning(
                    "Attempt to dismiss a not shown dialog which activity is already destroyed.");
            return;
        }

        BaseUIUtil.disableEditTextCursor(getContentView());

        super.dismiss();
    }

    @Override
    public View findViewById(int id) {
        // Searches the view given to setView first, then the dialog's own lookup; an
        // AndroidRuntimeException from that lookup is logged and yields null.
        View view = contentView != null ? contentView.findViewById(id) : null;
        if (view != null) {
            return view;
        }
        try {
            view = super.findViewById(id);
        } catch (AndroidRuntimeException e) {
            MessageUtils.logError(e.getMessage());
        }

        return view;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Uses the owner activity when set, else one resolved from the context; returns false when the
     * activity is not an ActivityStateHolder.
     */
    public boolean isOwnerDestroyed() {
        Activity activity = getOwnerActivity();
        if (activity == null) {
            activity = BaseUIUtil.findActivity(getContext());
        }

        return activity instanceof ActivityStateHolder
                && ((ActivityStateHolder) activity).states().isDestroyed();
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        contentView = view;
    }

    @Override
    public void show() {
        if (isOwnerDestroyed()) {
            MessageUtils.logWarning(
                    "Attempt to show dialog which activity is already destroyed.");
            return;
        }

        Activity activity = BaseUIUtil.findActivity(getContext());
        // When no activity is found from the context, the dialog is quietly not shown.
        if (activity != null && !activity.isFinishing()) {
            super.show();

            final Window window = getWindow();
            if (window != null) {
                BaseUIUtil.restoreEditableFocus(window.getDecorView());
            }
        }
    }
}
