/*
 * Builds a confirm/cancel alert whose message is a formatted string containing gid followed by a
 * details paragraph. create() keeps the built dialog so that both buttons can later dismiss it and
 * remove it from its owner activity. Confirming also calls CrashReporter.restartAppIfCrashed(true)
 * before dismissing.
 */
package app.shared.activity.login;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import res.StringIds2;

import shared.app.CrashReporter;

import app.compat.AndroidResources;

public class ConfirmationDialog extends AlertDialog.Builder {
    public AlertDialog dialog;

    public ConfirmationDialog(Context context, String gid) {
        super(context);
        setTitle(
                StringIds2.confirmation_title
        );
        setMessage(
                AndroidResources.getFormattedString(StringIds2.confirmation_message, gid) + "\n\n" + AndroidResources.getString(StringIds2.confirmation_details)
        );
        setPositiveButton(StringIds2.confirm, this::onConfirmClick);
        setNegativeButton(StringIds2.cancel, this::onCancelClick);
    }

    /**
     * Requires create() to have run first, because the dialog field is assigned only there.
     */
    public void dismissAndRemove() {
        dialog.dismiss();
        dialog.getOwnerActivity().removeDialog(218);
    }

    @Override
    public AlertDialog create() {
        // Caches the created dialog so dismissAndRemove can reach it from the button handlers.
        return dialog = super.create();
    }

    public final void onConfirmClick(DialogInterface dialog, int which) {
        acceptAndDismiss();
    }

    public final void onCancelClick(DialogInterface dialog, int which) {
        dismissAndRemove();
    }

    /**
     * The restart call comes before the dismiss, so it runs even though the dialog is then torn
     * down.
     */
    public void acceptAndDismiss() {
        CrashReporter.restartAppIfCrashed(true);
        dismissAndRemove();
    }
}
