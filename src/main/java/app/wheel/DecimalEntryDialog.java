/*
 * Holds a decimal order field: typed and shown text is parsed and formatted with one
 * DecimalFormat, stepping up or down snaps the value to the increment, and tapping edit opens a
 * wheel picker. buildNumberModel refreshes a single shared PriceLadder from the current increment
 * and the subclass hooks allowsZeroStep, getExtraDigits and getMaxDecimals. Both setEditing and
 * onEditAction read the ladder through that method. Picker results come back through a result
 * listener that dismisses the dialog and stores the value with setFieldValue.
 */
package app.wheel;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

import orders.OrderRulesResponse;

import res.ViewIds;

import app.shared.activity.orders.OrderEditableField;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderEntryDataHolder;
import app.shared.activity.orders.OrderUtils;
import app.shared.ui.component.PriceLadder;
import app.shared.ui.component.ScaledAxisFormatter;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.NumberUtils;

public abstract class DecimalEntryDialog extends OrderEditableField {

    public static final Double ZERO = 0.0;

    public final PriceLadder numberModel;
    /**
     * Field initializers run after the super constructor returns, so this null holds from then
     * until the constructor body creates the format.
     */
    public DecimalFormat format = null;

    public DecimalEntryDialog(ViewGroup container, OrderEntryDataHolder panel, Activity c, ArrayList items, View grid, int basePriceLabel, int priceInputLayout, int valueField, int title, int subtitle, int info, OrderEntryBase.ValueChangeListener listener) {
        super(panel, c, items, grid, basePriceLabel, priceInputLayout, valueField, title, subtitle, info, listener);
        this.container = container;
        format = NumberUtils.newFormat();
        // With two minimum fraction digits, 5 is shown as 5.00 and 0.5 as 0.50. Digits past the
        // format's maximum are cut toward negative infinity, and grouping is off, so no grouping
        // separators appear.
        format.setRoundingMode(RoundingMode.FLOOR);
        format.setMinimumIntegerDigits(1);
        format.setMinimumFractionDigits(2);
        format.setGroupingUsed(false);
        EditText input = getInputView();
        if (input != null) {
            configureInput(input);
        }
        // Built after configureInput, with zero as the base and the increment current at this
        // point: 0.01 from its initializer unless it was changed since.
        numberModel = new PriceLadder(ZERO, increment.doubleValue());
    }

