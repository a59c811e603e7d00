package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import orders.OrderRulesType;
import utils.BaseLogger;

/**
 * Base of a ticket row that edits one value of the order outside the entry list (the order
 * conditions): the row, its current value, and whether the value still has to be submitted again.
 */
public abstract class BaseConditionsController {

    /** Records each change of the value in the ticket log. */
    public static class ChangeTelemetry {
        private final BaseLogger m_logger = new BaseLogger("ConditionsTelemetry");

        public void record(Object previous, Object current) {
            m_logger.log("value changed: " + previous + " -> " + current);
        }
    }

    public final View row;
    public final Activity activity;
    public final OrderEntryBase.ValueChangeListener listener;
    public final ChangeTelemetry telemetry = new ChangeTelemetry();
    public Object currentValue;
    public boolean readOnly;
    public boolean editRequired;

    public BaseConditionsController(View row, Activity activity) {
        this(row, activity, null);
    }

    public BaseConditionsController(View row, Activity activity, OrderEntryBase.ValueChangeListener listener) {
        this.row = row;
        this.activity = activity;
        this.listener = listener;
    }

    /** Takes the value from the order model; by default it becomes the current value. */
    public void applyValue(Object value) {
        setValue(value);
    }

    public boolean isReady() {
        return true;
    }

    public boolean shouldBeReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getSubtitle() {
        return null;
    }

    /** Forgets the pending edit state. */
    public void reset() {
        editRequired = false;
    }

    public boolean isValueAllowed(Object value) {
        return true;
    }

    public boolean isActiveFor(OrderRulesType rulesType) {
        return true;
    }

    public Object getCurrentValue() {
        return currentValue;
    }

    public String getCurrentValueText() {
        return currentValue != null ? currentValue.toString() : null;
    }

    /** Stores the value and tells the listener of the change. */
    public void setValue(Object value) {
        currentValue = value;
        if (listener != null) {
            listener.onValueChange(this, value);
        }
    }

    /** A value changed on an existing order must be sent again before it applies. */
    public void setEditRequired(boolean editRequired) {
        this.editRequired = editRequired;
    }

    public boolean isEditRequired() {
        return editRequired;
    }

    /** Values that still have to be sent are shown in italics. */
    public boolean isItalicStyle() {
        return editRequired;
    }

    /** The row is enabled while its value is allowed. */
    public void updateVisibility() {
        row.setEnabled(isValueAllowed(currentValue));
    }
}
