/*
 * Base for price-valued order editors whose value is an OrderParamValueHolder wrapping a
 * control.Price. Display goes from applyToView into applyDisplayHolder, which stores the holder
 * and writes formatted text to the row, with a currency symbol only while the edit view lacks
 * focus. Stepping in applyIncrement rounds the current price up or down by the rules' price rule
 * set, first replacing a price that PriceRule reports as min or max with the record price.
 * Subclasses decide whether zero is allowed and whether decimal mode is on, and reset pushes the
 * latter to the data source and the row.
 */
package app.orders.editors;

import android.text.InputType;
import android.widget.EditText;

import app.compat.AndroidResources;

import control.Price;
import control.PriceRule;
import control.Record;

import dialog2.OrderEditorState;

import orders.OrderRulesResponse;

import sab.gt.app.R;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.OrderParamValueHolder;
import app.shared.activity.orders.OrderUtils;
import app.shared.activity.orders.OrderViewBuilder;
import app.shared.ui.component.NumberMath;

import utils.MessageUtils;

public abstract class BaseValueEditor extends BaseOrderEditor {
    public BaseValueEditor(OrderEditorState dataSource, OrderViewBuilder viewHolder) {
        super(dataSource, viewHolder);
    }

    public static Double computeValue(OrderParamValueHolder current, Record recordOrSnapshot, char side, OrderRulesResponse rules) {
        Double priceExposure = null;
        Price price = current != null ? (Price) current.getValue() : null;
        if (price != null)
            priceExposure = price.getValueObject();
        // doubleOrDefault maps a missing price to 0.0, so a null holder, a null price, zero, or a
        // PriceRule min or max price all fall back to the record price for the given side.
        if (MessageUtils.doubleOrDefault(priceExposure, 0.0) == 0.0 || PriceRule.isMinPrice(priceExposure) || PriceRule.isMaxPrice(priceExposure))
            priceExposure = OrderUtils.getRecordPrice(recordOrSnapshot, side, rules);
        return priceExposure;
    }

    public static Price roundHolder(OrderParamValueHolder current, OrderEditorState dataSource, OrderRulesResponse rules, boolean roundUpDown) {
        Price price = current != null ? (Price) current.getValue() : null;
        // A missing holder or price starts from 0.0; unlike computeValue, zero is kept and only a
        // min or max price is replaced.
        Double priceExposure = price != null ? price.getRawValue() : 0.0;
        if (PriceRule.isMaxPrice(priceExposure) || PriceRule.isMinPrice(priceExposure))
            priceExposure = OrderUtils.getRecordPrice(dataSource.getRecordOrSnapshot(),
                    dataSource.side(), rules);
        // The pre-rounded value and the raw price both go to NumberMath with the rule set;
        // roundUpDown true selects roundUp, false roundDown.
        double rounded = OrderUtils.toRoundedPrice(priceExposure, rules);
        if (roundUpDown)
            return NumberMath.roundUp(priceExposure.doubleValue(), rules.getPriceRuleSet(), rounded);
        else
            return NumberMath.roundDown(priceExposure.doubleValue(), rules.getPriceRuleSet(), rounded);
    }

    @Override
    public void applyIncrement(boolean up) {
        // The rounded price goes through applyDisplayHolder, so the row text changes before the
        // accessibility announcement reads the button text and the new value.
        applyDisplayHolder(new OrderParamValueHolder(roundHolder((OrderParamValueHolder) getSelectedValue(), getDataSource(), getRules(), up)));
        getBinder().getEditView().announceForAccessibility(AndroidResources.getFormattedString(R.string.ACCESSIBILITY_VALUE_UPDATED,
                    getBinder().getButtonView().getText(), getSelectedValue()));
    }

    public abstract boolean allowsZero();

    public abstract boolean isDecimalMode();

    public boolean isHolderValid(OrderParamValueHolder val) {
        Price price = val != null ? (Price) val.getValue() : null;
        // A missing holder or price counts as Double.MAX_VALUE.
        Double value = price != null ? price.getValueObject().doubleValue() : Double.MAX_VALUE;
        // && binds tighter than ||, so the value passes when it is finite, or when it is null,
        // zero or max and the editor disallows zero; a missing holder thus always passes the first
        // clause when allowsZero is false.
        return MessageUtils.isNullOrZeroOrMax(value) && !allowsZero() || OrderUtils.isFiniteValue(value);
    }

    @Override
    public String formatValue(Object value) {
        return formatHolderText((OrderParamValueHolder) value);
    }

    public final String formatDisplayText(OrderParamValueHolder current, boolean editMode) {
        Price value = (Price) current.getValue();
        Double priceExposure = value != null ? value.getValueObject() : null;
        String cur = getRules().getOptAccounts();
        // In edit mode the symbol stays null, so a focused field shows the bare number; the
        // currency code comes from getOptAccounts of the rules.
        String symbol = !editMode ? OrderUtils.currencySymbol(cur) : null;
        // A missing or non-finite price shows as an empty string rather than a placeholder.
        return OrderUtils.isFiniteValue(priceExposure)
                ? OrderUtils.formatPriceWithCurrency(priceExposure, getRules().getPriceRuleSet(), symbol)
                : "";
    }

    public String formatHolderText(OrderParamValueHolder current) {
        Price value = (Price) current.getValue();
        Double priceExposure = value != null ? value.getValueObject() : null;
        // Same formatting without currency; formatValue uses it, so getParcelValue stores the bare
        // number.
        return OrderUtils.isFiniteValue(priceExposure)
                ? OrderUtils.formatPrice(priceExposure, getRules().getPriceRuleSet())
                : "";
    }

    public void applyDisplayHolder(OrderParamValueHolder holder) {
        super.applyToView(holder);
        ImpactOrderRow row = getBinder();
        if (row != null) {
            // Focus of the edit view at the time of the call decides whether the currency symbol
            // is shown.
            boolean editMode = row.getEditView().hasFocus();
            row.setDisplayText(formatDisplayText(holder, editMode));
        }
    }

    @Override
    public void reset() {
        boolean decimal = isDecimalMode();
        // Each reset pushes the subclass's decimal mode to the data source for this row's editor
        // type and shows the row's root only in decimal mode.
        getDataSource().setDecimalMode(decimal, getBinder().getEditorType());
        getBinder().setRootVisible(decimal);
    }


    @Override
    public boolean isValueAllowed(Object val) {
        return isHolderValid((OrderParamValueHolder) val);
    }

    @Override
    public void setRules(OrderRulesResponse rules) {
        super.setRules(rules);
        // When fractions are allowed, the signed-number flag is OR-ed into the existing input
        // type, so earlier flags remain; the cast assumes the edit view is an EditText.
        if (rules.getPriceRuleSet().isFractionAllowed()) {
            OrderEntryView row = getBinder();
            if (row != null) {
                EditText edit = (EditText) row.getEditView();
                edit.setInputType(edit.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
        }
    }

    @Override
    public void applyToView(Object model) {
        // Routes every view update through applyDisplayHolder, so stored value and row text change
        // together.
        applyDisplayHolder((OrderParamValueHolder) model);
    }
}
