/*
 * Dialog that sets the static ExpandableAllocationListAdapter.searchThreshold from the entered
 * integer and confirms the stored value in a toast. Text that Integer.parseInt rejects, such as
 * "12.5" or "abc", resets the threshold to 10 instead, and the toast says a default was used.
 */
package app.activity.base;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.shared.account.ExpandableAllocationListAdapter;

public class ThresholdInput extends DebugMenu.TextInputDialog {
    public final DebugMenu debugMenu;
    public final Activity activity;

    public ThresholdInput(DebugMenu debugMenu, Context context, String title, String defaultText, String message, Activity activity) {
        super(context, title, defaultText, message);
        this.debugMenu = debugMenu;
        this.activity = activity;
    }

    @Override
    public void onTextEntered(String text) {
        try {
            // parseInt accepts a sign, so "-5" stores a negative threshold, but " 5" with a space
            // throws and falls back to 10.
            ExpandableAllocationListAdapter.searchThreshold = Integer.parseInt(text);
            Toast.makeText(activity, "New value of treshold was set to :" + ExpandableAllocationListAdapter.searchThreshold, Toast.LENGTH_SHORT).show();
        } catch (NumberFormatException ex) {
            ExpandableAllocationListAdapter.searchThreshold = 10;
            Toast.makeText(activity, "New value was not recognized as integer. " +
                    "Default value used: " + ExpandableAllocationListAdapter.searchThreshold, Toast.LENGTH_SHORT).show();
        }
    }
}
