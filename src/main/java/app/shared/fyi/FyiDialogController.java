package app.shared.fyi;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

/**
 * Opens the notification screens (FYI, bulletins, push messages) and tells activities about FYI
 * updates; the platform provides it (AppServices.getFyiController()).
 */
public interface FyiDialogController {
    /** An FYI update arrived: activities listening for it are told. */
    void hideDialog(Activity activity);

    /** The FYI count changed: activities listening for it are told. */
    void showDialog(Activity activity);

    void dismissDialog(Activity activity);

    /** Opens the bulletin screen with the request code. */
    void showDialogWithRequestCode(Activity activity, int requestCode);

    /** Opens the push messages screen. */
    void setDialogCancelable(Activity activity, boolean expandLatestUnread);

    /** Opens the FYI screen. */
    void showDialogCancelable(Activity activity, boolean expandLatestUnread);

    /** Handles a click on the header notifications; true when it was handled. */
    boolean isDialogShowing();

    DialogFragment getDialog();

    /** Opens the FYI screen without expanding a notification. */
    default void openFyi(Activity activity) {
        showDialogCancelable(activity, false);
    }
}
