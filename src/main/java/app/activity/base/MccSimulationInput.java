/*
 * Sanitizes and trims the input once. That value is stored as the simulated MCC and also labels a
 * confirm dialog whose action is requestRestart. The partner region is reset each time input is
 * accepted.
 */
package app.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.compat.AndroidResources;

import sab.gt.app.R;
import shared.app.CrashReporter;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

/**
 * Stores a simulated Mobile Country Code (MCC), or clears it on empty input, and offers to restart the app.
 */
public class MccSimulationInput extends DebugMenu.TextInputDialog {
    public final DebugMenu debugMenu;
    public final Activity activity;

    public MccSimulationInput(DebugMenu debugMenu, Context context, String title, Activity activity) {
        super(context, title);
        this.debugMenu = debugMenu;
        this.activity = activity;
    }

    /**
     * Calls CrashReporter.restartAppIfCrashed with true; the confirm dialog below uses it as a
     * method reference.
     */
    public static void requestRestart() {
        CrashReporter.restartAppIfCrashed(true);
    }

    @Override
    public void onTextEntered(String text) {
        String sanitized = CoreUtils.sanitize(text).trim();
        // The format toast appears only when the text fails CoreUtils.isNotBlank yet is not empty.
        // Empty text takes the else branch and clears the simulation.
        if (!CoreUtils.isNotBlank(text) && !text.isEmpty()) {
            Toast.makeText(activity, text +
                    "Mobile Country Code(MCC) expected format for Australia:\"au\", USA \"us\""
                    , Toast.LENGTH_SHORT).show();
        } else {
            // Set to null on both storing and clearing, before the new MCC is written.
            AppConfig.instance.setPartnerRegion(null);
            // Empty input stores null, which clears the simulation; anything else stores the
            // sanitized, trimmed text.
            AppConfig.instance.setSimulateMcc(text.isEmpty() ? null : sanitized);
            // The dialog text starts with the stored value, or with "CLEAR-" when the sanitized
            // text is empty, followed by the restart alert string. requestRestart is passed as the
            // first callback and null as the second.
            BaseUIUtil.createConfirmDialog(activity, (sanitized.isEmpty() ? "CLEAR-" : sanitized) +
                    " simulation" + "\n" +
                    AndroidResources.getStringWithArgs(R.string.RESTART_APP_ALERT_TITLE, "${mobileTws}"), MccSimulationInput::requestRestart
                    , null).show();
        }
    }
}
