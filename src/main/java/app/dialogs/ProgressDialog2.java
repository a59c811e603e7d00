/*
 * Shows a cancellable progress dialog. The constructor inflates a layout holding a progress bar
 * and sets the message text, cancel rules and a negative button; updateProgress then moves the
 * bar.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import app.compat.AndroidResources;
import res.LayoutIds;
import res.ViewIds;
import shared.app.BaseAlertDialog;

public class ProgressDialog2 extends BaseAlertDialog {
    public ProgressBar progressBar;
    public final View contentView2;

    public ProgressDialog2(Context context, final String title, final boolean cancellable,
                           final boolean popup, final int textId,
                           final OnCancelListener listener) {
        super(context);
        // inflateView calls the overridable getLayoutId from the constructor, so an override runs
        // before subclass fields are assigned. The layout must contain progress_bar, or
        // updateProgress fails.
        contentView2 = inflateView();

        setView(contentView2);
        setMessage(title);
        setCancelable(cancellable);
        // A popup dialog stays open on outside touches; a non-popup one is cancelled by them.
        setCanceledOnTouchOutside(!popup);
        setOnCancelListener(listener);

        setButton(DialogInterface.BUTTON_NEGATIVE,
                AndroidResources.getString(textId),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        // Uses cancel() rather than dismiss(), so the OnCancelListener passed in
                        // also hears the button press.
                        dialog.cancel();
                    }

                });
    }

    public final View inflateView() {
        final LayoutInflater inflater = getLayoutInflater();
        final int layoutId = getLayoutId();
        View view = inflater.inflate(layoutId, null);

        this.progressBar = (ProgressBar) view.findViewById(ViewIds.progress_bar);

        return view;
    }

    public int getLayoutId() {
        return LayoutIds.progress_dialog;
    }

    public void updateProgress(int percent) {
        progressBar.setProgress(percent);
    }
}
