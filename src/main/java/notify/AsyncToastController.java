package notify;

import android.app.Activity;

import app.notify2.ActionSet;

/**
 * Keeps the toasts the server sends while no screen can show them and shows them on the next
 * screen that can.
 */
public interface AsyncToastController {
    void addToast(ActionSet data);

    void clear();

    void show(Activity activity);
}
