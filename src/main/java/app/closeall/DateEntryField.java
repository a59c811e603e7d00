package app.closeall;

import android.app.Activity;
import android.view.View;

import java.util.Calendar;

import account.Account;

import res.ViewIds;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderModeSupport;
import app.shared.activity.orders.OrderTimeField;

public class DateEntryField extends OrderTimeField implements RuleGroup {
    public DateEntryField(OrderModeSupport host, Activity activity, View validationOuter, OrderEntryBase.ValueChangeListener valueChangeListener) {
        super(host, activity, validationOuter, ViewIds.time_input, ViewIds.time_label, valueChangeListener);
    }

    @Override
    public String getValueKey() {
        // The key is the selected date and time as text, which lookup parses back into a Calendar.
        Calendar selected = getSelectedValue();
        return selected == null ? null : formatCalendar(selected);
    }

    @Override
    public Calendar lookup(String value) {
        return parseCalendar(value);
    }

    @Override
    public int getHintText() {
        return 0;
    }

    /** The selected time in epoch milliseconds; null without a valid date and time. */
    public Long getTime() {
        return getTimeMillis();
    }

    public Long getOrderTime() {
        return getTimeMillis();
    }

    /** The joined "date|time|auto" text that setDateAndRefresh takes back (saved state). */
    public String getDateString() {
        return getFormattedValue();
    }

    public String getSavedStateText() {
        return getDateString();
    }

    /** Same text as getDateString: AsyncPromptHandler saves it and restores it with setDateAndRefresh. */
    public String getTimeText() {
        return getDateString();
    }

    public Long getDateMillis() {
        return getTimeMillis();
    }

    public void setSelection(Calendar calendar) {
        setCalendarValue(calendar);
        refreshState();
    }

    /** The account's default: a new order starts at the current time, set manually. */
    public void setDefaultForAccount(Account account) {
        applyAllocationData(account);
        refreshState();
    }

    public void setDateFromAccount(Account account) {
        setDefaultForAccount(account);
    }

    public void initFromAccount(Account account) {
        setDefaultForAccount(account);
    }

    /** Dismisses the pickers still showing, so they do not outlive the screen. */
    public void release() {
        dismissDialogs(datePickerDialog, timePickerDialog);
    }

    public void destroy() {
        release();
    }

    public void setDateAndRefresh(final String fromString) {
        // Sets the value first, then refreshes so the view shows it.
        setFromString(fromString);
        refreshState();
    }
}
