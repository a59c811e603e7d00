/*
 * Builds a time entry view from hour, minute, second and AM/PM NumberPickers and installs it in
 * the given AlertDialog. The pickers are chained: a wrap of the seconds moves the minute, a wrap
 * of the minutes moves the hour through handleHourWrap, and in 12-hour mode crossing between 11
 * and 12 flips the shared isPm flag, which updateAmPmVisibility copies into the AM/PM picker. The
 * locale's best hour-minute pattern supplies the separator text and the hour letter that sets the
 * hour range. getHour and setHour convert between a 24-hour value and the 12-hour picker value
 * using isPm.
 */
package app.shared.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import res.ViewIds;
import res.LayoutIds;

import java.text.DateFormatSymbols;
import java.util.Locale;

public class TimePickerHelper {

    /**
     * Skeletons passed to getBestDateTimePattern: hour and minute in 24-hour (H) or 12-hour (h)
     * form, with the locale choosing order and separators.
     */
    private static final String FORMAT_24 = "Hm";
    private static final String FORMAT_12 = "hm";

    public final Locale locale;
    public final boolean is24Hour;
    /**
     * In 12-hour mode setHour sets this true for hours 0–11 and false for 12–23, and getHour reads
     * it the same way.
     */
    public boolean isPm;
    public final View rootView;
    public final NumberPicker hourPicker;
    public final NumberPicker minutePicker;
    public final NumberPicker secondPicker;
    public final NumberPicker amPmPicker;
    public final TextView separatorTop;
    public final TextView separatorBottom;
    public char hourFormatChar;

