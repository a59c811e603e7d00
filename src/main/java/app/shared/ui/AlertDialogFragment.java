/*
 * Shows an alert dialog whose title, message, button labels and theme all come from the fragment's
 * argument bundle, which the static createFragmentBundle helpers build. onCreateDialog turns those
 * arguments into a dialog, renders the message as HTML and switches to a destructive theme when
 * the flag is set. onStart then makes links in the message clickable. Button clicks, cancels and
 * dismissals go to one AlertDialogListener, tagged with the integer id from the arguments, so a
 * caller can tell several dialogs apart.
 */
package app.shared.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import text.CoreUtils;
import text.Logger;

import res.ThemeIds;

import sab.gt.shared.activity.launcher.BaseDialogFragment;
import app.shared.util.ThemeUtils;

import utils.BaseLogger;

public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    /**
     * These are bundle keys. onCreateDialog reads three entries with string literals, and those
     * literals must stay equal to the constants of the same name.
     */
    private static final String ID = "id";
    protected static final String MESSAGE = "message";
    protected static final String NEGATIVE_BUTTON = "negativeButton";
    protected static final String POSITIVE_BUTTON = "positiveButton";
    protected static final String POSITIVE_BUTTON_DESTRUCTIVE = "positiveButtonDestructive";
    private static final String TITLE = "title";
    private int dialogId;
    private final BaseLogger logger = new BaseLogger("AlertDialogFragment");
    /**
     * The listener lives only in this field and never goes into the arguments, so a new instance
     * has no listener until one is set on it. Every callback checks for null.
     */
    private AlertDialogListener listener;

    public interface AlertDialogListener {
        void onButtonClicked(int dialogId, DialogInterface dialogInterface, int which);

        void onCancelled(int dialogId, DialogInterface dialogInterface);

        void onDismissed(int i, DialogInterface dialogInterface);
    }

    public static Bundle createFragmentBundle(int id, String title, String message, String positiveButton, String negativeButton) {
        return createFragmentBundle(id, title, message, positiveButton, negativeButton, false);
    }

    /**
     * Only non-null button labels are stored, and the destructive flag is stored only along with a
     * positive label. Title and message are stored even when null. For example, (7, "Delete?",
     * "Sure?", "Delete", "Cancel", true) yields id 7, both labels, and the flag set to true.
     */
    public static Bundle createFragmentBundle(int id, String title, String message, String positiveButton, String negativeButton, boolean positiveButtonDestructive) {
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putInt(ID, id);
        fragmentBundle.putString(TITLE, title);
        fragmentBundle.putString(MESSAGE, message);
        if (positiveButton != null) {
            fragmentBundle.putString(POSITIVE_BUTTON, positiveButton);
            if (positiveButtonDestructive) {
                fragmentBundle.putBoolean(POSITIVE_BUTTON_DESTRUCTIVE, true);
            }
        }
        if (negativeButton != null) {
            fragmentBundle.putString(NEGATIVE_BUTTON, negativeButton);
        }
        return fragmentBundle;
    }

    @Override
    public String logPrefix() {
        return "Alert Dialog";
    }

    public Logger logger() {
        return this.logger;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title;
        AlertDialog.Builder builder;
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(TITLE);
        } else {
            title = null;
        }
        String message = (args != null) ? args.getString(MESSAGE) : null;
        String positiveButton = (args != null) ? args.getString("positiveButton") : null;
        String negativeButton = (args != null) ? args.getString("negativeButton") : null;
        FragmentActivity activity = getActivity();
        // Theme resource id: it stays 0 on the plain path, where the one-argument builder uses the
        // default theme.
        int i = 0;
        // The destructive theme is used only when the flag is present and true. The dark or light
        // variant follows the activity's current mode.
        if (args == null || !args.getBoolean("positiveButtonDestructive")) {
            builder = new AlertDialog.Builder(activity);
        } else {
            if (ThemeUtils.isDarkMode(activity)) {
                i = ThemeIds.DestructiveAlertDialogDark;
            } else {
                i = ThemeIds.DestructiveAlertDialogLight;
            }
            builder = new AlertDialog.Builder(activity, i);
        }
        // The message is parsed as HTML, so markup such as bold or anchor tags is rendered. An
        // empty or null message is logged, and the dialog then has no message.
        if (CoreUtils.isNotEmpty(message)) {
            builder.setMessage(Html.fromHtml(message));
        } else {
            this.logger.err("Message is null or empty");
        }
        if (title != null) {
            builder.setTitle(title);
        }
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, this);
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, this);
        }
        return builder.create();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        Bundle args = getArguments();
        this.dialogId = args != null ? args.getInt(ID) : Integer.MIN_VALUE;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.listener != null) {
            this.listener.onDismissed(this.dialogId, dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (this.listener != null) {
            this.listener.onCancelled(this.dialogId, dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The message view is absent when the dialog was built without a message
        TextView messageView = (TextView) getDialog().findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * which is DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2) and is passed through
     * unchanged with the dialog id.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.listener != null) {
            this.listener.onButtonClicked(this.dialogId, dialog, which);
        }
    }

    public void setOnAlertDialogFragmentListener(AlertDialogListener listener2) {
        this.listener = listener2;
    }
}
