/*
 * Connects a NumberWheelController to the dialog base. The wheel is the panel that confirm
 * submits, and onConfirmed reports its value as a Double to the result listener.
 */
package app.wheel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import app.shared.ui.component.NumberWheelController;
import app.shared.ui.component.PickerPanel;

public abstract class WheelDialog extends OrderDialogBase {

    public final ResultListener resultListener;
    public NumberWheelController wheel;
    protected NumberWheelController getWheel() {
        return wheel;
    }

    public WheelDialog(Context context, Intent initInfo, ResultListener listener) {
        super(context, initInfo);
        resultListener = listener;
        // Runs after the super constructor has already built the content, so populateContent
        // cannot rely on state set here or on resultListener.
        applyIntent(initInfo);
    }

    public final Handler handler = new Handler();
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            NumberWheelController wheel = getWheel();
            if (getWheel() != null) {
                wheel.refresh();
            }
        }
    };

    @Override
    public PickerPanel getPanel() {
        return wheel;
    }

    @Override
    public void show() {
        super.show();
        // Refreshes the wheel 200 ms after show, if a wheel is set.
        handler.postDelayed(hideRunnable, 200);
    }

    public abstract void onShowWheel();

    public void onConfirmed() {
        // The hook runs first, and no result is sent when no wheel was set.
        onShowWheel();
        if (getWheel() != null) {
            resultListener.onResult(this, (Double) getPanel().getValue());
        }
    }

    public void setWheel(NumberWheelController wheel) {
        this.wheel = wheel;
    }

    public abstract void applyIntent(Intent initInfo);

    public interface ResultListener {
        void onResult(DialogInterface dialog, Double val);
    }

}
