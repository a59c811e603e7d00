/*
 * An order time editor that keeps a date text, a time text and an auto/manual flag, and converts
 * them to and from a Calendar and a "date|time|flag" string. Values arrive through applyValue,
 * from a stored millisecond count, a joined string or an account allocation; refreshState then
 * recolours the texts and enables them by mode. User edits come from the time picker listener and
 * the clear button, and both report getSelectedValue to the base listener. While the field is
 * active, setDateText and setTimeText fill each other's placeholder with the current moment.
 */
package app.shared.activity.orders;

import account.Account;
import account.AllocationDataHolder;

import app.alerts.DateTimeEditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import app.compat.AndroidResources;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import orders.CodeLabel;
import orders.OrderDisplayModel;

import res.ColorIds;
import res.StringIds2;
import res.ViewIds;

import shared.app.SafeDialog;
import app.shared.ui.TimePickerDialogBase;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * Order time field, holds both date and time information.
 */
public class OrderTimeField extends DateTimeEditor {
	public static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	public static final String TODAY_LABEL = AndroidResources.getString(StringIds2.today);
	/**
	 * Starts in auto mode, in which refreshState disables both texts and applyColors uses
	 * autoColor.
	 */
	public boolean isAutoTime = true;
	public final OrderModeSupport modeSupport;
	public final String placeholderText;
	public final int manualColor;
	public final int autoColor;
	public final View clearView;

