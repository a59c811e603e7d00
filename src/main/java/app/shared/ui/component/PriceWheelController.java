package app.shared.ui.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.wheel.WheelEditorDialog;

import res.StringIds2;

import text.CoreUtils;

/**
 * Picks a price from a PriceLadder: the wheels (createWheels) show the ladder's prices, typed text
 * moves them to the parsed price (parseIndex), a tapped wheel item is taken as typed text
 * (applyText), and confirm / cancel go to the callback. The value is the price at the wheels'
 * current index.
 */
public class PriceWheelController extends NumberWheelController {
    /** Rows a wheel shows (WheelView's default). */
    public static final int VISIBLE_ITEMS = 5;

    public PriceLadder ladder;
    public WheelAdapter[] wheels = new WheelAdapter[0];
    public WheelEditorDialog.WheelEditorCallback callback;

    public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewClicked(v);
        }
    };

    public PriceWheelController(ViewGroup root) {
        super(root);
    }

    public void setCallback(WheelEditorDialog.WheelEditorCallback callback) {
        this.callback = callback;
    }

    /** Shows the ladder on new wheels, positioned at its last price. */
    public void bindModel(PriceLadder ladder) {
        this.ladder = ladder;
        wheels = createWheels(ladder);
        setup(new PickerConfig(AndroidResources.getString(StringIds2.cancel), AndroidResources.getString(StringIds2.ok), VISIBLE_ITEMS), wheels);
        onWheelChanged();
    }

    public WheelAdapter[] createWheels(PriceLadder ladder) {
        WheelAdapter priceWheel = new WheelAdapter(ladder) {
            @Override
            public String formatValue(double value) {
                return PriceWheelController.this.formatValue(value);
            }
        };
        return clampIndexes(ladder.getDecimalPlaces(), new WheelAdapter[] {priceWheel});
    }

    /** The wheels format with the given decimal places. */
    public WheelAdapter[] clampIndexes(int decimals, WheelAdapter[] wheels) {
        for (WheelAdapter wheel : wheels) {
            wheel.setDecimals(decimals);
        }
        return wheels;
    }

    @Override
    public WheelView createWheel() {
        return createWheelView();
    }

    public WheelView createWheelView() {
        return createWheel(itemClickListener, "");
    }

    public WheelView createWheel(View.OnClickListener clickListener, String identifier) {
        return new SelectionWheelView(getWheelContainer(), clickListener, identifier);
    }

    /** The price as the wheels show it. */
    public String formatValue(double value) {
        return wheels.length > 0 ? wheels[0].format.format(value) : Double.toString(value);
    }

    /** The typed price, or null when the text is no number. */
    public Double parseDouble(String input) {
        try {
            return Double.valueOf(input.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public double parseOrDefault(CharSequence text, double defaultValue) {
        Double value = text != null ? parseDouble(text.toString()) : null;
        return value != null ? value : defaultValue;
    }

    /**
     * The ladder value of the typed price (ScaledAxisFormatter's: the price over its scale); defaultValue when it
     * cannot be read. onSubmit finds its place on each wheel's ladder.
     */
    public double parseIndex(CharSequence input, double defaultValue) {
        if (ladder == null || input == null) {
            return defaultValue;
        }
        Double price = parseDouble(input.toString());
        return price != null ? price : defaultValue;
    }

    /** A tapped text (a wheel item or a price label) is taken as typed; null is ignored. */
    public void onViewClicked(View v) {
        if (v instanceof TextView) {
            applyText(((TextView) v).getText().toString());
        }
    }

    /** A tapped wheel item: taken as if typed. */
    public void applyText(String text) {
        setInputText(text);
        onSubmit(text);
    }

    @Override
    public void onSubmit(CharSequence input) {
        if (wheels.length == 0 || CoreUtils.isEmpty(input)) {
            return;
        }
        double value = parseIndex(input, wheels[0].getCurrentValue());
        for (WheelAdapter wheel : wheels) {
            int index = wheel.ladder.indexOfPrice(value);
            wheel.setSelection(Math.max(wheel.getMinIndex(), Math.min(index, wheel.getMaxIndex())));
        }
        ViewGroup container = getWheelContainer();
        for (int i = 0; i < container.getChildCount(); i++) {
            ((WheelView) container.getChildAt(i)).updateItems(0, 0);
        }
    }

    @Override
    public void onWheelChanged() {
        if (wheels.length > 0) {
            setInputText(formatValue(wheels[0].getCurrentValue()));
        }
    }

    @Override
    public void onInputBound(EditText input) {
        if (wheels.length > 0) {
            input.setText(formatValue(wheels[0].getCurrentValue()));
        }
    }

    @Override
    public void onConfirm() {
        if (callback != null) {
            callback.onConfirm();
        }
    }

    @Override
    public void onCancel() {
        if (callback != null) {
            callback.onCancel();
        }
    }

    /** The price at the wheels' current index, or null before a ladder is bound. */
    @Override
    public Object getValue() {
        return wheels.length > 0 ? Double.valueOf(wheels[0].getCurrentValue()) : null;
    }
}
