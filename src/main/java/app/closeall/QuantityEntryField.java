/*
 * An integer quantity field on the order screen. The constructor optionally attaches a TextWatcher
 * to the input. Committed text is parsed and then clamped by clampValue. Display text is the bare
 * number while the input has focus, and the QUANTITY_FORMAT template otherwise. The minimum 25 and
 * maximum 100 bound the PriceLadder, while clampValue enforces a floor of 1 and the ceiling of
 * 100.
 */
package app.closeall;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.UnknownFormatConversionException;

import app.compat.AndroidResources;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.ui.component.NumberWheelController;
import app.shared.ui.component.PriceLadder;
import app.wheel.IntegerEntryDialog;
import res.StringIds;
import res.ViewIds;

public class QuantityEntryField extends IntegerEntryDialog implements RuleGroup {

    /**
     * Loaded once, when the class is initialised; formatInteger fills it with the number's text.
     */
    public static final String QUANTITY_FORMAT = AndroidResources.getString(StringIds.quantity_format);

    public QuantityEntryField(final ViewGroup root,
                              final Activity activity,
                              List actions,
                              View rootView,
                              OrderEntryBase.ValueChangeListener valueChangeListener,
                              TextWatcher textWatcher) {
        super(root, null, activity, actions, rootView,
                Integer.MAX_VALUE, ViewIds.value_input, ViewIds.suggested_min_message,
                ViewIds.suggested_max_message, Integer.MAX_VALUE,
                Integer.MAX_VALUE, valueChangeListener);
        final TextView textView = getInputView();
        // The watcher is attached only when both the input view and the watcher exist; if either
        // is null, this step is skipped.
        if (textView != null && textWatcher != null) {
            textView.addTextChangedListener(textWatcher);
        }
    }

    public int getValidationMessageId() {
        return ViewIds.validation_message;
    }

    /**
     * A no-op here, so values pushed through applyValue leave the field unchanged.
     */
    @Override
    public void applyValue(Object value) {
    }

    @Override
    public Integer getMinValue() {
        return 25;
    }

    @Override
    public Integer getMaxValue() {
        return 100;
    }

    @Override
    public void onTextCommitted(String string) {
        final Object currentValue = getSelectedValue();
        // The current value, or 25 when nothing is selected yet, is passed as the second argument
        // to NumberWheelController.parseValue.
        Integer integer = currentValue != null ? (Integer) currentValue : getMinValue();
        // The parsed result is truncated by intValue and then clamped: a result of 150.7 becomes
        // 150, and clampValue turns that into 100.
        setValue(clampValue(Double.valueOf(NumberWheelController.parseValue(string, integer.intValue())).intValue()));
    }

    @Override
    public int getHintText() {
        return 0;
    }

    @Override
    public String formatValue(final Object value) {
        return formatInteger((Integer) value);
    }

    public String formatInteger(final Integer value) {
        try {
            View view = getInputView();
            boolean hasFocus = true;
            // Without an input view, or while it lacks focus, the formatted template is used; with
            // focus the bare number is shown, so edits are not mixed with template text.
            if (view == null || !view.hasFocus()) {
                hasFocus = false;
            }
            if (value == null) {
                return "";
            } else {
                // For example, 40 with focus gives "40"; without focus, QUANTITY_FORMAT is filled
                // with "40".
                return hasFocus ? value.toString() : String.format(QUANTITY_FORMAT, value.toString());
            }
        } catch (UnknownFormatConversionException ufce) {
            // value is non-null here, because the null case returns before any format call; an
            // unknown conversion in the template falls back to the bare number.
            return value.toString();
        }
    }

    @Override
    public Integer parseValue(String value) {
        // A null result from parseInteger becomes 1 through clampValue.
        return clampValue(IntegerEntryDialog.parseInteger(value));
    }

    @Override
    public String getValueKey() {
        // Throws NullPointerException when nothing is selected.
        return ((Integer) getSelectedValue()).toString();
    }

    @Override
    public PriceLadder buildNumberModel() {
        // The ladder starts at the current selection and is bounded from 25 to 100; an empty
        // selection throws here.
        PriceLadder model = new PriceLadder((double) ((Integer) getSelectedValue()).intValue(), 25.0d);
        model.setMinValue(25.0d).setMaxValue(100.0d);
        return model;
    }

    @Override
    public Integer lookup(final String s) {
        // Keys go through parseValue, so a restored key is clamped as well.
        return parseValue(s);
    }

    public final Integer clampValue(Integer value) {
        // Examples: null, 0 and -5 all give 1; 40 stays 40; 250 gives 100. Values from 1 to 24
        // pass through unchanged, even though getMinValue is 25.
        return (value == null || value.intValue() < 1) ? 1 : Math.min(value.intValue(), getMaxValue().intValue());
    }
}
