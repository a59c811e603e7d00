/*
 * Trailing-amount price input. It loads the trailing amount from the display model, applies the
 * price rules with fractions disallowed, and shows an extra container alongside the row. Incoming
 * values are ignored while the user is editing.
 */
package app.shared.activity.orders;

import android.view.View;

import control.PriceRule;
import orders.CodeLabel;
import orders.OrderDisplayModel;
import orders.OrderRulesResponse;
import res.ViewIds;
import text.CoreUtils;

public abstract class TrailingAmountItem extends PriceEntryController {

    public final OrderEntryDataHolder holder;
    public final View container;

    public TrailingAmountItem(OrderEntryCallbacks entry, OrderEntryBase.ValueChangeListener listener, OrderEntryDataHolder dataHolder) {
        super(dataHolder, entry, null, entry.findViewById(ViewIds.trailing_amount_row), ViewIds.trailing_amount_label, ViewIds.trailing_amount_input, listener, ViewIds.trailing_amount_decrement, ViewIds.trailing_amount_increment, ViewIds.trailing_amount_decrement_fast, ViewIds.trailing_amount_increment_fast);
        this.container = entry.findViewById(ViewIds.trailing_amount_extra);
        this.holder = dataHolder;
    }

    @Override
    public void applyValue(Object displayOrder) {
        Object value = ((OrderDisplayModel) displayOrder).getTrailingAmount();
        // A focused or active field keeps the user's input; the update is dropped, and logged only
        // when extended logging is on.
        if(!getInputView().hasFocus() && !isActive()) {
            setParsedValue(value);
        } else if(ruleLookup.extLogEnabled()) {
            ruleLookup.log(String.format(" ignored update hasFocus=%s , changedByUsr=%s", getInputView().hasFocus(), isActive()));
        }
        setVisibleFlag(!holder.hidesPriceItems());
    }

    /**
     * Copy of the last base rule set with fractions turned off, reused until decimals or
     * denominator change.
     */
    public PriceRule cachedOption;

    @Override
    public PriceRule getPriceRuleSet() {
        // If the base returns null, the previous copy is returned, possibly null. E.g. decimals 2
        // followed by 2 reuses the copy, and a change to 4 makes a new one.
        PriceRule options = super.getPriceRuleSet();
        if(options != null) {
            if(cachedOption == null
                    || !CoreUtils.objectsEqual(cachedOption.getDecimals(), options.getDecimals())
                    || !CoreUtils.objectsEqual(cachedOption.getDenominator(), options.getDenominator())) {
                cachedOption = PriceRule.copyOf(options);
                cachedOption.setFractionAllowed(false);
            }
        }
        return cachedOption;
    }

    @Override
    public CodeLabel getDefaultEntryData() {
        return BaseOrderEntryDataHolder.TYPE_4;
    }

    @Override
    public void updateVisibility(boolean visible) {
        super.updateVisibility(visible);
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getLayoutResId() {
        return ViewIds.trailing_amount_layout;
    }

    @Override
    public void reset() {
        // Read-only for algo slot types, unless the holder allows bypassing verification.
        setReadOnly(holder.isAlgoSlotType() && !holder.allowsBypassVerification());
    }

    @Override
    public void setRules(OrderRulesResponse response) {
        super.setRules(response);
        if(response != null) {
            int decimals = response.getPriceRuleSet().getDecimals();
            // Finer prices get a wider input: decimals 6 gives 5 ems, decimals 4 gives 4.
            getInputView().setEms(decimals > 4 ? 5 : 4);
        }
    }

    @Override
    public String toString() {
        return "TrailingAmount[OrderParamItemPrice]";
    }

}
