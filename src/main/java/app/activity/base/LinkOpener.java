/*
 * Dialog that shows the entered link in a toast and then passes it to BaseClient's loginWithFlag
 * with the flag set to true.
 */
package app.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import shared.app.BaseClient;

import text.CoreUtils;

public class LinkOpener extends DebugMenu.TextInputDialog {
    public final DebugMenu debugMenu;
    public final Activity activity;

    public LinkOpener(DebugMenu debugMenu, Context context, String title, String defaultText, Activity activity) {
        super(context, title, defaultText);
        this.debugMenu = debugMenu;
        this.activity = activity;
    }

    @Override
    public void onTextEntered(String link) {
        Toast.makeText(activity, "Opening link = " + link, Toast.LENGTH_SHORT).show();
        // The toast shows the raw text, but the login call gets the text after CoreUtils.sanitize
        // and trim, so surrounding spaces are dropped.
        BaseClient.getInstance().loginWithFlag(CoreUtils.sanitize(link).trim(), true);
    }
}
