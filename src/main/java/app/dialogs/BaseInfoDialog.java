/*
 * An abstract dialog built on ConditionalDialog that inflates a layout chosen by the caller and
 * wires up its message text, check box, link view, extra text view and two buttons. When the
 * dialog is dismissed, a checked box triggers the subclass's onConfirm, and then any one-shot
 * dismissAction runs and is cleared. The static helpers read and clear flags in
 * ConditionalDialog's shared storage by string key, and int keys are converted with
 * String.valueOf. The pendingAction, a separate action, is handed to ConditionalDialog through
 * getDismissAction.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.shared.ui.component.LinkTextView;
import app.shared.ui.component.VerticalEllipsisForConfig;
import res.ViewIds;

public abstract class BaseInfoDialog extends ConditionalDialog {

    public final TextView messageView;
    public final TextView extraView;
    public final CheckBox checkBox;
    public final LinkTextView linkView;
    public Runnable pendingAction;
    public final Button positiveButton;
    public final Button negativeButton;
    public Runnable dismissAction = null;

    public BaseInfoDialog(Activity context, int dialogId, int layoutId) {
        super(context, dialogId);
        // onInit runs before the layout is inflated and before any view field is assigned, so an
        // override must not touch messageView, checkBox or the buttons.
        onInit();
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(layoutId, null);
        setView(view);

        messageView = (TextView) view.findViewById(ViewIds.Lc);
        // ScrollingMovementMethod lets a long message scroll inside its TextView instead of being
        // cut off.
        messageView.setMovementMethod(new ScrollingMovementMethod());
        checkBox = (CheckBox) view.findViewById(ViewIds.b9);
        // Both buttons are looked up inside the same container view, so the layout must contain
        // that container with both IDs inside it, or the chained findViewById call throws.
        positiveButton = (Button) view.findViewById(ViewIds.t5).findViewById(ViewIds.Vg);
        negativeButton = (Button) view.findViewById(ViewIds.t5).findViewById(ViewIds.Qe);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The check box is acted on before dismissAction runs, and dismissAction is nulled
                // afterwards so each assigned action fires at most once.
                confirmIfChecked();
                runSafely(dismissAction);
                dismissAction = null;
            }

        });

        // A layout may lack the link view and the extra view, and setLinkText and setExtraText
        // check them for null before use.
        linkView = (LinkTextView) view.findViewById(ViewIds.ja);
        extraView = (TextView) view.findViewById(ViewIds.qb);
    }

    public abstract void onConfirm();

    /**
     * Int keys share the string key space, so isFlagged(42) performs the same check as
     * isFlaggedKey("42").
     */
    public static boolean isFlagged(int key) {
        return isFlaggedKey(String.valueOf(key));
    }

    public static boolean isFlaggedKey(String key) {
        return ConditionalDialog.getStorage().isFlagSet(key);
    }

    public static boolean isPersisted(String key) {
        return ConditionalDialog.getStorage().hasPersistedValue(key);
    }

    /**
     * Running does nothing on null, which covers dismissAction while no caller has set it.
     */
    public static void runSafely(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    public static void clearFlag(int key) {
        clearFlagKey(String.valueOf(key));
    }

    public static void clearFlagKey(String key) {
        ConditionalDialog.getStorage().clearFlag(key);
    }

    public void setMessageId(int messageId) {
        setMessageText(AndroidResources.getString(messageId));
    }

    public void setMessageHtml(Spanned html) {
        messageView.setText(html, TextView.BufferType.SPANNABLE);
    }

    public void setMessageText(String text) {
        messageView.setText(text);
    }

    /**
     * This does nothing when the layout has no extra view; otherwise it sets the text and forces
     * the view visible.
     */
    public void setExtraText(CharSequence text) {
        if (extraView != null) {
            extraView.setText(text);
            extraView.setVisibility(View.VISIBLE);
        }
    }

    public void onInit() {}

    /**
     * The dismiss listener calls this, so onConfirm fires only if the box is checked at the moment
     * of dismissal.
     */
    public void confirmIfChecked() {
        if (checkBox.isChecked()) {
            onConfirm();
        }
    }

    /**
     * ConditionalDialog gets pendingAction here, which is distinct from the dismissAction that
     * this class's own dismiss listener runs.
     */
    @Override
    public Runnable getDismissAction() {
        return pendingAction;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Hides the page configuration icon on the dialog's decor view each time the dialog is
        // attached to a window.
        VerticalEllipsisForConfig.showHidePageConfigurationIcon(getWindow().getDecorView(), false);
    }

    /**
     * Whether the check box is checked.
     */
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Whether the check box is visible.
     */
    public boolean isCheckBoxVisible() {
        return checkBox.getVisibility() == View.VISIBLE;
    }

    public void setPendingAction(Runnable action) {
        // The stored action is returned by getDismissAction() (the completion action ConditionalDialog runs).
        this.pendingAction = action;
    }

    /**
     * This does nothing when the layout has no link view; the download flag is passed unchanged to
     * the LinkTextView.
     */
    public void setLinkText(CharSequence linkText, boolean closeWebViewAfterDownload) {
        if (linkView != null) {
            linkView.setText(linkText, TextView.BufferType.SPANNABLE);
            linkView.setVisibility(View.VISIBLE);
            linkView.closeWebViewAfterDownload(closeWebViewAfterDownload);
        }
    }
}