    public TimePickerHelper(Context context, boolean is24Hour, AlertDialog dialog) {
        LayoutInflater inflater = LayoutInflater.from(context);
        this.rootView = inflater.inflate(LayoutIds.timePickerDialog, null);
        dialog.setView(rootView);
        this.is24Hour = is24Hour;
        this.locale = context.getResources().getConfiguration().locale;
        // Two strings, shown as the labels of amPmPicker's values 0 and 1.
        String[] amPmStrings = DateFormatSymbols.getInstance(locale).getAmPmStrings();

        // Its range is set only at the end of the constructor, by updateHourRange.
        hourPicker = rootView.findViewById(ViewIds.hourPicker);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (!is24HourFormat()) {
                    // Only a step between 11 and 12 flips the half-day; the wrap from 12 to 1 does
                    // not. With the 0–11 range used for K, the value 12 never appears, so this
                    // listener never flips.
                    if ((oldVal == 11 && newVal == 12) || (oldVal == 12 && newVal == 11)) {
                        isPm = !isPm;
                        updateAmPmVisibility();
                    }
                }
            }
        });

        minutePicker = (NumberPicker) rootView.findViewById(ViewIds.minutePicker);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setOnLongPressUpdateInterval(100L);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                handleHourWrap(oldVal, newVal);
            }
        });

        secondPicker = (NumberPicker) rootView.findViewById(ViewIds.secondPicker);
        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(59);
        secondPicker.setOnLongPressUpdateInterval(100L);
        secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int secondMin = secondPicker.getMinValue();
                int secondMax = secondPicker.getMaxValue();
                // Only an exact max-to-min or min-to-max jump counts as a wrap. For example, 59→0
                // moves the minute up by one and 0→59 moves it down.
                if (oldVal == secondMax && newVal == secondMin) {
                    int minute = minutePicker.getValue();
                    // With wrapping enabled, NumberPicker wraps an out-of-range value, so 59+1
                    // becomes 0. setValue does not fire the minute listener, so the hour carry is
                    // called directly.
                    minutePicker.setValue(minute + 1);
                    handleHourWrap(minute, minutePicker.getValue());
                } else if (oldVal == secondMin && newVal == secondMax) {
                    int minute = minutePicker.getValue();
                    minutePicker.setValue(minute - 1);
                    handleHourWrap(minute, minutePicker.getValue());
                }
            }
        });

        amPmPicker = (NumberPicker) rootView.findViewById(ViewIds.amPmPicker);
        amPmPicker.setMinValue(0);
        amPmPicker.setMaxValue(1);
        amPmPicker.setDisplayedValues(amPmStrings);
        amPmPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                picker.requestFocus();
                // The picker has only two values, so any change is a switch and the flag simply
                // flips. updateAmPmVisibility then sets the picker from the flag.
                isPm = !isPm;
                updateAmPmVisibility();
            }
        });

        separatorTop = (TextView) rootView.findViewById(ViewIds.hourMinuteSeparator);
        separatorBottom = (TextView) rootView.findViewById(ViewIds.minuteSecondSeparator);

        // detectHourFormat must run before updateHourRange, which reads hourFormatChar.
        // updateAmPmVisibility runs last to match the AM/PM picker to isPm, which starts false.
        setSeparatorText();
        detectHourFormat();
        updateHourRange();
        updateAmPmVisibility();
    }

    public final boolean is24HourFormat() {
        return is24Hour;
    }

    public int getHour() {
        int hour = hourPicker.getValue();
        if (is24HourFormat()) {
            return hour;
        }
        // In 12-hour mode %12 folds a picker value of 12 to 0, and 12 is added when isPm is false.
        // For example, 12 with isPm true gives 0, and 3 with isPm false gives 15.
        if (isPm) {
            return hour % 12;
        }
        return (hour % 12) + 12;
    }

    public int getMinute() {
        return minutePicker.getValue();
    }

    public int getSecond() {
        return secondPicker.getValue();
    }

    /**
     * Carries a minute wrap into the hour: 59→0 adds one hour and 0→59 subtracts one. In 12-hour
     * mode, reaching 12 going up or 11 going down flips isPm; for example, hour 11 with minutes
     * 59→0 becomes 12 and flips. hourPicker.setValue does not fire the hour listener, so the flip
     * is not applied twice.
     */
    public final void handleHourWrap(int oldVal, int newVal) {
        int minuteMin = minutePicker.getMinValue();
        int minuteMax = minutePicker.getMaxValue();
        if (oldVal == minuteMax && newVal == minuteMin) {
            int hours = hourPicker.getValue() + 1;
            if (!is24HourFormat() && hours == 12) {
                isPm = !isPm;
                updateAmPmVisibility();
            }
            hourPicker.setValue(hours);
        } else if (oldVal == minuteMin && newVal == minuteMax) {
            int hours = hourPicker.getValue() - 1;
            if (!is24HourFormat() && hours == 11) {
                isPm = !isPm;
                updateAmPmVisibility();
            }
            hourPicker.setValue(hours);
        }
    }

    public void clearFocus() {
        rootView.clearFocus();
    }

    /**
     * Takes the text between the last H (or h) and the next m in the locale pattern. For example,
     * "HH:mm" gives ":" and "H.mm" gives ".". With no H or h the separator is ":"; with no later m
     * it is the single character after the hour letter.
     */
    public final void setSeparatorText() {
        String pattern = is24Hour ? FORMAT_24 : FORMAT_12;
        String format = DateFormat.getBestDateTimePattern(locale, pattern);
        int separatorStart = format.lastIndexOf('H');
        if (separatorStart == -1) {
            separatorStart = format.lastIndexOf('h');
        }
        String separator;
        if (separatorStart == -1) {
            separator = ":";
        } else {
            int separatorEnd = format.indexOf('m', separatorStart + 1);
            if (separatorEnd == -1) {
                separator = Character.toString(format.charAt(separatorStart + 1));
            } else {
                separator = format.substring(separatorStart + 1, separatorEnd);
            }
        }
        // The pattern has no seconds field, so the same separator is reused between minutes and
        // seconds.
        separatorTop.setText(separator);
        separatorBottom.setText(separator);
    }

    public void setHour(int hour) {
        // A value that already matches returns early and leaves isPm and the picker untouched.
        if (hour == getHour()) {
            return;
        }
        // Maps 0→12 with isPm true, 12→12 with isPm false and 13–23 to 1–11 with isPm false. For
        // example, setHour(15) sets picker 3 and isPm false, which getHour turns back into 15.
        if (!is24HourFormat()) {
            if (hour >= 12) {
                isPm = false;
                if (hour > 12) {
                    hour -= 12;
                }
            } else {
                isPm = true;
                if (hour == 0) {
                    hour = 12;
                }
            }
            updateAmPmVisibility();
        }
        hourPicker.setValue(hour);
    }

    public void setMinute(int minute) {
        if (minute == getMinute()) {
            return;
        }
        // setValue does not notify the listener, so setting minutes programmatically never carries
        // into the hour.
        minutePicker.setValue(minute);
    }

    public void setSecond(int second) {
        if (second == getSecond()) {
            return;
        }
        secondPicker.setValue(second);
    }

    public final void updateAmPmVisibility() {
        // In 24-hour mode the picker is only hidden; its value is not updated.
        if (is24HourFormat()) {
            amPmPicker.setVisibility(View.GONE);
            return;
        }
        // isPm false selects index 1, so hours 12–23 show amPmStrings[1].
        int index = isPm ? 0 : 1;
        amPmPicker.setValue(index);
        amPmPicker.setVisibility(View.VISIBLE);
    }

    /**
     * Scans the pattern for the first of H, h, K or k; for example, "h:mm a" gives 'h'. If none is
     * found, hourFormatChar is left unchanged.
     */
    public final void detectHourFormat() {
        String pattern = is24Hour ? FORMAT_24 : FORMAT_12;
        String format = DateFormat.getBestDateTimePattern(locale, pattern);
        int length = format.length();
        for (int i = 0; i < length; i++) {
            char c = format.charAt(i);
            if (c == 'H' || c == 'h' || c == 'K' || c == 'k') {
                hourFormatChar = c;
                return;
            }
        }
    }

    /**
     * k counts 1–24, H counts 0–23, K counts 0–11 and h counts 1–12. Any other letter gets 0–23 in
     * 24-hour mode and 1–12 otherwise.
     */
    public final void updateHourRange() {
        if (is24HourFormat()) {
            if (hourFormatChar == 'k') {
                hourPicker.setMinValue(1);
                hourPicker.setMaxValue(24);
            } else {
                hourPicker.setMinValue(0);
                hourPicker.setMaxValue(23);
            }
        } else if (hourFormatChar == 'K') {
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(11);
        } else {
            hourPicker.setMinValue(1);
            hourPicker.setMaxValue(12);
        }
    }
}
