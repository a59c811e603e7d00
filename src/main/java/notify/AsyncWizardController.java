package notify;

import android.app.Activity;

import app.notify2.TypeAndId;

/**
 * Keeps the wizard the server asks to start (after app start) until a screen can show it.
 */
public interface AsyncWizardController {
    void setWizard(TypeAndId postAppStart);

    void show(Activity activity);
}
