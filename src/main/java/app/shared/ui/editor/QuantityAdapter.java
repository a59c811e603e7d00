/*
 * Presents integer quantities in multiples of a fixed step as a reversed list, so position 0 holds
 * the largest value and the last position the smallest. findPosition turns a typed quantity into a
 * position and also stores a remainder and threshold. These make mapPosition insert that exact
 * value into the ladder for every later lookup.
 */
package app.shared.ui.editor;

import android.content.Context;
import android.text.InputType;

import res.LayoutIds;

import utils.MessageUtils;

/**
 * Number adapter using a fixed step (lot size), listed in reverse order.
 */
public class QuantityAdapter extends InflatedTextAdapter {

    public enum Mode {
        NORMAL,
        RELATIVE
    }

    public final int startOffset;
    public final int step;
    public final Mode mode = Mode.NORMAL;
    public int remainder = 0;
    public int threshold;
    public final int maxCount;

    /**
     * startsFromOne drops zero from the list; with lotSize 1 and startsFromOne false the list runs
     * from 0 up to Integer.MAX_VALUE - 1.
     */
    public QuantityAdapter(final Context context, final boolean startsFromOne, final int lotSize) {
        super(context, LayoutIds.quantityItem);
        startOffset = startsFromOne ? 1 : 0;
        step = lotSize;
        // The count is capped so that the largest mapped value, (maxCount-1+offset)*step, stays
        // near Integer.MAX_VALUE. The startOffset is subtracted so the top value never
        // overflows. step must be positive.
        maxCount = (Integer.MAX_VALUE - 1) / step + 1 - startOffset;
    }

    /**
     * Example with step 10 and start 0, after findPosition("25") has set remainder 5 and threshold
     * 3: reversed positions 2, 3 and 4 map to 20, 25 and 30, since every position above the
     * threshold shifts down one step.
     */
    private int mapPosition (final int pos) {
        final int reversedPos = getCount() - 1 - pos;
        if (mode == Mode.NORMAL) {
            if (remainder != 0 && reversedPos >= threshold) {
                if (reversedPos == threshold) {
                    // Integer step initialization with non-round value
                    return (reversedPos-1 + startOffset) * step + remainder;
                }
                else {
                    return (reversedPos-1 + startOffset) * step;
                }
            }
            return (reversedPos + startOffset) * step;
        } else if (mode == Mode.RELATIVE) {
            if (remainder == 0) {
                return (reversedPos + startOffset) * step;
            } else if (reversedPos + startOffset == 0) {
                return 0;
            } else {
                return (reversedPos-1 + startOffset) * step + remainder;
            }
        }
        MessageUtils.logError("Unsupported mode = " + mode + "in QuantityAdapter");
        return -1;
    }

    @Override
    public CharSequence getItemText(final int position) {
        return Integer.toString(mapPosition(position));
    }

    @Override
    public Object getItem(final int position) {
        return mapPosition(position);
    }

    @Override
    public int getCount() {
        return maxCount;
    }

    /**
     * Returns spinner position (after reversing) corresponding to the quantity value,
     * or -1 if operation is not supported or invalid.
     */
    @Override
    public int findPosition(final CharSequence value) {
        try {
            // The value is truncated toward zero, so "25.7" is handled as 25.
            final int intValue = Double.valueOf(Double.parseDouble(value.toString())).intValue();
            if (intValue - startOffset < 0) {
                if (startOffset == 0) {
                    MessageUtils.logError("QuantityAdapter handles 0 and positive integers, not " + intValue);
                } else {
                    MessageUtils.logError("QuantityAdapter handles positive integers, not " + intValue);
                }
                return -1;
            }
            final int quot = intValue / step;
            // Storing remainder and threshold here changes what mapPosition returns for every
            // position, not only for the one returned.
            remainder = intValue - quot * step;
            // A non-round value takes the slot after its lower multiple: 25 with step 10 gives
            // quot 2, remainder 5 and threshold 3, while a round 30 also gives threshold 3 with no
            // shift.
            threshold = ( remainder > 0 ? quot + 1 : quot ) - startOffset;
            return getCount() - 1 - threshold;
        } catch (NumberFormatException nfe) {
            MessageUtils.logError("Value for QuantityAdapter : " + nfe.getMessage());
            return -1;
        }
    }

    @Override
    public int getInputType() {
        // A number class with no decimal or sign flag asks for a keyboard of plain digits.
        return InputType.TYPE_CLASS_NUMBER;
    }
}
