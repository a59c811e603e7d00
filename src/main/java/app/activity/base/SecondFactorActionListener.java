/*
 * Debug-menu action that starts the second-factor reset chain by creating a SecondFactorUserInput
 * dialog titled "UserName".
 */
package app.activity.base;

import android.app.Activity;

public class SecondFactorActionListener implements DebugMenu.ActionHandler {
    public final DebugMenu debugMenu;

    public SecondFactorActionListener(final DebugMenu debugMenu) {
        this.debugMenu = debugMenu;
    }

    @Override
    public void perform(Activity activity) {
        new SecondFactorUserInput(this, activity, "UserName", activity);
    }
}
