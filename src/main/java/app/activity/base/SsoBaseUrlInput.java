/*
 * Stores the entered text as is, with no trimming or check, and echoes it back in a toast.
 */
package app.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.shared.persistent.AppConfig;

/**
 * This dialog allows user or QA to override default SSO BaseUrl. It works through {@link app.shared.persistent.AppConfig#setSimulateSsoBaseUrl(String)}.
 */
public class SsoBaseUrlInput extends DebugMenu.TextInputDialog {
    public final DebugMenu debugMenu;
    public final Activity activity;

    public SsoBaseUrlInput(DebugMenu debugMenu, Context context, String title, String message,
                           Activity activity) {
        super(context, title, message);
        this.debugMenu = debugMenu;
        this.activity = activity;
    }

    @Override
    public void onTextEntered(String baseUrl) {
        // Overwrites the stored value at once; the toast only reports what was stored.
        AppConfig.instance.setSimulateSsoBaseUrl(baseUrl);
        Toast.makeText(activity, "SsoBaseUrl changed to: " + baseUrl, Toast.LENGTH_SHORT).show();
    }
}
