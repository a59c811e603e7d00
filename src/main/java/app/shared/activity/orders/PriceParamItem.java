/*
 * A price entry filled from the order's percent value. The step buttons move the value by
 * tickSize, and the edit action opens a wheel dialog. Text entry is parsed on commit and applied
 * with a change notification. Parsing and formatting go through the formatter when one is set.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import control.Price;
import control.PriceRule;

import orders.CodeLabel;
import orders.OrderDisplayModel;

import res.ViewIds;

import app.shared.ui.component.NumberMath;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import app.wheel.OrderWheelEditorDialog;

/**
 * Price field with step buttons, wheel dialog and text entry. With a null formatter, plain Double
 * parsing and toString are used, and the steps and the wheel use the default rule.
 */
public class PriceParamItem extends OrderEditableField {

    /** The formatter for prices. */
    public PriceRule formatter;
    /**
     * The step used by the buttons and the wheel, 1.0 until setTickSize changes it.
     */
    public Double tickSize = 1.0;

    public PriceParamItem(
            final OrderEntryCallbacks callbacks, final OrderEntryBase.ValueChangeListener listener, final OrderEntryDataHolder dataHolder) {
        super(dataHolder, callbacks.getActivity(), null, callbacks.findViewById(ViewIds.priceContainer),
                ViewIds.priceLabel, ViewIds.priceValue, ViewIds.priceMinus, ViewIds.pricePlus,
                ViewIds.priceMinusIcon, ViewIds.pricePlusIcon, listener);
    }

    @Override
    public void applyValue(final Object order) {
        final Object orderPrice = ((OrderDisplayModel) order).getPercentValue();
        // A Double is used directly; anything else goes through its text and parseValue.
        if (orderPrice instanceof Double value) {
            setValue(value);
        } else {
            setValue(parseValue(CoreUtils.toText(orderPrice)));
        }
    }

    @Override
    public CodeLabel getDefaultEntryData() {
        return BaseOrderEntryDataHolder.DEFAULT_ENTRY_DATA;
    }

    @Override
    public String formatValue(final Object value) {
        return formatPrice((Double) value);
    }

    @Override
    public void setEditing(final boolean editing) {
        // A null value steps from 0. true adds one tick and false subtracts one. For example, 10.5
        // with tickSize 0.25 asks NumberMath.add for 10.5 plus 0.25.
        final Double value = (Double) getSelectedValue();
        final double inputValue = value == null ? 0.0 : value;
        final Price next = editing ? NumberMath.add(inputValue, formatter, tickSize) : NumberMath.subtract(inputValue, formatter, tickSize);
        applyValueAndNotify(next.getValueObject());
    }

    @Override
    public int getLayoutResId() {
        return ViewIds.priceParamLayout;
    }

    @Override
    public void onTextCommitted(final String text) {
        // Commit parses the text, then applies the result and notifies the listener.
        applyValueAndNotify(parseValue(text));
    }

    @Override
    public void reset() {
        final OrderEntryDataHolder dataHolder = getDataHolder();
        // setReadOnly gets true when the holder has a price param and it is not locked.
        setReadOnly(dataHolder.hasPriceParam() && !dataHolder.isPriceParamLocked());
    }

    @Override
    public boolean isValueAllowed(final Object price) {
        return isValidPrice((Double) price);
    }

    @Override
    public void onEditAction(final Activity context, final View anchor) {
        // Only one wheel dialog at a time.
        if (getDialog() != null) {
            return;
        }
        final Double number = (Double) getSelectedValue();
        // A null or non-finite value starts the wheel at 0.
        final Double value = !isValidPrice(number) || number == null ? Double.valueOf(0.0) : number;
        // Without a formatter the wheel uses the default rule, as the step buttons do (NumberMath).
        final PriceRule rule = formatter == null ? PriceRule.createDefault() : formatter;
        final Price value1 = rule.toPriceOrNull(value);
        final Price tickSize2 = rule.toPriceOrNull(tickSize);
        showDialog(new OrderWheelEditorDialog(
                context, rule, value1, tickSize2, null, this, null,
                getDataHolder().getOrderContext().contentView(), anchor, false, getDataHolder(), true));
    }

    @Override
    public Double parseValue(final String text) {
        Double price;
        // Empty or null text parses to null.
        if (CoreUtils.isEmpty(text)) {
            price = null;
        } else {
            final String number = text.trim();
            try {
                if (formatter == null) {
                    price = Double.parseDouble(number);
                } else {
                    final Price price1 = formatter.parsePrice(number);
                    // A null parse result from the formatter gives 0.0. Otherwise the text is
                    // parsed a second time for the value.
                    price = price1 == null ? 0.0 : Double.valueOf(formatter.parsePrice(number).getValueObject());
                }
            } catch (final NumberFormatException e) {
                // Text that fails number parsing yields Double.MAX_VALUE, not null.
                price = Double.MAX_VALUE;
            }
        }
        return price;
    }

    public boolean isValidPrice(final Double price) {
        // Null counts as valid; otherwise OrderUtils.isFiniteValue decides.
        return (price == null) || OrderUtils.isFiniteValue(price);
    }

    public String formatPrice(final Double price) {
        // Without a formatter, null shows as "" and other values use Double.toString. With one, a
        // price the rule cannot convert shows as "".
        final String text = formatter == null ? (price == null ? "" : price.toString())
                : formatter.toPriceOrNull(price) == null ? "" : OrderUtils.formatPrice(price, formatter);
        // The text is wrapped with the default bidi handling before display.
        return BaseUIUtil.bidiWrapDefault(text).toString();
    }

    public void setTickSize(final Double tickSize) {
        this.tickSize = tickSize;
    }

    public void setFormatter(final PriceRule formatter) {
        this.formatter = formatter;
    }

}
