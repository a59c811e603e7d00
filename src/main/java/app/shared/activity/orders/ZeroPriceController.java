/*
 * Price field for an algo parameter in which PriceRule.MIN_PRICE means no price and is shown as
 * PriceRule.NONE_TOKEN. parseValue, formatPrice, clearValue and getSelectedValue translate between
 * that token and the marker value. setDisplayText keeps the field blank and enabled when the none
 * value would be shown as empty. Stepping down from the lowest price lands on the none value
 * instead of going lower.
 */
package app.shared.activity.orders;

import android.view.View;

import app.compat.AndroidResources;
import control.PriceRule;
import orders.CodeLabel;
import orders.OrderDisplayModel;
import res.StringIds2;
import res.ViewIds;
import text.CoreUtils;

public abstract class ZeroPriceController extends AlgoOrderParamItem {

	public static final String PLACEHOLDER = AndroidResources.getString(StringIds2.ZERO_PRICE_HINT);

	public ZeroPriceController(OrderEntryCallbacks host, ValueChangeListener listener, OrderEntryDataHolder data) {
		super(data, host, null, host.findViewById(ViewIds.PARAM_FIELD_LAYOUT),
				ViewIds.PARAM_ROW_PANEL_REF, ViewIds.PARAM_LABEL_FIELD_REF, listener, ViewIds.PARAM_SELL_FIELD, ViewIds.PARAM_BID_FIELD,
				ViewIds.PARAM_ASK_FIELD, ViewIds.PARAM_BUY_FIELD);
	}

	@Override public Object extractValue(OrderDisplayModel order) {
		return order.getCustomValue();
	}

	@Override public void applyAlgoHint() {
		getDropDownSetup().setHint(PLACEHOLDER);
	}

	@Override public CodeLabel getDefaultEntryData() {
		return BaseOrderEntryDataHolder.ZERO_PRICE;
	}

	@Override public String formatValue(Object value) {
		return formatPrice((Double)value);
	}

	@Override public boolean clearValue() {
		setValue(PriceRule.MIN_PRICE);
		return true;
	}

	@Override public void setEditing(boolean value) {
		if (!value) {
			Double current = getCurrentValue();
			// When the value is already none, a further step down does nothing.
			if (PriceRule.isMinPrice(current))
				return;
			// A current value of 0, or one equal to its own rounded range, becomes none instead of
			// being decremented; any other value steps down as usual.
			if (current == 0 || current == computeRange(current))
				applyValueAndNotify(PriceRule.MIN_PRICE);
			else
				super.setEditing(value);
		} else
			super.setEditing(value);
	}

	@Override public int getLayoutResId() {
		return ViewIds.OID_ALGO_ZERO_PRICE;
	}

	@Override public void reset() {
		OrderEntryDataHolder dataHolder = getDataHolder();
		// The field is read-only for cash quantity orders unless verification may be bypassed.
		setReadOnly(dataHolder.isCashQuantityType() && !dataHolder.allowsBypassVerification());
	}

	@Override public boolean hasPendingChange() {
		return false;
	}

	@Override public boolean isEditingLocked() {
		return true;
	}

	@Override public boolean allowsEmpty() {
		return true;
	}

	@Override public void setDisplayText(String text) {
		if (isEditingLocked() && (CoreUtils.isEmpty(text) || PriceRule.isNoneToken(text))
				&& PriceRule.isMinPrice(getCurrentValue())) {
			getInputView().setText("");
			setViewEnabled(true);
		} else
			super.setDisplayText(text);
	}

	@Override public Double parseValue(String text) {
		String normalized = normalizeText(text);
		if (PriceRule.isNoneToken(normalized))
			return PriceRule.MIN_PRICE;
		return super.parseValue(normalized);
	}

	@Override public String formatPrice(Double price) {
		if (PriceRule.isMinPrice(price))
			return PriceRule.NONE_TOKEN;
		return super.formatPrice(price);
	}

	@Override public Double getSelectedValue() {
		View input = getInputView();
		String inputText = normalizeText(readInputText());
		if (PriceRule.isNoneToken(inputText))
			return PriceRule.MIN_PRICE;
		// Typed text is written back to the current value only while the field has focus. Blank
		// text stores Double.MAX_VALUE if the current value is MAX_PRICE, and Double.MIN_VALUE
		// otherwise.
		if (input.hasFocus()) {
			Double current = getCurrentValue();
			if (CoreUtils.isEmpty(inputText)) {
				setCurrentValue(PriceRule.isMaxPrice(current)
						? Double.MAX_VALUE : Double.MIN_VALUE);
			} else
				setCurrentValue(parseValue(inputText));
		}
		return getCurrentValue();
	}
}
