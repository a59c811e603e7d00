/*
 * Price wheel controller whose wheels hold indexes, not values. A value becomes value / scale when
 * it is parsed or set as a limit, and an index is multiplied by scale when it is shown. Two
 * sentinels skip scaling: Double.MAX_VALUE shows as empty, and Double.MIN_VALUE stands for the
 * none token when emptyAsBlank is set. An optional DecimalFormat is used for both parsing and
 * display.
 */
package app.shared.ui.component;

import android.view.ViewGroup;

import control.PriceRule;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import app.shared.util.BaseUIUtil;

public class ScaledAxisFormatter extends PriceWheelController {
    public double scale;
    /**
     * Optional limits in real units; null keeps the ladder's own limit.
     */
    public Double minValue;
    public Double maxValue;
    public DecimalFormat formatter;
    public final boolean emptyAsBlank;

    public ScaledAxisFormatter(ViewGroup root, double scale, boolean emptyAsBlank) {
        super(root);
        this.scale = scale;
        this.emptyAsBlank = emptyAsBlank;
    }

    public ScaledAxisFormatter(ViewGroup root, double scale) {
        this(root, scale, false);
    }

    public static double getClampedDifference(double nextVal, double minValue, boolean ignoreLowerLimit, boolean ignoreUpperLimit) {
        double _price = nextVal - minValue;
        // A negative difference is replaced by nextVal itself unless the lower limit is ignored,
        // so nextVal 2 with minValue 3 keeps 2.
        _price = _price < 0 && !ignoreLowerLimit ? nextVal : _price;
        _price = PriceLadder.roundPrice(_price);
        return clampRange(_price, minValue, ignoreLowerLimit, ignoreUpperLimit);
    }

    public static double getClampedSum(double nextVal, double maxValue, boolean ignoreLowerLimit, boolean ignoreUpperLimit) {
        nextVal = PriceLadder.roundPrice(nextVal + maxValue);
        return clampRange(nextVal, maxValue, ignoreLowerLimit, ignoreUpperLimit);
    }

    public static Double parseOrDefault(String input, Double aDefault, DecimalFormat formatter) {
        Double parsed = aDefault;
        try {
            // Any failure, including bad text or null input, returns the default;
            // DecimalFormat.parse may stop at the first character it cannot parse, so "12abc"
            // gives 12.
            parsed = formatter == null ? Double.parseDouble(input) : formatter.parse(input).doubleValue();
        } catch (Exception ex) {
        }
        return parsed;
    }

    public static double clampRange(double nextVal, double maxValue, boolean ignoreLowerLimit, boolean ignoreUpperLimit) {
        // Clamp between the lower bound (0 or the step) and MAX_VALUE minus the step.
        nextVal = ignoreLowerLimit ? nextVal : Math.min(Double.MAX_VALUE - maxValue, Math.max(nextVal, ignoreUpperLimit ? 0 : maxValue));
        return nextVal;
    }

    @Override
    public double parseIndex(CharSequence input, double defaultValue) {
        if (emptyAsBlank && PriceRule.isNoneToken(input)) {
            // The none token maps to the same sentinel that formatScaled turns back into that
            // token.
            return Double.MIN_VALUE;
        }

        Double px = parseDouble(BaseUIUtil.stripBidiChars(input.toString()).trim());
        // With scale 0.25, the input "1.5" gives index 6; text that does not parse yields
        // defaultValue.
        double parsed = px != null ? (int) Math.round(px / scale) : defaultValue;
        return parsed;
    }

    public WheelAdapter[] buildLabelArray(PriceLadder ladder) {
        WheelAdapter priceFmt = new WheelAdapter(ladder) {
            @Override
            public String formatValue(double value) {
                return ScaledAxisFormatter.this.formatScaled(value);
            }
        };

        // A single wheel whose labels come from formatScaled, passed to clampIndexes along with
        // the ladder's decimal places.
        return clampIndexes(ladder.getDecimalPlaces(), new WheelAdapter[]{priceFmt});
    }

    public void setFormatter(DecimalFormat formatter) {
        this.formatter = formatter;
    }

    public String formatScaled(double value) {
        String text = "";

        if (value == Double.MAX_VALUE) {
            text = "";
        } else if (value == Double.MIN_VALUE) {
            text = emptyAsBlank ? PriceRule.NONE_TOKEN : "";
        } else {
            // The given number is not the original size, it's the index of it!
            // In this case, if we need to recover the original size, we need to multiply some scale!
            value *= getScale();
            NumberFormat format = formatter;
            // Index 6 at scale 0.25 shows as 1.5; without a formatter, Double.toString gives
            // "1.5".
            text = format != null ? format.format(value) : Double.toString(value);
        }
        return text;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(Double scale) {
        this.scale = scale;
    }

    public Double parseDouble(String input) {
        return parseOrDefault(input, null, formatter);
    }

    @Override
    public WheelAdapter[] createWheels(PriceLadder ladder) {
        // Limits are converted to index units by rounding, so a minimum of 10 at scale 0.25 gives
        // 40, and are then applied to a copy of the ladder.
        double minValue = this.minValue != null ? Math.round(this.minValue / scale) : ladder.getMinValue();
        double maxValue = this.maxValue != null ? Math.round(this.maxValue / scale) : ladder.getMaxValue();
        PriceLadder priceLadder = ladder.copy().setMinValue(minValue).setMaxValue(maxValue);
        return buildLabelArray(priceLadder);
    }
}
