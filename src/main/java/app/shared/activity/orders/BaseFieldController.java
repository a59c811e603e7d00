/*
 * A base for a field whose anchor view opens a picker dialog. The constructor binds the shared
 * click listener to the host's anchor. A click opens a picker only while no dialog is tracked, and
 * then notifies the host. trackDialog records the dialog and marks the host button selected. Its
 * dismissal clears the dialog, unselects the button and refreshes the host. Item clicks close the
 * popup before onItemSelected runs. DialogHost supplies the views, context and callbacks, and
 * subclasses supply showPicker and onItemSelected.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import app.shared.util.DismissCallback;
import app.shared.util.ExpandedTouchDelegate;

public abstract class BaseFieldController {
    public final DialogHost host;
    public final DialogInterface.OnClickListener itemClickListener;
    public Dialog dialog;

    public ExpandedTouchDelegate touchDelegate = null;

    public BaseFieldController(final DialogHost dialogHost) {
        this.host = dialogHost;
        // Field initializers such as clickListener run before this body, so the anchor gets a
        // non-null listener here. host must be assigned first because getAnchorView reads it.
        bindClick();
        itemClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The picker is closed before onItemSelected, so the handler runs with no dialog
                // tracked.
                dismissPopup();
                onItemSelected(which);
            }
        };
    }

    public void setHidden(final boolean hidden) {
        if (getAnchorView() != null) {
            // Hiding removes the listener so taps on the anchor do nothing. Showing again restores
            // the same shared listener.
            getAnchorView().setOnClickListener(hidden ? null : clickListener);
        }
    }
    public void dismissPopup() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = null;
    }

    public ExpandedTouchDelegate createHelper() {
        final View anchorView = getAnchorView();
        // Works only with an anchor and a visible host or a VISIBLE host button. Otherwise it
        // returns null and leaves any existing delegate alone.
        if ((anchorView != null) && (host.isVisible() || host.getButton().getVisibility() == View.VISIBLE)) {
            final View container = (View) anchorView.getParent();
            // A reused delegate has its areas cleared, so only this anchor's area is added back.
            // The first call creates one and installs it on the anchor's parent. With no parent,
            // touchDelegate stays null and null is returned.
            if (touchDelegate != null) {
                touchDelegate.clearDelegates();
            }
            else if (container != null) {
                container.setTouchDelegate(touchDelegate = new ExpandedTouchDelegate(container));
            }
            final Rect hitRect = host.getHitRect();
            if (hitRect != null && touchDelegate != null) {
                touchDelegate.addTouchArea(anchorView, hitRect);
            }
            return touchDelegate;
        }

        return null;
    }

    public Dialog currentDialog() {
        return dialog;
    }

    /** The activity of the open dialog; null while no dialog is bound. */
    public Activity getActivity() {
        // Also null if the dialog has no owner activity set.
        return dialog != null ? dialog.getOwnerActivity() : null;
    }

    /** Closes any open dialog and drops the anchor's click listener. */
    public void release() {
        dismissPopup();
        // clearClick also makes the anchor non-clickable until a listener is set again.
        clearClick(getAnchorView());
    }

    public abstract void showPicker(final Activity context, final View anchor);
    public abstract void onItemSelected(int which);

    public View getAnchorView() {
        return host.getAnchor();
    }

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The picker is asked to open before the host hears of the action.
            onAnchorClick(view);
            host.onAction();
        }
    };

    public void onAnchorClick(final View anchor) {
        // Only one picker at a time: a click while a dialog is tracked opens nothing, though the
        // click listener still calls host.onAction.
        if (dialog != null) {
            return;
        }
        final Activity context = host.context();
        showPicker(context, anchor);
    }

    public void attachClickListener(final View anchor) {
        anchor.setOnClickListener(clickListener);
    }

    public void trackDialog(final Dialog dialog) {
        this.dialog = dialog;
        // Replaces any dismiss listener already on the dialog, so a dialog's own cleanup must come
        // through DismissCallback.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                if (dialog instanceof DismissCallback) {
                    ((DismissCallback) dialog).onDismiss();
                }
                // Clearing the field lets the next anchor click open a picker again.
                BaseFieldController.this.dialog = null;
                host.getButton().setSelected(false);
                host.refresh();
            }
        });
        // The button stays selected from here until the dismiss listener unselects it.
        host.getButton().setSelected(true);
        host.setDialog(this.dialog);
    }

    public void bindClick() {
        final View anchorView = getAnchorView();
        if (anchorView != null) {
            anchorView.setOnClickListener(clickListener);
        }
    }

    public void clearClick(final View anchor) {
        if (anchor != null) {
            anchor.setOnClickListener(null);
            anchor.setClickable(false);
        }
    }

    /**
     * Everything the controller needs from its owner. getAnchor supplies the anchor used for click
     * binding and touch areas.
     */
    public interface DialogHost {

        ViewGroup getParentView();
        void onAction();
        void refresh();
        void setDialog(Dialog dialog);
        Activity context();
        View getButton();
        Rect getHitRect();
        boolean isVisible();
        View getAnchor();
    }

    /**
     * Host of a picker field: the anchor, its touch bounds and the container the popup is placed
     * in.
     */
    public interface FieldListener extends DialogHost {

        /**
         * The controller itself reads only DialogHost.getAnchor, not this method.
         */
        View getAnchorView();
        Rect getBounds();
        ViewGroup getContainer();
    }

    /**
     * Host told in drop-down terms: anchor, anchor bounds, owner view, and the shown, closed and
     * dialog events.
     */
    public interface DropDownListener extends DialogHost {

        View anchorView();
        Rect anchorBounds();
        View ownerView();
        void onDropDownShown();
        void onDropDownClosed();
        void onDialogShown(Dialog dialog);
        ViewGroup getContainer();
    }
}