    public void configureInput(EditText input) {
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    public PriceLadder getNumberModel() {
        return numberModel;
    }

    @Override
    public boolean isValueAllowed(Object value) {
        // The cast means any non-null value that is not a Double throws ClassCastException instead
        // of returning false.
        return isValidValue((Double) value);
    }

    public boolean isValidValue(Double value) {
        return OrderUtils.isFiniteValue(value);
    }

    @Override
    public void applyValue(Object val) {   }

    @Override
    public String formatValue(Object val) {
        return formatDecimal((Double) val);
    }

    @Override
    public int getFieldViewId() {
        return ViewIds.decimal_field;
    }

    @Override
    public OrderRulesResponse getRules() {
        return currentRules;
    }

    @Override
    public void setRules(OrderRulesResponse oRules) {
        currentRules = oRules;
    }

    @Override
    public void setEditing(boolean isEdit) {
        // Steps the value up when isEdit is true and down otherwise, starting from zero when the
        // field is empty.
        Double targetValue = (Double) getCurrentValue();
        if (targetValue == null) targetValue = ZERO;
        Double increment = this.increment;
        PriceLadder model = buildNumberModel(targetValue);
        // When the ladder needs rebuilding, the step used below becomes the ladder's snapped price
        // for the target instead of the plain increment; the local variable shadows the field, so
        // the field itself is not changed.
        if (model.needsRebuild()) {
            model.setLastPrice(targetValue).setStep(increment);
            model.rebuild();
            increment = model.snapPrice(targetValue, isEdit);
        }
        // The target is first rounded to a multiple of the step in the chosen direction, then
        // combined with the step by getClampedSum or getClampedDifference under allowsNegative and
        // isGrouped.
        double newValue = OrderUtils.roundToMultiple(targetValue, increment, isEdit);
        if (isEdit) {
            setFieldValue(ScaledAxisFormatter.getClampedSum(newValue, increment, allowsNegative(), isGrouped()));
        } else {
            setFieldValue(ScaledAxisFormatter.getClampedDifference(newValue, increment, allowsNegative(), isGrouped()));
        }
    }

    @Override
    public void onTextCommitted(String text) {
        Double current = (Double) getCurrentValue();
        // Unparseable text falls back to the current value, or to the increment when the field is
        // empty.
        Double defVal = current == null ? increment : current;
        Double val = ScaledAxisFormatter.parseOrDefault(text, defVal, null);
        setFieldValue(val);
    }

    /**
     * Subclass hook passed to the clamping in setEditing; by default negative results are allowed.
     */
    public boolean allowsNegative() {
        return true;
    }

    /**
     * Fed to setCustomSteps on the ladder in buildNumberModel.
     */
    public boolean allowsZeroStep() {
        return false;
    }

    /**
     * Subclass hook passed to the clamping in setEditing.
     */
    public boolean isGrouped() {
        return true;
    }

    /**
     * Mutates and returns the one numberModel instance, so every caller receives the same object;
     * the minimum value is set to the increment.
     */
    public PriceLadder buildNumberModel(Double basePrice) {
        numberModel.setLastPrice(basePrice).setStep(increment).setMinValue(increment);
        numberModel.setCustomSteps(allowsZeroStep());
        numberModel.setRuleCode(getExtraDigits());
        numberModel.setPrecision(getMaxDecimals());
        return numberModel;
    }

    /**
     * Null by default; passed to setPrecision on the ladder.
     */
    public Integer getMaxDecimals() {
        return null;
    }

    public int getExtraDigits() {
        return 0;
    }

    public DecimalFormat getFormatter() {
        return format;
    }

    public PickerDialogBase createDialog(Activity c, Intent initInfo, WheelDialog.ResultListener listener, ViewGroup parent, View source) {
        // The picker attaches to this field's container rather than the parent argument. Its wheel
        // uses the increment as scale, the shared format, and a range from 0 to Double.MAX_VALUE.
        return new PickerDialogBase(c, initInfo, listener, container, source) {
            @Override
            public void populateContent(ViewGroup content) {
                ScaledAxisFormatter wheels = new ScaledAxisFormatter(content, DecimalEntryDialog.this.increment.doubleValue());
                wheels.setFormatter(DecimalEntryDialog.this.format);
                wheels.setMinValue(0.0);
                wheels.setMaxValue(Double.MAX_VALUE);
                setWheel(wheels);
            }
        };
    }

    @Override
    public Double parseValue(String input) {
        final Double fallback = ZERO;
        Double result = fallback;
        try {
            input = CoreUtils.sanitize(input);
            input = input.trim();
            input = BaseUIUtil.stripBidiChars(input);
            result = format.parse(input).doubleValue();
        } catch (NumberFormatException e) {
            result = fallback;
        } catch (ParseException e) {
            result = fallback;
        }
        return result;
    }

    public String formatDecimal(Double value) {
        // Null gives an empty string; other values go through the shared format and are then
        // wrapped by BaseUIUtil.bidiWrapDefault.
        if (value == null) return "";
        String str = format.format(value);
        return BaseUIUtil.bidiWrapDefault(str).toString();
    }

    public final ViewGroup container;
    /**
     * Default step of 0.01. setIncrementValue leaves numberModel alone, and the ladder picks up a
     * new step on the next buildNumberModel call.
     */
    public Double increment = 0.01;

    public Double getIncrementValue() {
        return increment;
    }

    public void setIncrementValue(Double value) {
        increment = value;
    }

    public OrderRulesResponse currentRules;

    @Override
    public void onEditAction(Activity activity, View source) {
        // Only one picker at a time: nothing happens while a dialog is already tracked.
        if (getDialog() != null) return;

        PickerDialogBase.ValueListener listener = new PickerDialogBase.ValueListener() {
            @Override
            public void onValue(DialogInterface dialog, Double val) {
                dialog.dismiss();
                setFieldValue(val);
            }
        };

        Double initialValue = (Double) getSelectedValue();
        Intent i = new Intent();
        // The init extra carries the ladder refreshed around the selected value.
        i.putExtra("sab.gt.activity.wheeleditor.init_info", buildNumberModel(initialValue));
        // The result is handed to the value listener, which dismisses the dialog again and stores
        // the value.
        final Dialog d = createDialog(activity, i, new WheelDialog.ResultListener() {
            @Override
            public void onResult(DialogInterface dialog, Double val) {
                dialog.dismiss();
                listener.onValue(dialog, (val == null) ? null : val);
            }
        }, container, source);
        // show is posted on the decor view 110 ms later, while showDialog receives the dialog at
        // once, before it is visible.
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                d.show();
            }
        }, 110);
        showDialog(d);
    }

}
