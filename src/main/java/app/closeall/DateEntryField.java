package app.closeall;

import android.app.Activity;
import android.view.View;

import java.util.Calendar;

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
        // The key is the displayed time text, which lookup parses back into a Calendar.
        return getTimeText();
    }

    @Override
    public Calendar lookup(String value) {
        return parseCalendar(value);
    }

    @Override
    public int getHintText() {
        return 0;
    }

    public void setDateAndRefresh(final String fromString) {
        // Sets the value first, then refreshes so the view shows it.
        setFromString(fromString);
        refreshState();
    }
}
