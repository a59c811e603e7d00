/*
 * Debug-menu action that starts the password-reset chain by creating a PasswordResetInput dialog
 * titled "UserName" on the given activity.
 */
package app.activity.base;

import android.app.Activity;

public class PasswordResetActionListener implements DebugMenu.ActionHandler {
    public final DebugMenu debugMenu;

    public PasswordResetActionListener(final DebugMenu debugMenu) {
        this.debugMenu = debugMenu;
    }

    @Override
    public void perform(Activity activity) {
        new PasswordResetInput(this, activity, "UserName", activity);
    }
}
