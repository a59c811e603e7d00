/*
 * Dialog that arms a redirect simulation. It registers a RedirectHandler for the entered user name
 * as a pending filter, then shows a toast asking the tester to log in.
 */
package app.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.misc.Dispatcher;

public class RedirectSimulationInput extends DebugMenu.TextInputDialog {
    public final DebugMenu debugMenu;
    public final Activity activity;

    public RedirectSimulationInput(DebugMenu debugMenu, Context context, String title, String defaultText, String message,
                                   Activity activity) {
        super(context, title, defaultText, message);
        this.debugMenu = debugMenu;
        this.activity = activity;
    }

    @Override
    public void onTextEntered(String userName) {
        // Registering sends nothing yet; the redirect string is dispatched only when the handler
        // later sees a message of its type.
        Dispatcher.registerPendingFilter(new RedirectHandler(this, userName));
        Toast.makeText(activity, String.format("Simulated redirect to \"%s\", do login.", userName), Toast.LENGTH_SHORT).show();
    }
}
