/*
 * Adds a ValueListener callback type to the wheel editor dialog; it delivers a picked Double,
 * possibly null, together with the dialog.
 */
package app.wheel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

public abstract class PickerDialogBase extends WheelEditorDialog {

    public PickerDialogBase(Activity c, Intent initInfo, ResultListener listener, ViewGroup parent,
                            View source) {
        super(c, initInfo, listener, parent, source);
    }

    public interface ValueListener {
        void onValue(DialogInterface dialog, Double val);
    }

}
