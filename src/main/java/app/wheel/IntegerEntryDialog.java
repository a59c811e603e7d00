/*
 * Holds an integer order field. Stepping moves the value by the subclass's getMinValue and caps it
 * at getMaxValue, and text is parsed by keeping numeric characters. Tapping edit opens a
 * WheelEditorDialog seeded with the subclass's buildNumberModel. Picked values come back as
 * doubles and are stored after truncation with intValue.
 */
package app.wheel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.shared.activity.orders.OrderEditableField;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderEntryDataHolder;
import app.shared.ui.component.NumberWheelController;
import app.shared.ui.component.PriceLadder;
import app.shared.util.BaseUIUtil;

import utils.StringHelper;
import text.CoreUtils;

public abstract class IntegerEntryDialog extends OrderEditableField {
    public Integer step = 100;
    public Integer maxValue = Integer.MAX_VALUE;
    public final ViewGroup container;

    public IntegerEntryDialog(ViewGroup container, OrderEntryDataHolder panel, Activity c, List<View> clickable, View grid, int basePriceLabel, int priceInputLayout, int valueField, int title, int subtitle, int info, OrderEntryBase.ValueChangeListener listener) {
        super(panel, c, clickable, grid, basePriceLabel, priceInputLayout, valueField, title, subtitle, info, listener);
        this.container = container;
    }

    @Override
    public boolean isValueAllowed(Object value) {
        Integer val = (Integer) value;
        return isValid(val);
    }

    public boolean isValid(Integer value) {
        return isInRange(value);
    }

    public abstract Integer getMaxValue();
    public abstract Integer getMinValue();

    public boolean allowsNegative() {
        return false;
    }

    @Override
    public void onEditAction(Activity activity, View source) {
        if (getDialog() != null) return;
        Intent i = new Intent();
        i.putExtra("sab.gt.activity.wheeleditor.init_info", buildNumberModel());
        final WheelDialog d = createDialog(activity, i, new WheelDialog.ResultListener() {
            @Override
            public void onResult(DialogInterface dialog, Double val) {
                dialog.dismiss();
                // The picked double is truncated toward zero, so 12.9 is stored as 12.
                setFieldValue(val.intValue());
            }
        }, container, source);
        // Passed to showDialog and then shown at once, with no delay.
        showDialog(d);
        d.show();
    }

    public abstract PriceLadder buildNumberModel();

    public WheelDialog createDialog(Activity c, Intent initInfo, WheelDialog.ResultListener listener, ViewGroup parent, View source) {
        return new WheelEditorDialog(c, initInfo, listener, parent, source);
    }

    @Override
    public void setEditing(boolean isEdit) {
        Integer targetValue = (Integer) getCurrentValue();
        if (targetValue == null) targetValue = 0;
        // getMinValue serves as the step and getMaxValue as the cap; both are unboxed, so neither
        // may return null.
        int increment = getMinValue();
        int limit = getMaxValue();
        double newValue;
        if (isEdit) {
            newValue = NumberWheelController.roundUp(targetValue.intValue(), increment, increment);
        } else {
            newValue = NumberWheelController.roundDown(targetValue.intValue(), increment, increment, allowsNegative());
        }
        // Results at or above the cap become the cap, and others are rounded to the nearest int;
        // with a cap of 500, 600 becomes 500 and 499.6 also becomes 500.
        setFieldValue(newValue < limit ? (int) Math.round(newValue) : limit);
    }

    @Override
    public String formatValue(Object val) {
        return formatInteger((Integer) val);
    }

    @Override
    public void reset() {
        super.reset();
    }

    public String formatInteger(Integer value) {
        // Null gives an empty string; other values are plain toString output with no grouping, so
        // 12345 stays 12345 before bidi wrapping.
        if (value == null) return "";
        String str = value.toString();
        return BaseUIUtil.bidiWrapDefault(str).toString();
    }

    public static boolean isInRange(Integer value) {
        // Every value except Integer.MAX_VALUE counts as in range, so that one value is the only
        // one rejected.
        return !CoreUtils.objectsEqual(Integer.MAX_VALUE, value);
    }

    public static Integer parseInteger(String input) {
        int num;
        try {
            // Only what keepNumeric leaves is parsed; empty text, or a number beyond int range,
            // throws NumberFormatException and yields 0.
            num = Integer.parseInt(StringHelper.keepNumeric(CoreUtils.sanitize(input)));
        } catch (NumberFormatException exc) {
            num = 0;
        }
        return num;
    }
}
