/*
 * An AlertDialog that hosts a TimePickerHelper for hour, minute and second, with positive and
 * negative buttons. The positive button passes the picker's three values to the TimeSetListener.
 * The negative button cancels the dialog. The three values are saved to and restored from the
 * dialog's instance state, so they survive recreation.
 */
package app.shared.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;

import app.compat.AndroidResources;

import res.StringIds2;

public abstract class TimePickerDialogBase extends AlertDialog implements DialogInterface.OnClickListener {

    public interface TimeSetListener {
        void onTimeSet(int hourOfDay, int minute, int second);
    }

    public final TimePickerHelper picker;
    public final TimeSetListener callback;

    public TimePickerDialogBase(Context context, TimeSetListener callback,
                                   int hour, int minute, int second, boolean is24Hour) {
        // The theme is resolved in a static helper because no instance methods may run before the
        // super constructor.
        super(context, getThemeResId(context));
        this.callback = callback;

        picker = new TimePickerHelper(context, is24Hour, this);
        picker.setHour(hour);
        picker.setMinute(minute);
        picker.setSecond(second);

        setButton(DialogInterface.BUTTON_POSITIVE, AndroidResources.getString(StringIds2.positiveButtonText), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, AndroidResources.getString(StringIds2.negativeButtonText), this);
    }

    public static int getThemeResId(Context context) {
        TypedValue resolved = new TypedValue();
        // Resolves the platform timePickerDialogTheme attribute from the context's theme;
        // resolveAttribute with true follows references to a final resource id.
        context.getTheme().resolveAttribute(android.R.attr.timePickerDialogTheme, resolved, true);
        return resolved.resourceId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                picker.clearFocus();
                // Reported only from the positive button. Cancelling, or dismissing any other way,
                // never calls the listener.
                callback.onTimeSet(picker.getHour(), picker.getMinute(), picker.getSecond());
                break;
            case BUTTON_NEGATIVE:
                cancel();
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // These keys must match those written in onSaveInstanceState. A missing key yields 0 from
        // getInt.
        int hour = savedInstanceState.getInt("hour");
        int minute = savedInstanceState.getInt("minute");
        int second = savedInstanceState.getInt("second");
        picker.setHour(hour);
        picker.setMinute(minute);
        picker.setSecond(second);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("hour", picker.getHour());
        state.putInt("minute", picker.getMinute());
        state.putInt("second", picker.getSecond());
        return state;
    }
}
