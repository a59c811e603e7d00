/*
 * Builds a non-cancelable advisors dialog whose message first shows plain labels; once the dialog
 * is shown, a show listener swaps in links. Dismissing it through the OK button or the back key
 * runs the feature intro check for the owning activity.
 */
package app.shared.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;

import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import shared.app.BaseAlertDialog;
import app.shared.persistent.FeatureIntroManager;
import app.shared.util.BaseUIUtil;

public class InteractiveAdvisorsDialog extends BaseAlertDialog {
    public View dialogView;

    /**
     * The title is stored under the key that both create() and the link runnable read back.
     */
    public static Bundle createArguments(String title) {
        Bundle arguments = new Bundle();
        arguments.putString("INTERACTIVE_ADVISORS_TITLE", title);
        return arguments;
    }

    public static Dialog create(final Activity activity, Bundle arguments) {
        final InteractiveAdvisorsDialog dialog = new InteractiveAdvisorsDialog(activity);
        // Views are looked up in dialogView, which the constructor inflates, so getContentView is
        // ready before create() uses it.
        TextView labelView = (TextView) dialog.getContentView().findViewById(ViewIds.marketplaceLabel);
        labelView.setText("(" + AndroidResources.getString(StringIds2.investorsMarketplace) + ")");

        TextView messageView = (TextView) dialog.getContentView().findViewById(ViewIds.advisorsMessage);
        // The format arguments are the title, a double line break, the marketplace label and the
        // partition label, in the same order the link runnable uses when it swaps in anchors.
        messageView.setText(BaseUIUtil.htmlToSpanned(AndroidResources.getFormattedString(StringIds2.interactiveAdvisorsMessage, arguments.getString("INTERACTIVE_ADVISORS_TITLE"), "<br/><br/>", AndroidResources.getString(StringIds2.investorsMarketplace), AndroidResources.getString(StringIds2.accountPartition))), TextView.BufferType.SPANNABLE);

        attachShowListener(dialog, messageView, arguments);
        return dialog;
    }

    public static void attachShowListener(Dialog dialog, TextView messageView, Bundle arguments) {
        dialog.setOnShowListener(new AdvisorsShowListener(messageView, arguments));
    }

    public InteractiveAdvisorsDialog(final Activity activity) {
        super(activity);
        dialogView = getLayoutInflater().inflate(getLayoutId(), null);
        setView(dialogView);
        // With cancel off, touching outside does not close the dialog. The OK button and the back
        // key override both call dismiss, which triggers the intro check.
        setCancelable(false);
        setButton(DialogInterface.BUTTON_POSITIVE, AndroidResources.getString(StringIds2.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FeatureIntroManager.instance.checkIntro(activity, activity.getIntent());
            }
        });
    }

    @Override
    public View getContentView() {
        return dialogView;
    }

    public int getLayoutId() {
        return LayoutIds.interactiveAdvisorsDialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }
}