	public OrderTimeField(OrderModeSupport modeSupport, Activity activity, View view, int selectId, int clearId, OrderEntryBase.ValueChangeListener listener) {
		super(activity, view, selectId, clearId, Integer.MAX_VALUE, listener);
		this.modeSupport = modeSupport;
		placeholderText = AndroidResources.getString(StringIds2.date_placeholder);
		manualColor = BaseUIUtil.getThemeColor(activity, ColorIds.manual_time_color);
		autoColor = BaseUIUtil.getThemeColor(activity, ColorIds.auto_time_color);
		clearView = view.findViewById(ViewIds.clear_time);

		clearView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is then given the value read back from the cleared placeholder
				// texts.
				clearTime();
				getListener().onValueChange(OrderTimeField.this, getSelectedValue());
			}
		});
	}

	@Override
	public void applyValue(Object data) {
		// A Long is epoch milliseconds, with 0 meaning no time; a String is the joined
		// "date|time|flag" form. Any other value falls through to the model's allocation.
		final Object limitPrice = ((OrderDisplayModel) data).getLimitPrice();
		if (limitPrice instanceof Long) {
			final long storedValue = (Long) limitPrice;
			if (0 == storedValue) {
				clearTime();
			} else {
				Calendar dateTime = Calendar.getInstance();
				dateTime.setTimeInMillis(storedValue);
				setCalendarValue(dateTime);
			}
		} else if (limitPrice instanceof String) {
			setFromString((String) limitPrice);
		} else {
			final Object id = ((OrderDisplayModel) data).getAllocation();
			if (id != null) {
				final Account account;
				if (id instanceof Account) {
					account = (Account) id;
				} else {
					// An allocation that is not an Account is looked up by its sanitized text as
					// an id or a name; if no account is found, nothing is applied.
					account = AllocationDataHolder.findAccountByIdOrName(CoreUtils.sanitize(id.toString()));
				}
				if (account != null) {
					applyAllocationData(account);
				}
			}
		}

		refreshState();
	}

	@Override
	public CodeLabel getDefaultEntryData() {
		return BaseOrderEntryDataHolder.TYPE_20;
	}

	@Override
	public AlertDialog createTimePickerDialog(Context context, Date date, boolean is24HourView) {
		TimePickerDialogBase dialog = new TimePickerDialogBase(context, timePickerListener, date.getHours(),
				date.getMinutes(), date.getSeconds(), is24HourView) {
			@Override
			public void dismiss() {
				// show and dismiss are both skipped whenever SafeDialog.shouldSkipDismiss reports
				// true for the context.
				if (SafeDialog.shouldSkipDismiss(context)) return;
				super.dismiss();
			}

			@Override
			public void show() {
				if (SafeDialog.shouldSkipDismiss(context)) return;
				super.show();
			}
		};
		return dialog;
	}

	@Override
	public String getFormattedValue() {
		return joinValue(getDateView().getText().toString(), timeView.getText().toString(), this.isAutoTime);
	}

	@Override
	public int getLayoutResId() {
		return ViewIds.order_time;
	}

	@Override
	public Calendar getSelectedValue() {
		return parseCalendar(getDateView().getText().toString(), timeView.getText().toString());
	}

	@Override
	public boolean isTimeChanged(Date date, Calendar trigger) {
		// Only hour, minute and second are compared, so the same clock time on another day counts
		// as unchanged.
		return trigger.get(Calendar.HOUR_OF_DAY) != date.getHours()
				|| trigger.get(Calendar.MINUTE) != date.getMinutes()
				|| trigger.get(Calendar.SECOND) != date.getSeconds();
	}

	@Override
	public void setDateText(Date date) {
		if (DateUtils.isToday(date.getTime())) {
			// Today's date is shown as the today label, which parseCalendar recognizes and
			// replaces with the current date.
			getDateView().setText(StringIds2.today);
		} else {
			super.setDateText(date);
		}
		// the time is still the placeholder: fill it with the current time
		if (isActive()) {
			if (timeView.getText().equals(AndroidResources.getString(StringIds2.time_placeholder))) {
				// Deactivating first makes the nested setTimeText skip its own placeholder check,
				// so the two setters don't call each other back.
				setActive(false);
				setTimeText(Calendar.getInstance().getTime());
				clearView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void updateValue(Calendar date) {}

	/** The row's clear-time button (ViewIds.clear_time). */
	public View getClearButton() {
		return clearView;
	}

	@Override
	public void setTimeText(Date date) {
		super.setTimeText(date);
		// the date is still the placeholder: fill it with the current date
		if (isActive()) {
			if (getDateView().getText().equals(placeholderText)) {
				// Same guard as in setDateText: the nested date call sees an inactive field and
				// does not come back here.
				setActive(false);
				setDateText(Calendar.getInstance().getTime());
				clearView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onRefresh() {
		//nothing to do here
	}

	@Override
	public DateFormat getTimeFormat() {
		return TIME_FORMAT;
	}

	public static String joinValue(String datePart, String timePart, boolean autoTime) {
		// For example, date "Today", time "10:30:00 AM" and auto true give "Today|10:30:00
		// AM|true".
		return datePart + '|' + timePart + '|' + Boolean.toString(autoTime);
	}

	public static Calendar parseCalendar(String datePart, String timePart) {
		final Calendar value = Calendar.getInstance();
		try {
			// For the today label, the date stays the current one from Calendar.getInstance and
			// only the clock fields are overwritten.
			if (!CoreUtils.stringsEqual(datePart, TODAY_LABEL)) {
				final Date datepart = dateFormat.parse(datePart);
				value.setTime(datepart);
			}
			final Date time = TIME_FORMAT.parse(timePart);
			value.set(Calendar.HOUR_OF_DAY, time.getHours());
			value.set(Calendar.MINUTE, time.getMinutes());
			value.set(Calendar.SECOND, time.getSeconds());
			// Milliseconds are zeroed so that equal texts always give equal times.
			value.set(Calendar.MILLISECOND, 0);
		} catch (ParseException e) {
			// Text that cannot be parsed, such as the placeholders, yields null, and getTimeMillis
			// passes that on as null.
			return null;
		}
		return value;
	}

	public static String[] splitValue(String orderParamValue) {
		// The limit of -1 keeps trailing empty parts, so "a||" splits into three elements, not
		// one.
		return orderParamValue.split("\\|", -1);
	}

	@Override
	public void reset() {
		// Whether the field is read-only follows the mode support's manual-order-time flag.
		setReadOnly(modeSupport.isManualOrderTimeSupported());
	}

	public void applyAllocation(Account account) {
		// Applies the allocation only while both texts are empty.
		if (hasValidText()) {
			applyAllocationData(account);
			refreshState();
		}
	}

	public void refreshState() {
		// In edit mode the colours and enabled state are left as they are.
		if (!isEditMode()) {
			applyColors(isAutoTime);
			// In auto mode the texts are disabled, so only manual mode lets the user edit them.
			getDateView().setEnabled(!isAutoTime);
			timeView.setEnabled(!isAutoTime);
		}
	}

	public void applyColors(boolean isAutoOrder) {
		int textColor = isAutoOrder ? autoColor : manualColor;
		getDateView().setTextColor(textColor);
		timeView.setTextColor(textColor);
		updateClearVisibility();
	}

	public void applyAllocationData(Account account) {
		if (Account.isValid(account)) {
			// With a valid account, a new order gets the current time in manual mode, while an
			// existing order in auto mode has its time cleared.
			if (modeSupport.isNewOrder()) {
				setCurrentTime();
				setManualMode();
			} else if (isAutoTime) {
				clearTime();
			}
		}
	}

	public Calendar parseFormattedValue(String source) {
		final String[] strings = splitValue(source);
		return parseCalendar(strings[0], strings[1]);
	}

	@Override
	public void refreshView() {
		applyColors(isEditMode());
	}

	public Long getTimeMillis() {
		final Calendar calendar = getSelectedValue();
		return calendar == null ? null : calendar.getTimeInMillis();
	}

	public final boolean hasValidText() {
		return CoreUtils.isEmpty(timeView.getText().toString())
				&& CoreUtils.isEmpty(getDateView().getText().toString());
	}

	public void setManualMode() {
		isAutoTime = false;
		refreshState();
	}

	public final void updateClearVisibility() {
		// The clear button shows only outside edit mode, in manual mode, and once a date has
		// replaced the placeholder.
		final boolean showClear = !isEditMode() && !isAutoTime
				&& !CoreUtils.stringsEqual(placeholderText, getDateView().getText().toString());
		BaseUIUtil.setVisibleOrGone(clearView, showClear);
	}

	public final void setCurrentTime() {
		setCalendarValue(Calendar.getInstance());
		clearView.setVisibility(View.VISIBLE);
	}

	public final void clearTime() {
		timeView.setText(StringIds2.time_placeholder);
		// The texts are reset to their placeholders; the auto/manual flag is left unchanged.
		getDateView().setText(placeholderText);
		updateClearVisibility();
	}

	public void setFromString(String value) {
		if (CoreUtils.isNotBlank(value)) {
			final String[] strings = splitValue(value);
			if (strings.length < 3) {
				MessageUtils.logError("OrderParamItemOrderTime.setFromString wrong format:" + value);
			}
			getDateView().setText(strings[0]);
			timeView.setText(strings[1]);
			// The third part is the auto flag, and any text other than "true" (ignoring case)
			// means manual.
			isAutoTime = Boolean.parseBoolean(strings[2]);
		}
	}

	public void setAutoMode() {
		isAutoTime = true;
		refreshState();
	}

	public void applyDefaultNow() {
		// An existing order still in auto mode is switched to manual with the current time, and
		// the field is marked active.
		if (!modeSupport.isNewOrder() && isAutoTime) {
			setCurrentTime();
			setManualMode();
			setActive(true);
		}
	}

	@Override
	public void setVisibleFlag(boolean visible) {
	}

	@Override
	public void updateDisplayText(Object data) {
		updateValue((Calendar) data);
	}

	public void setCalendarValue(Calendar calendar) {
		if (calendar == null) {
			// A null calendar clears the texts instead of going to the base setter.
			clearTime();
		} else {
			super.setValue(calendar);
		}
	}

	@Override
	public void setValue(Object value) {
		setCalendarValue((Calendar) value);
	}

	public final TimePickerDialogBase.TimeSetListener timePickerListener = new TimePickerDialogBase.TimeSetListener() {
		@Override
		public void onTimeSet(int hour, int minute, int second) {
			// A new Date carries today's date, and the picked hour, minute and second replace its
			// clock part.
			final Date value = new Date();
			value.setHours(hour);
			value.setMinutes(minute);
			value.setSeconds(second);
			// The time is shown and reported only when it differs from the current one (as the base listener).
			if (isValueChanged(value, 1)) {
				// Activating before setTimeText lets it fill a date placeholder with today's date.
				setActive(true);
				setTimeText(value);
				getListener().onValueChange(OrderTimeField.this, getSelectedValue());
			}
		}
	};
}
