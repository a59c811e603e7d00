/*
 * An abstract base for dialog fragments that open full screen and cannot be cancelled. When
 * dismissed, they report back to the session credentials with the host activity. Subclasses
 * provide the tag.
 */
package sab.gt.shared.msg;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.activity.base.ActivityHost;
import app.shared.util.BaseUIUtil;

import control.Control;

import sab.gt.shared.activity.launcher.BaseDialogFragment;

public abstract class FeatureIntroDialogFragment extends BaseDialogFragment {

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after super.dismiss. The host activity must be an ActivityHost, or the cast throws.
        Control.getInstance().getSessionCredentials().onIntroDismissed((ActivityHost)getActivity());
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and outside taps do not close the dialog, so closing goes through dismiss and
        // its notification.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        BaseUIUtil.setFullscreenDialog(dialog, requireActivity());
        return dialog;
    }

    public abstract String tag();
}
