/*
 * Dialog that stores the entered text, as typed and untrimmed, as the simulated ADID in the shared
 * AppConfig instance, then confirms it with a short toast. CoreUtils.isEmpty on the same text
 * picks the toast wording, so the tester can tell a cleared simulation from a set one.
 */
package app.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.shared.persistent.AppConfig;

import text.CoreUtils;

/**
 * Input dialog to simulate ADID through {@link app.shared.persistent.AppConfig#setSimulatedAdid(String)}.
 */
public class AdidSimulationInput extends DebugMenu.TextInputDialog {
    public final DebugMenu debugMenu;
    public final Activity activity;

    public AdidSimulationInput(DebugMenu debugMenu, Context context, String title, String defaultText, String message, Activity activity) {
        super(context, title, defaultText, message);
        this.debugMenu = debugMenu;
        this.activity = activity;
    }

    @Override
    public void onTextEntered(String adid) {
        // The text is stored as entered, so an empty entry is stored too, and the toast below
        // reports it as a cleanup.
        AppConfig.instance.setSimulatedAdid(adid);
        Toast.makeText(activity, CoreUtils.isEmpty(adid) ?
                "ADID simulation was cleaned up." : String.format("You configured to simulate ADID=%s", adid), Toast.LENGTH_SHORT).show();
    }
}
