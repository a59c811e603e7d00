/*
 * Supplies a spinner editor with a descending list of amounts: position 0 is the maximum, and each
 * later position is one step lower, never below 0.01. findPosition maps a typed amount to a
 * position. When that amount is off the step grid, it is inserted as an extra item there, and
 * later items shift down by one. findPosition sets remainder, hasExtraItem and selectedIndex,
 * which valueAt, getCount and getView then read, so the list follows the last call to
 * findPosition. Amounts above the optional limit are drawn red.
 */
package app.converter;

import android.content.Context;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;

import app.compat.AndroidResources;
import app.shared.ui.ColorSpan;
import app.shared.ui.editor.TwsSpinnerEditor;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;
import utils.MessageUtils;
import utils.NumberUtils;

import sab.gt.app.R;

public class AmountEditorAdapter extends BaseAdapter implements TwsSpinnerEditor.EditorAdapter {

    public static final int transparentBlackColor =
            AndroidResources.getColor(R.color.transparent_black);
    public static final int semiTransparentGrayColor =
            AndroidResources.getColor(R.color.semi_transparent_gray);

    public final LayoutInflater inflater;
    public final int itemLayoutRes;
    /**
     * Off-grid part of the last amount passed to findPosition, added only to the selected item; it
     * is 0 when the amount lies on the step grid.
     */
    public double remainder = 0;
    /**
     * True while the selected item is an inserted off-grid amount; this adds one to getCount and
     * makes items after it use the previous position's grid value.
     */
    public boolean hasExtraItem = false;
    public final double step;
    public final int scale;
    public final double max;
    public final double min;
    public Double limit;
    public final NumberFormat numberFormat;
    public int redColor;
    public int selectedIndex;
    /**
     * Gap between max and the next multiple of step above it, so position 1 lands on a multiple of
     * step: for max 1050 and step 100 it is 50, and position 1 shows 1050 + 50 - 100 = 1000.
     */
    public double offset;

    public int itemHeight = -3; // -3 means not set yet.

    public static int getSelectedColor() {
        return semiTransparentGrayColor;
    }

    public static int getNormalColor() {
        return transparentBlackColor;
    }

    public AmountEditorAdapter(Context context, double step, Double max, Double limit) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemLayoutRes = R.layout.currency_amount_adapter_item;
        this.numberFormat = NumberUtils.defaultFormat;
        this.step = step;
        this.scale = 0;
        // Without a max, the default keeps (max - min) / step at 2147483645, so getCount's result,
        // even plus the extra item, still fits an int.
        this.max = max != null ? max : 2.147483645E9 * step;
        this.min = 0;
        this.offset = step - roundTo(this.max % this.step, 0);
        // A max that is already a multiple of step gives an offset of a full step, which is folded
        // back to 0 so position 1 is max - step.
        if (Math.abs(this.offset) == this.step)
            this.offset = 0;
        this.limit = limit;
        this.redColor = BaseUIUtil.getThemeColor(context, R.attr.common_red_100);
    }

    @Override
    public int findPosition(CharSequence sequence) {
        try {
            // Empty input counts as the smallest amount 0.01, and any parsed value is raised to at
            // least 0.01, matching the floor in valueAt.
            double newValue = (!CoreUtils.isNotEmpty(sequence) ? 0.01 :
                    Math.max(numberFormat.parse(sequence.toString()).doubleValue(), 0.01));
            if (newValue > this.max || newValue < this.min)
                return -1;
            // Rounded to whole units, because scale is 0: for step 100, a value of 599.6 leaves
            // 99.6, which rounds to a full step and is reset just below.
            remainder = roundTo(newValue % step, scale);
            if (Math.abs(remainder) == step) // remainder should not be precisely as step
                remainder = 0;
            hasExtraItem = !(newValue == max || newValue == min || newValue == 0 || remainder == 0);
            // if newValue can be divided exactly by step place it on the highlighted position
            remainder = !hasExtraItem ? 0 : remainder;
            // With max 1050, step 100 and offset 50, typing 730 gives remainder 30 and index (730
            // - 30 - 1050 - 50) / -100 = 4, so position 4 shows 730 and position 5 shows 700.
            // Typing 700 gives remainder 0, the same index 4, and no extra item.
            selectedIndex = newValue == max ? 0 : (int) roundTo((newValue - remainder - max - offset) / -step, 0);
            return selectedIndex;
        } catch (ParseException e) {
            MessageUtils.logError("Value at Double Editor : " + e.getMessage());
            return -1;
        }
    }

    @Override
    public CharSequence getItemText(int position) {
        CharSequence text;
        Double amount = valueAt(position);
        Double roundedAmount = amount;
        text = numberFormat.format(roundedAmount);
        // The red span covers the whole formatted text of any amount strictly above the limit;
        // with no limit, nothing is coloured.
        boolean exceedLimit = limit != null && roundedAmount > limit;
        if (exceedLimit) {
            SpannableString redText = new SpannableString(text);
            redText.setSpan(new ColorSpan(redColor), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            text = redText;
        }
        return text;
    }

    /**
     * Position 0 is always max, and the selected position adds the stored remainder. Positions
     * after an inserted item compute with position - 1, so the grid continues unbroken below it.
     */
    public final Double valueAt(int position) {
        double result;
        if (position == 0) {
            result = max;
        } else if (position == selectedIndex) {
            // precise amount will be added to selected item
            result = roundTo(max + offset - position * step + remainder, scale);
        } else if (position > selectedIndex && hasExtraItem) {
            // left items after selected is one step more
            result = roundTo(max + offset - (position - 1) * step, scale);
        } else {
            result = roundTo(max + offset - position * step, scale);
        }
        return Math.max(result, 0.01);
    }

    public void setLimit(Double limit) {
        this.limit = limit;
        // Rebinds the visible rows so their red colouring follows the new limit.
        notifyDataSetChanged();
    }

    public final double roundTo(double value, int scale) {
        if (scale < 0)
            throw new IllegalArgumentException();
        // new BigDecimal(double) takes the exact binary value of the double before rounding half
        // up, so a double stored just below a .5 boundary rounds down.
        return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    public int getCount() {
        // With max 1050, min 0 and step 100, ceil(10.5) = 11 items, at positions 0 to 10 showing
        // 1050, 1000, 900 and so on down to 100.
        int count = (int) Math.ceil((max - min) / step);
        if (hasExtraItem)
            return count + 1;
        return count;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    public Object getItem(int position) {
        Double value = valueAt(position);
        return value;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AmountItemHolder tag;
        View view;
        if (convertView == null) {
            view = inflater.inflate(itemLayoutRes, parent, false);
            // itemHeight must just be applied to newly inflated views
            if (itemHeight != -3) {
                view.getLayoutParams().height = itemHeight;
            }
            tag = new AmountItemHolder(view);
            view.setTag(tag);
        } else {
            view = convertView;
            tag = (AmountItemHolder) view.getTag();
        }
        tag.bind(getItemText(position), position == selectedIndex);
        return view;
    }

    public class AmountItemHolder {
        public final View rootView;
        public final TextView titleView;

        public AmountItemHolder(View itemView) {
            rootView = itemView;
            titleView = (TextView) rootView.findViewById(R.id.title);
            // The balance view of the shared item layout is hidden, so a row shows only the amount
            // and the selection background.
            rootView.findViewById(R.id.balance).setVisibility(View.GONE);
        }

        public void bind(CharSequence title, boolean isSelected) {
            titleView.setText(title);
            rootView.setBackgroundColor(isSelected ? getSelectedColor() : getNormalColor());
        }
    }
}
