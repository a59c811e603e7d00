/*
 * Debug menu action that starts the recovery flow. It posts CheckEligibilityTask to the worker and
 * shows a short toast at once, before any result arrives.
 */
package app.activity.base;

import android.app.Activity;
import android.widget.Toast;

import shared.app.WorkerThreadManager;

public class RecoverAction implements DebugMenu.ActionHandler{

    public final DebugMenu debugMenu;

    public RecoverAction(DebugMenu debugMenu){
        this.debugMenu = debugMenu;
    }

    @Override
    public void perform(Activity activity) {
        WorkerThreadManager.getWorker().post( new CheckEligibilityTask(this, activity ) );

        Toast.makeText(activity, "recover started", Toast.LENGTH_SHORT).show();

    }

}
