/*
 * Base controller for a numeric price field, holding the order rules that drive parsing,
 * formatting and price arithmetic. PriceRule.MAX_PRICE marks an empty entry: parseValue returns it
 * for blank or unparsable text, and formatValue shows it as blank. A price can change in three
 * ways: typed text through onTextCommitted, step buttons through setEditing (which adds or
 * subtracts a range around the current price), and a wheel dialog opened by onEditAction. Until
 * setRules supplies rules, committed text is not applied and the dialog does not open.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.shared.ui.component.NumberMath;
import app.shared.util.BaseUIUtil;
import app.wheel.OrderWheelEditorDialog;
import control.Price;
import control.PriceRule;
import orders.OrderRulesResponse;
import text.CoreUtils;
import utils.MessageUtils;

import java.util.List;

public abstract class PriceEntryController extends OrderEditableField<Double> {

	public final OrderEntryCallbacks host;

    public OrderRulesResponse orderRules;

	public PriceEntryController(OrderEntryDataHolder dataHolder, OrderEntryCallbacks host, List siblings,
								View parent, int parentViewId, int fieldLayoutRid, ValueChangeListener changeListener,
								int sellFieldId, int priceFieldId, int buyFieldId, int unitsFieldId, int headLabelId, int headTextId) {
		// Delegates to the main constructor, then sets the header text only if the header view is
		// a TextView.
		this(dataHolder, host, siblings, parent, parentViewId, fieldLayoutRid, changeListener, sellFieldId, priceFieldId, buyFieldId, unitsFieldId);
		View divider = parent.findViewById(headLabelId);
		if (divider instanceof TextView)
			((TextView) divider).setText(headTextId);
	}

	public PriceEntryController(OrderEntryDataHolder dataHolder, OrderEntryCallbacks host, List siblings, View parent,
								int parentViewId, int fieldLayoutRid, ValueChangeListener changeListener,
								int sellFieldId, int priceFieldId, int buyFieldId, int unitsFieldId) {

        super(dataHolder, host.getActivity(), siblings, parent, parentViewId, fieldLayoutRid,
                sellFieldId, priceFieldId, buyFieldId, unitsFieldId, changeListener);
		this.host = host;
	}

    public Double parsePrice(String text) throws NumberFormatException {
        return OrderUtils.parsePriceValue(text, orderRules);
    }

    public PriceRule getPriceRuleSet() {
        return orderRules != null ? orderRules.getPriceRuleSet() : null;
    }

    public boolean isClearable() {
        return true;
    }

    public void setParsedValue(Object value) {
        // A Double passes straight through; anything else is parsed from its string form, and null
        // counts as blank, which gives MAX_PRICE.
        setValue(value instanceof Double ? (Double) value : parseValue(value != null ? value.toString() : ""));
    }

    @Override public String formatValue(Object value) {
        return formatPrice((Double) value);
    }

	@Override public boolean clearValue() {
		setValue(0.0);
		return true;
	}

	@Override public void setEditing(boolean value) {
		// Stepping from an empty field starts at 0.0, and stepping from a MIN_PRICE or MAX_PRICE
		// marker starts at the default record price, so the step is never applied to a marker.
		Double currentPrice = getSelectedValue();
		if (currentPrice == null)
			currentPrice = 0.0;
		else if (PriceRule.isMaxPrice(currentPrice) || PriceRule.isMinPrice(currentPrice))
			currentPrice = computeDefault();
		Double range = computeRange(currentPrice);
		// true steps up by the range and false steps down, with the price rules doing the
		// arithmetic.
		Price newPrice = value
				? NumberMath.add(currentPrice, getPriceRuleSet(), range)
				: NumberMath.subtract(currentPrice, getPriceRuleSet(), range);
		applyValueAndNotify(newPrice.getValueObject());
	}

	@Override public void onTextCommitted(String text) {
        PriceRule rules = getPriceRuleSet();
        Double currentValue = getCurrentValue();
		if (rules != null) {
			// Bidi control characters are stripped before NumberMath parses the text against the
			// rules.
			String adjusted = BaseUIUtil.stripBidiChars(text);
			Price price = NumberMath.parseInput(
					adjusted, allowsEmpty(), isFixed(), isEditingLocked(), rules);
			// If the entry is rejected, the field shows the formatted current value when isInvalid
			// accepts it, and is blanked otherwise.
			if (price != null)
				applyValueAndNotify(price.getValueObject());
			else
				setDisplayText(isInvalid(currentValue) ? formatPrice(currentValue) : "");
		} else {
			setDisplayText(isInvalid(currentValue) ? formatPrice(currentValue) : "");
			MessageUtils.logError("Price rules are not defined. Cannot apply value.");
		}
	}

    @Override public String formatValue2(Object value) {
        return formatValue((Double)value);
    }

    @Override public boolean isValueAllowed(Object value) {
        return isInvalid((Double)value);
    }

    @Override public void setRules(OrderRulesResponse rules) {
        orderRules = rules;
        // The numeric input filter is installed only when an input view exists and the field is
        // clearable.
        if (getInputView() != null)
            if (isClearable())
                BaseUIUtil.setNumericInputFilter(getInputView(), getPriceRuleSet());
    }

    @Override public void onEditAction(Activity activity, View unused) {
		Double initialPrice = MessageUtils.doubleOrDefault(getSelectedValue(), 0.0); // either valid user input or default
		boolean userPrice = true; // the initial price is user input
		// Zero or a marker value is not treated as user input, so the dialog opens at the default
		// price with userPrice set to false.
		if (initialPrice == 0 || PriceRule.isMinPrice(initialPrice) || PriceRule.isMaxPrice(initialPrice)) {
			initialPrice = computeDefault();
			userPrice = false;
		}
        PriceRule rules = getPriceRuleSet();
		// No dialog is shown without price rules.
		if (rules != null) {
			Dialog dialog = createDialog(
					activity, unused, rules, rules.toPriceOrNull(initialPrice), rules.createPrice(computeRange(initialPrice)), userPrice);
			showDialog(dialog);
		}
	}

	public Dialog createDialog(Activity activity, View view, PriceRule rules, Price initial, Price prototype, boolean userPrice) {
		// The record or snapshot is passed only by subclasses whose isRecordBacked returns true.
		return new OrderWheelEditorDialog(activity, rules, initial, prototype, getDefaultRule(), this,
				isRecordBacked() ? host.getRecordOrSnapshot() : null, host.contentView(), view, isEditingLocked(), getDataHolder(), userPrice);
	}

	public boolean isRecordBacked() {
		return false;
	}

	public String formatValue(Double value) {
		return PriceRule.isMaxPrice(value) ? "" : super.formatValue2(value);
	}

	public boolean isInvalid(Double value) {
		// Returns true for a finite value that is nonzero and not the maximum, or for any finite
		// value when empty entries are allowed. With the default allowsEmpty of true, 0.0 passes;
		// a subclass returning false would reject it.
		return (!MessageUtils.isNullOrZeroOrMax(value) || allowsEmpty()) && OrderUtils.isFiniteValue(value);
	}

	public Double computeDefault() {
		// The default price comes from the host's record or snapshot for the host's order side.
		return OrderUtils.getRecordPrice(host.getRecordOrSnapshot(), host.side(), getRules());
	}

	@Override public Double parseValue(String text) {
		String normalized = normalizeText(text);
		if (CoreUtils.isEmpty(normalized))
			return PriceRule.MAX_PRICE;
		try {
			return parsePrice(normalized);
		} catch (NumberFormatException nfe) {
			return PriceRule.MAX_PRICE;
		}
	}

	public double computeRange(Double initial) { // "range" or "range extender"
		return OrderUtils.toRoundedPrice(initial, getRules());
	}

	public String formatPrice(Double price) {
		return OrderUtils.formatPriceOrEmpty(price, getPriceRuleSet(), isFixed());
	}

	@Override public Double getSelectedValue() {
		// A fixed field with blank input reports MAX_PRICE, the empty marker, without consulting
		// the stored value.
		if (CoreUtils.isEmpty(normalizeText(BaseUIUtil.stripBidiChars(readInputText()))) && isFixed())
			return PriceRule.MAX_PRICE;
		return (Double) super.getSelectedValue();
	}

	public boolean isFixed() {
		return false;
	}
	public boolean isEditingLocked() {
		return false;
	}
	public Price getDefaultRule() {
		return null;
	}
	public boolean allowsEmpty() {
		return true;
	}
}
