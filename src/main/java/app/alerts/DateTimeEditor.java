/*
 * Edits an alert's expiry date and time through two text views: the base editor's content view
 * shows the date and a separate view shows the time, and tapping either opens a picker dialog.
 * Values travel as Calendar objects. applyValue parses the alert's expiry string, applyCalendar
 * writes both texts, and getSelectedValue rebuilds a Calendar by parsing those texts back. A
 * picker callback acts only when the picked part differs from the current selection; it then marks
 * the editor active, rewrites that view and reports the recombined value. The open dialogs are
 * kept in fields so that release and refresh can dismiss them.
 */
package app.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import alerts.AlertInfo;
import app.compat.AndroidResources;
import res.ColorRes;
import app.shared.activity.orders.EditorContext;
import app.shared.activity.orders.OrderEntryBase;
import shared.app.SafeDialog;
import app.shared.util.BaseUIUtil;
import utils.DateFormats;
import utils.StringHelper;

public abstract class DateTimeEditor extends OrderEntryBase {
    /**
     * The same local formats write the view texts and later parse them back, so the texts must
     * stay in the form these formats produce for getSelectedValue and the click handlers to read
     * them.
     */
    public static final DateFormat dateFormat = DateFormat.getDateInstance();
    public static final DateFormat englishDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
    public static final DateFormat englishTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ENGLISH);
    public static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Holds the dialog opened by the last tap. Each tap replaces it, and dismissDialogs reads it
     * to close the dialog.
     */
    public DatePickerDialog datePickerDialog;
    public AlertDialog timePickerDialog;
    public final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // The picked time is placed on today's date. Only its hour and minute are used
            // afterwards, by isTimeChanged and setTimeText.
            Date newDate = new Date();
            newDate.setHours(hour);
            newDate.setMinutes(minute);
            if (DateTimeEditor.this.isValueChanged(newDate, 1)) {
                DateTimeEditor.this.setActive(true);
                DateTimeEditor.this.setTimeText(newDate);
                // getSelectedValue parses both views again after the time text is rewritten, so
                // the listener receives the shown date combined with the new time.
                DateTimeEditor.this.getListener().onValueChange(DateTimeEditor.this, DateTimeEditor.this.getSelectedValue());
            }
        }
    };
    public TextView timeView;

    public DateTimeEditor(final Activity activity, View view, int contentResId, int timeViewResId, int captionResId, OrderEntryBase.ValueChangeListener listener) {
        super(new EditorContext().setActivity(activity).setView(view).setLabelId(contentResId).setTitleId(captionResId).setListener(listener));
        this.timeView = (TextView) view.findViewById(timeViewResId);
        this.timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing in edit mode, where refreshView hides the time view, or while
                // the visible flag is false.
                if (!DateTimeEditor.this.isEditMode() && DateTimeEditor.this.isVisibleFlag()) {
                    String timeStr = DateTimeEditor.this.timeView.getText().toString();
                    boolean is24HourView = android.text.format.DateFormat.is24HourFormat(activity);
                    Date val = new Date();
                    // If the time text cannot be parsed, for example when it is empty, val keeps
                    // the current moment and the picker opens at the present time.
                    try {
                        val = DateTimeEditor.this.getTimeFormat().parse(timeStr);
                    } catch (ParseException e) {
                    }
                    DateTimeEditor.this.timePickerDialog = DateTimeEditor.this.createTimePickerDialog(activity, val, is24HourView);
                    DateTimeEditor.this.timePickerDialog.show();
                }
            }
        });
        getDateView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DateTimeEditor.this.isEditMode() && DateTimeEditor.this.isVisibleFlag()) {
                    String dateStr = DateTimeEditor.this.getDateView().getText().toString();
                    Date val = new Date();
                    try {
                        val = DateTimeEditor.dateFormat.parse(dateStr);
                    } catch (ParseException e) {
                    }
                    // Date.getYear counts from 1900 while the picker takes the full year, so 124
                    // becomes 2024. Months are zero-based in both, so they pass through unchanged.
                    DateTimeEditor.this.datePickerDialog = new DatePickerDialog(activity, DateTimeEditor.this.dateSetListener, val.getYear() + 1900, val.getMonth(), val.getDate()) {
                        @Override
                        public void dismiss() {
                            // Both dismiss and show are skipped whenever
                            // SafeDialog.shouldSkipDismiss returns true for this activity.
                            if (!SafeDialog.shouldSkipDismiss(activity)) {
                                super.dismiss();
                            }
                        }

                        @Override
                        public void show() {
                            if (!SafeDialog.shouldSkipDismiss(activity)) {
                                super.show();
                            }
                        }
                    };
                    DateTimeEditor.this.datePickerDialog.show();
                }
            }
        });
    }

    /**
     * Every time parse and format in this class goes through this method, so an override changes
     * them all together.
     */
    public DateFormat getTimeFormat() {
        return timeFormat;
    }

    /**
     * Takes AlertDialog so that both picker types fit. A field is null until its picker is first
     * opened, and a dialog is dismissed only if it is showing.
     */
    public static void dismissDialogs(AlertDialog datePickerDialog, AlertDialog timePickerDialog) {
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
        }
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }
    }

    /** Dismisses the editor's open pickers when the panel is dropped. */
    public void release() {
        dismissDialogs(datePickerDialog, timePickerDialog);
    }

    @Override
    public void refresh() {
        // Refreshing closes any open picker, the same as release.
        dismissDialogs(this.datePickerDialog, this.timePickerDialog);
    }

    @Override
    public void refreshView() {
        // The time view is hidden in edit mode.
        this.timeView.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);
        super.refreshView();
    }

    @Override
    public String formatValue(Object value) {
        return formatCalendar((Calendar) value);
    }

    public String formatCalendar(Calendar calendar) {
        return DateFormats.formatDate(calendar.getTime());
    }

    @Override
    public Calendar parseValue(String value) {
        return parseCalendar(value);
    }

    /**
     * A null or unparseable string gives the current moment instead of null, so callers always
     * receive a Calendar.
     */
    public static Calendar parseCalendar(String value) {
        Calendar calendar = Calendar.getInstance();
        if (value != null) {
            try {
                calendar.setTime(DateFormats.parseDate(value));
            } catch (ParseException e) {
            }
        }
        return calendar;
    }

    @Override
    public void applyValue(Object value) {
        // The value must be an AlertInfo. An expiry string that cannot be parsed shows as the
        // current time. The view is only ever disabled here, never re-enabled.
        AlertInfo order = (AlertInfo) value;
        setValue(parseValue(order.getExpireTime()));
        if (AlertActivityBase.shouldHideToggle(order)) {
            setViewEnabled(false);
        }
    }

    public TextView getDateView() {
        return (TextView) getContentView();
    }

    @Override
    public void applyToView(Object value) {
        applyCalendar((Calendar) value);
    }

    @Override
    public Calendar getSelectedValue() {
        Calendar value = Calendar.getInstance();
        // Both texts are parsed before setTime runs, so if either parse fails the result stays at
        // the current moment rather than holding a half-applied date.
        try {
            Date date = dateFormat.parse(getDateView().getText().toString());
            Date time = getTimeFormat().parse(this.timeView.getText().toString());
            value.setTime(date);
            value.set(Calendar.HOUR, time.getHours());
            value.set(Calendar.MINUTE, time.getMinutes());
        } catch (ParseException e) {
        }
        return value;
    }

    // type 1 compares the time of day, any other type compares the date
    public boolean isValueChanged(Date newDate, int type) {
        // Starts as true so that a null selection counts as a change.
        boolean valueChanged = true;
        Calendar oldDate = getSelectedValue();
        if (oldDate != null) {
            if (type == 1) {
                valueChanged = isTimeChanged(newDate, oldDate);
            } else {
                // Date.getYear()
                // counts from 1900, so 124 is compared with 2024.
                if (oldDate.get(Calendar.DAY_OF_MONTH) == newDate.getDate() && oldDate.get(Calendar.MONTH) == newDate.getMonth() && oldDate.get(Calendar.YEAR) == newDate.getYear() + 1900) {
                    valueChanged = false;
                }
            }
        }
        return valueChanged;
    }

    public boolean isTimeChanged(Date newDate, Calendar oldDate) {
        // HOUR_OF_DAY (0 to 23) matches the range of Date.getHours().
        if (oldDate.get(Calendar.HOUR_OF_DAY) == newDate.getHours() && oldDate.get(Calendar.MINUTE) == newDate.getMinutes()) {
            return false;
        }
        return true;
    }

    public void setTimeText(Date newDate) {
        this.timeView.setText(getTimeFormat().format(newDate));
    }

    public void setDateText(Date newDate) {
        getDateView().setText(dateFormat.format(newDate));
    }

    public void applyCalendar(Calendar calendar) {
        if (calendar != null) {
            Date date = calendar.getTime();
            setDateText(date);
            setTimeText(date);
        }
    }

    public void updateValue(Calendar value) {
        Date date = null;
        if (value != null) {
            date = value.getTime();
        }
        // Shows the date text, a space, then the time text. A null value shows an empty string.
        setDisplayString(date != null ? StringHelper.concat3(dateFormat.format(date), " ", getTimeFormat().format(date)) : "");
    }

    @Override
    public void updateDisplayText(Object value) {
        updateValue((Calendar) value);
    }

    @Override
    public void onRefresh() {
        // Both views turn bold together while the active selection is set.
        boolean active = isActiveSelected();
        BaseUIUtil.setBoldStyle(getDateView(), active);
        BaseUIUtil.setBoldStyle(this.timeView, active);
        super.onRefresh();
    }

    @Override
    public void setViewEnabled(boolean enable) {
        super.setViewEnabled(enable);
        // Only disabling recolors the texts. Re-enabling leaves their color to whatever the base
        // class sets.
        if (!enable) {
            int color = AndroidResources.getColor(ColorRes.disabledText);
            this.timeView.setTextColor(color);
            getDateView().setTextColor(color);
        }
    }

    public final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Date date = new Date();
            // Moving to day 1 first stops rollover. Starting from January 31, picking February 15
            // without this step would make setMonth(1) give February 31, which rolls to March 2,
            // and setDate(15) would then give March 15.
            date.setDate(1);
            date.setYear(year - 1900);
            date.setMonth(monthOfYear);
            date.setDate(dayOfMonth);
            // Type 0 compares day, month and year only, so picking the date already shown does not
            // notify the listener.
            if (DateTimeEditor.this.isValueChanged(date, 0)) {
                DateTimeEditor.this.setActive(true);
                DateTimeEditor.this.setDateText(date);
                DateTimeEditor.this.getListener().onValueChange(DateTimeEditor.this, DateTimeEditor.this.getSelectedValue());
            }
        }
    };

    public AlertDialog createTimePickerDialog(final Context context, Date date, boolean is24HourView) {
        // The dialog opens at the hour and minute of date. The same context decides whether show
        // and dismiss are skipped.
        AlertDialog dialog = new TimePickerDialog(context, this.timeSetListener, date.getHours(), date.getMinutes(), is24HourView) {
            @Override
            public void dismiss() {
                if (!SafeDialog.shouldSkipDismiss(context)) {
                    super.dismiss();
                }
            }

            @Override
            public void show() {
                if (!SafeDialog.shouldSkipDismiss(context)) {
                    super.show();
                }
            }
        };
        return dialog;
    }
}
