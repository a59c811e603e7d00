/*
 * Presents a numeric range as a descending list for the spinner editor: position 0 is the maximum,
 * the last position is the minimum, and the rows between are spaced one step apart. Typed text
 * goes through findPosition, which parses it and, for a value that falls between two steps,
 * inserts one extra row holding that exact value. findPosition stores remainder, hasExtraItem and
 * selectedIndex in fields, so getCount, getItem and getItemText answer for the value last passed
 * to it.
 */
package app.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import res.LayoutIds;

import app.shared.util.BaseUIUtil;

import utils.NumberUtils;
import utils.MessageUtils;

public class DoubleRangeAdapter extends InflatedTextAdapter {
    /**
     * Pattern "0" with fraction digits capped at precision in the constructor; it formats every
     * row's text.
     */
    public final DecimalFormat format = NumberUtils.newFormatWithPattern("0");
    public final double step;
    public final int precision;

    public double minValue;
    public double maxValue;
    /**
     * remainder and hasExtraItem are rewritten by each findPosition call and read by valueAt and
     * getCount.
     */
    public double remainder = 0;
    public boolean hasExtraItem = false;


    /**
     * Row index of the last value found; when hasExtraItem is set, the extra row sits here.
     */
    public int selectedIndex;

    public double alignOffset;
    public int itemCount;


    public DoubleRangeAdapter(Context context, double min, double max, double step, int precision) {
        super(context, LayoutIds.spinner_editor_item);

        format.setMaximumFractionDigits(precision);

        minValue = min;
        maxValue = max;
        this.step = step;
        this.precision = precision;
        this.itemCount = computeItemCount();
        // Keep the range symmetric when the item count reaches the int limit
        if (itemCount == Integer.MAX_VALUE) {
            // Example: (Integer.MAX_VALUE - 1) / 2 is 1073741823, so the range becomes that many
            // steps either side of zero, and the count is recomputed for it.
            maxValue = (itemCount - 1) / 2 * step;
            minValue = -(itemCount - 1) / 2 * step;
            itemCount = computeItemCount();
        }
        // Moves the inner rows onto step boundaries: with max 10 and step 3, 10 % 3 is 1, so the
        // offset is 2 and position 1 shows 10 + 2 - 3 = 9.
        alignOffset = this.step - roundTo(maxValue % this.step, precision);
        // When max is already a multiple of step the offset comes out as a full step and is reset
        // to 0.
        if (Math.abs(alignOffset) == this.step) {
            alignOffset = 0;
        }
    }

    /**
     * The two ends always return the exact bounds; other rows are derived from max, the offset and
     * the position, then rounded to precision.
     */
    private Double valueAt(int pos) {
        if (pos == 0) {
            return maxValue;
        }
        if (pos == getCount() - 1) {
            return minValue;
        }
        // The selected row adds the remainder back, so it shows the typed value rather than the
        // step below it.
        if (pos == selectedIndex) {
            return roundTo(maxValue + alignOffset - (pos * step) + remainder, precision);
        }
        if (pos > selectedIndex && hasExtraItem) {
            // Items after the extra item are shifted by one position
            return roundTo(maxValue + alignOffset - ((pos - 1) * step), precision);
        }
        return roundTo(maxValue + alignOffset - (pos * step), precision);
    }

    private double roundTo(double value, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException();
        }
        // BigDecimal(double) keeps the exact binary value, so HALF_UP rounds that value and not
        // its decimal text.
        return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Steps above zero plus steps below zero plus one: max 10, min 0 and step 3 give ceil(3.33) +
     * 0 + 1 = 5 rows (10, 9, 6, 3, 0). The double is clamped before the cast, so an oversized
     * range yields Integer.MAX_VALUE.
     */
    public int computeItemCount() {
        double count = Math.ceil(maxValue / step) + Math.ceil((-minValue) / step) + 1;
        count = Math.min(count, (double) Integer.MAX_VALUE);
        return (int) count;
    }

    @Override
    public int findPosition(CharSequence input) {
        // Stays -1 for text that does not parse or lies outside [min, max]; such input leaves the
        // extra-row state as it was.
        int pos = -1;
        try {
            double doubleValue = Double.parseDouble(BaseUIUtil.stripBidiChars(input.toString()));
            if (doubleValue > maxValue || doubleValue < minValue) {
                return -1;
            }
            // Calculation of Remainder and Selected Index
            remainder = roundTo(doubleValue % step, precision);
            if (Math.abs(remainder) == step) {
                remainder = 0;
            }
            // Calculation of Has Extra Item
            hasExtraItem = !(doubleValue == maxValue || doubleValue == minValue || doubleValue == 0 || remainder == 0);
            // Aligned values and the ends keep the plain list and a zero remainder, so the index
            // below lands on an existing row.
            if (!hasExtraItem) {
                remainder = 0;
            }
            // Example with max 10, step 3 and offset 2: typing 7 gives remainder 1 and index
            // round((7 - 1 - 10 - 2) / -3) = 2, and the list becomes 10, 9, 7, 6, 3, 0 with 7 as
            // the extra row.
            pos = selectedIndex = doubleValue == maxValue ? 0 : (int) roundTo((doubleValue - remainder - this.maxValue - alignOffset) / -step, 0);
        } catch (NumberFormatException illegalArgument) {
            MessageUtils.logError("Value at Double Editor : " + illegalArgument.getMessage());
        }
        return pos;
    }

    @Override
    public CharSequence getItemText(int position) {
        return BaseUIUtil.bidiWrapDefault(format.format(valueAt(position)));
    }

    @Override
    public int getCount() {
        // The extra row is added only while the base count is below the int limit, so the sum
        // can't overflow.
        if (hasExtraItem && (itemCount < Integer.MAX_VALUE)) {
            return itemCount + 1;
        }
        return itemCount;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    public Object getItem(int position) {
        return valueAt(position);
    }
}
