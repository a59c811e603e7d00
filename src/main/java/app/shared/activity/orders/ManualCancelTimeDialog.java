/*
 * A non-cancelable dialog for picking a date and a time, held as text in two editors. Clicking
 * either editor opens a guarded picker whose listener writes the formatted result back through
 * applyDate/applyTime. Setting one part while the other still shows its not-set label fills that
 * part with the current moment and reveals the clear button. getValuesInMilliSeconds parses both
 * texts back through OrderTimeField. The two texts are saved as "date|time" and split again when
 * the dialog is recreated. onStart fills both with now only when both are empty, and open pickers
 * are dismissed with the view.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.alerts.DateTimeEditor;
import app.compat.AndroidResources;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import shared.app.SafeDialog;
import app.shared.ui.AlertDialogFragment;
import app.shared.ui.TimePickerDialogBase;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.MessageUtils;

public class ManualCancelTimeDialog
    extends AlertDialogFragment
{
  /**
   * Argument keys; TITLE and POSITIVE_BUTTON_CAPTION hold string resource ids read back in
   * onCreateDialog.
   */
  public static final String POSITIVE_BUTTON_CAPTION = "POSITIVE_BUTTON_CAPTION";
  public static final String TITLE = "TITLE";
  public static final String ALLOC_ID = "alloc_id";
  private static final String ARGUMENT_DATE_TIME = "ARGUMENT_DATE_TIME";
  /**
   * Defaults only; onCreateDialog overwrites both from the arguments bundle.
   */
  private int m_title = StringIds2.manual_cancel_time_title;
  
  private int m_positiveButtonCaption = StringIds2.manual_cancel_time_positive;
  private TextView m_timeEditor;
  private TextView m_dateEditor;
  private View m_clearButton;
  private TimePickerDialogBase m_timePicker;
  private DatePickerDialog m_datePicker;

  private final TimePickerDialogBase.TimeSetListener m_timeListener = new TimePickerDialogBase.TimeSetListener() {
    /** Invoked when the user selects a time. */
    @SuppressWarnings("deprecation")
    @Override
    public void onTimeSet(int hourOfDay, int minute, int second) {
      // Starts from now, so the date part is today; only hours, minutes and seconds matter,
      // because setTimeEditorValue formats with TIME_FORMAT.
      Date date = new Date();
      date.setHours(hourOfDay);
      date.setMinutes(minute);
      date.setSeconds(second);
      
      applyTime(ManualCancelTimeDialog.this, date);
    }
  };

  private final DatePickerDialog.OnDateSetListener m_dateListener = new DatePickerDialog.OnDateSetListener() {

    @SuppressWarnings("deprecation")
    @Override
    public void onDateSet(DatePicker dp, int year, int monthOfYear, int dayOfMonth) {
      // Date years are offset by 1900 and months are zero-based, as DatePicker reports them.
      Date date = new Date();
      // Moving to day 1 first stops month rollover: on Jan 31, picking Feb 15 without it gives Feb
      // 31, which rolls to Mar 3 and then becomes Mar 15; with it, Feb 1 becomes Feb 15.
      date.setDate(1);
      date.setYear(year - 1900);
      date.setMonth(monthOfYear);
      date.setDate(dayOfMonth);
      
      applyDate(ManualCancelTimeDialog.this, date);
    }
  };

  /**
   * Must run before the dialog is shown, because onCreateDialog reads getArguments() without a
   * null check.
   */
  public void setInitialArguments(){
    setInitialArguments(null, StringIds2.manual_cancel_time_title, StringIds2.manual_cancel_time_positive);
  }
  
  /**
   * A null args gets a fresh bundle; otherwise the caller's bundle is extended with the title and
   * caption ids.
   */
  public void setInitialArguments(Bundle args, int title, int positiveButtonCaption){
    if (args == null){
      args = new Bundle();
    }
    args.putInt(TITLE, title);
    args.putInt(POSITIVE_BUTTON_CAPTION, positiveButtonCaption);
    setArguments(args);
  }

  /**
   * Static accessors and mutators used by the anonymous listeners and by TimeEditorClickListener
   * to reach the private views and pickers.
   */
  public static View getClearButton(ManualCancelTimeDialog dialog) {
    return dialog.m_clearButton;
  }

  public static TextView getDateEditor(ManualCancelTimeDialog dialog) {
    return dialog.m_dateEditor;
  }

  public static DatePickerDialog.OnDateSetListener getDateListener(ManualCancelTimeDialog dialog) {
    return dialog.m_dateListener;
  }

  public static DatePickerDialog getDatePicker(ManualCancelTimeDialog dialog) {
    return dialog.m_datePicker;
  }

  public static TextView getTimeEditor(ManualCancelTimeDialog dialog) {
    return dialog.m_timeEditor;
  }

  public static TimePickerDialogBase.TimeSetListener getTimeListener(ManualCancelTimeDialog dialog) {
    return dialog.m_timeListener;
  }

  public static TimePickerDialogBase getTimePicker(ManualCancelTimeDialog dialog) {
    return dialog.m_timePicker;
  }

  public static void setDatePicker(ManualCancelTimeDialog dialog, DatePickerDialog datePicker) {
    dialog.m_datePicker = datePicker;
  }

  public static void setTimePicker(ManualCancelTimeDialog dialog, TimePickerDialogBase timePicker) {
    dialog.m_timePicker = timePicker;
  }

  public static void applyDate(ManualCancelTimeDialog dialog, Date date) {
    dialog.setDateEditorValue(date);
  }

  public static void applyTime(ManualCancelTimeDialog dialog, Date date) {
    dialog.setTimeEditorValue(date);
  }

  /**
   * <p>Create a listener that runs the given actions when a dialog button is clicked
   *
   * @param positiveAction set of actions to perform if user click
   *                       positive button (1st button).
   * @param negativeAction set of actions to perform if user click
   *                       negative button (2nd button).
   * @param dismissListener notified when the dialog is dismissed
   * @return new listener
   */
  public static AlertDialogFragment.AlertDialogListener createOnAlertDialogFragmentListener(final Runnable positiveAction, final Runnable negativeAction, final DialogInterface.OnDismissListener dismissListener) {
    // positiveAction is run without a null check, so it must be non-null; negativeAction and
    // dismissListener may be null.
    return new AlertDialogFragment.AlertDialogListener() {

      @Override
      public void onCancelled(int id, DialogInterface dialogInterface) {
      }

      @Override
      public void onButtonClicked(int id, DialogInterface dialogInterface, int buttonIdx) {
        switch (buttonIdx) {
          case DialogInterface.BUTTON_POSITIVE:
            positiveAction.run();
            break;
  
          case DialogInterface.BUTTON_NEGATIVE:
            if (negativeAction != null) negativeAction.run();
            break;
          default:
            // Any button other than positive or negative is only logged.
            MessageUtils.logError("non supported: " + buttonIdx);
        }
      }

      @Override
      public void onDismissed(int id, DialogInterface dialogInterface) {
        if (dismissListener != null) dismissListener.onDismiss(dialogInterface);
      }
    };
  }

  private Calendar getValue(){
    // Combines the two editor texts; a null result becomes null in getValuesInMilliSeconds.
    return OrderTimeField.parseCalendar(m_dateEditor.getText().toString(), m_timeEditor.getText().toString());
  }

  private void setDateEditorValue(Date date){
    // Today's date is shown as the "today" label rather than a formatted date; the date picker's
    // parse of that label fails and falls back to now.
    if(DateUtils.isToday(date.getTime()))
      m_dateEditor.setText(StringIds2.today);
    else
      m_dateEditor.setText(DateTimeEditor.dateFormat.format(date));
    // The first value chosen after a clear also fills the time with now, so the pair never has
    // only one part set. This does not recurse back, because the date text has just been set.
    if(m_timeEditor.getText().equals(AndroidResources.getString(StringIds2.time_not_set)))
    {
      setTimeEditorValue(Calendar.getInstance().getTime());
      m_clearButton.setVisibility(View.VISIBLE);
    }
      
  }

  private void setTimeEditorValue(Date date){
    m_timeEditor.setText(OrderTimeField.TIME_FORMAT.format(date));
    // Mirrors setDateEditorValue: choosing a time while the date is unset fills the date with now.
    if(m_dateEditor.getText().equals(AndroidResources.getString(StringIds2.date_not_set)))
    {
      setDateEditorValue(Calendar.getInstance().getTime());
      m_clearButton.setVisibility(View.VISIBLE);
    }
  }
  
  public Long getValuesInMilliSeconds()
  {
    Calendar selectedCalender = getValue();
    return selectedCalender == null ? null : selectedCalender.getTimeInMillis();
  }

  @SuppressWarnings("deprecation")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    m_title = getArguments().getInt(TITLE, StringIds2.manual_cancel_time_title);
    m_positiveButtonCaption = getArguments().getInt(POSITIVE_BUTTON_CAPTION, StringIds2.manual_cancel_time_positive);
    final Activity activity = getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(m_title);
    // Back and outside touches cannot close the dialog; only the two buttons can.
    setCancelable(false);
    final Context dialogContext = builder.getContext();
    // Inflated with the builder's themed context, so the views match the dialog's theme.
    View view = LayoutInflater.from(dialogContext).inflate(LayoutIds.manual_cancel_time_dialog, null);
    m_clearButton = view.findViewById(ViewIds.manual_cancel_clear_button);
    m_clearButton.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing puts both not-set labels in place and hides the button; getValue then parses
        // these labels.
        getTimeEditor(ManualCancelTimeDialog.this).setText(StringIds2.time_not_set);
        getDateEditor(ManualCancelTimeDialog.this).setText(StringIds2.date_not_set);
        getClearButton(ManualCancelTimeDialog.this).setVisibility(View.GONE);
      }
    });
    m_timeEditor = (TextView) view.findViewById(ViewIds.manual_cancel_time_editor);
    m_timeEditor.setOnClickListener(new TimeEditorClickListener(this, dialogContext, activity));
    m_dateEditor = (TextView) view.findViewById(ViewIds.manual_cancel_date_editor);
    m_dateEditor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String currentValue = getDateEditor(ManualCancelTimeDialog.this).getText().toString();
				Date currentDate = new Date();
				// If the text is not a formatted date (the today label or the not-set label), the
				// picker opens on the current date.
				try {
					currentDate = DateTimeEditor.dateFormat.parse(currentValue);
				} catch (ParseException e) {
				}

				setDatePicker(ManualCancelTimeDialog.this, new DatePickerDialog(activity, getDateListener(ManualCancelTimeDialog.this),
						currentDate.getYear() + 1900, currentDate.getMonth(),
						currentDate.getDate()) {
					
					@Override
			        public void dismiss() {
			          // Both show and dismiss are skipped when SafeDialog.shouldSkipDismiss
			          // reports it for the activity.
			          if (SafeDialog.shouldSkipDismiss(activity)) return;
			          super.dismiss();
			        }
					
					@Override
			        public void show() {
			          if (SafeDialog.shouldSkipDismiss(activity)) return;
			          super.show();
			        }
				});
				getDatePicker(ManualCancelTimeDialog.this).show();
			}
		});
      
    // Restore the date and time saved on configuration change
    if (savedInstanceState != null) {
      String savedValue = savedInstanceState.getString(ARGUMENT_DATE_TIME);
      
      if (savedValue != null) {
        // Splits the "date|time" string written by onSaveInstanceState into date at index 0 and
        // time at index 1.
        String[] parsed = OrderTimeField.splitValue(savedValue);
        m_dateEditor.setText(parsed[0]);
        m_timeEditor.setText(parsed[1]);
        // The clear button is shown only when a real date was restored.
        boolean isDateSet = !AndroidResources.getString(StringIds2.date_not_set).equals(parsed[0]);
        BaseUIUtil.setVisibleOrGone(m_clearButton, isDateSet);
      }
    }

    builder.setView(view);

    // The fragment itself handles both button clicks.
    builder.setPositiveButton(m_positiveButtonCaption, this);
    builder.setNegativeButton(StringIds2.cancel, this);
    return builder.create();
  }

  @Override
  public void onDestroyView() {
    // Closes any open picker so it does not outlive the dialog's view.
    DateTimeEditor.dismissDialogs(m_datePicker, m_timePicker);
    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save the current date and time
    outState.putString(ARGUMENT_DATE_TIME, 
            m_dateEditor.getText().toString()
            + "|" 
            + m_timeEditor.getText().toString());
  }

  @Override
  public void onStart() {
    super.onStart();
    // True only on a first show; restored or cleared states leave non-empty texts, so they are
    // kept.
    if (CoreUtils.isEmpty(m_dateEditor.getText().toString()) && CoreUtils.isEmpty(m_timeEditor.getText().toString())) {
      Calendar currentTime = Calendar.getInstance();
      setDateEditorValue(currentTime.getTime());
      setTimeEditorValue(currentTime.getTime());
    }
  }

  public static class TimeEditorClickListener
      implements View.OnClickListener{

    public final ManualCancelTimeDialog dialog;
    public final Context context;
    public final Activity activity;

    public TimeEditorClickListener(ManualCancelTimeDialog dialog, Context context, Activity activity){
      this.dialog = dialog;
      this.context = context;
      this.activity = activity;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
      String textTime = getTimeEditor(dialog).getText().toString();
      // The clock style follows the device's 24-hour setting.
      boolean is24HourFormat = DateFormat.is24HourFormat(context);
      
      Date date = new Date();
      // If the text cannot be parsed (for example the not-set label), the picker opens at the
      // current time.
      try {
        date = OrderTimeField.TIME_FORMAT.parse(textTime);
      } catch (ParseException e) {
      }

      setTimePicker(dialog, new GuardedTimePickerDialog(this, activity, getTimeListener(dialog), date.getHours(), date.getMinutes(), date.getSeconds(), is24HourFormat));
      getTimePicker(dialog).show();
    }
    
  }

  /**
   * Time picker whose show and dismiss are skipped under the same SafeDialog check, using the
   * activity held by the click listener.
   */
  public static class GuardedTimePickerDialog extends TimePickerDialogBase{

    public final TimeEditorClickListener clickListener;

    public GuardedTimePickerDialog(TimeEditorClickListener clickListener, Context context, TimeSetListener callBack, int hourOfDay, int minute, int second, boolean is24HourFormat){
      super(context, callBack, hourOfDay, minute, second, is24HourFormat);
      this.clickListener = clickListener;
    }
    
    @Override
      public void dismiss() {
      if (SafeDialog.shouldSkipDismiss(clickListener.activity)) return;
      super.dismiss();
    }
    
    @Override
      public void show() {
      if (SafeDialog.shouldSkipDismiss(clickListener.activity)) return;
      super.show();
    }

  }
}
