/*
 * Reports a failed scanner add: once an activity is available, the message goes to the
 * subscription's fragment as a non-important snackbar, and the state is cleared.
 */
package app.activity.quotes;

import android.app.Activity;

import app.activity.base.BaseActivity;
import app.shared.activity.base.ActivityStateHost;

/**
 * A task that shows the message (from the callback) in the subscription's scanner fragment.
 */
public class ShowMessageTask extends ActivityStateHost.ActivityActionState {
    public final ScannerAddCallback callback;
    public final String message;

    public ShowMessageTask(ScannerAddCallback callback, String message) {
        callback.owner.super();
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void onActivity(Activity activity) {
        showMessage((BaseActivity) activity);
    }

    public void showMessage(BaseActivity baseActivity) {
        // If the subscription's fragment is not a scanner fragment, the message is dropped, but
        // the state is still cleared.
        if (callback.owner.getFragment() instanceof QuotesFromScannerFragment) {
            ((QuotesFromScannerFragment) callback.owner.getFragment()).showSnackBar(message, false);
        }
        clearCurrentState();
    }
}
