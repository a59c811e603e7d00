/*
 * A price-style entry for the percent-change allocation value, filled from the order's amount. It
 * keeps its own default rules response, set once at construction, and ignores later setRules
 * calls. Its price rule is built once from the base rule, or a default, with fractions and
 * negatives allowed. The field is enabled only when allocation is allowed and the method is
 * PctChange.
 */
package app.shared.activity.orders;

import account.AllocationMethods;

import control.PriceRule;

import orders.OrderDisplayModel;
import orders.OrderRules;
import orders.OrderRulesResponse;

import res.ViewIds;

public class PctChangeParamItem extends PriceEntryController {

    public final OrderEntryDataHolder dataHolder;
    public PriceRule editor;
    public final OrderRulesResponse rulesResponse = OrderRulesResponse.createDefault();

    public PctChangeParamItem(
            final OrderEntryCallbacks callbacks, final OrderEntryBase.ValueChangeListener listener, final OrderEntryDataHolder dataHolder) {
        super(
                dataHolder,
                callbacks,
                null,
                callbacks.findViewById(ViewIds.pctChangeContainer),
                ViewIds.pctChangeLabel,
                ViewIds.pctChangeValue,
                listener,
                ViewIds.pctChangeMinus, ViewIds.pctChangePlus, ViewIds.pctChangeMinusIcon, ViewIds.pctChangePlusIcon);
        this.dataHolder = dataHolder;
        // super.setRules bypasses this class's empty override, so these default rules are the only
        // ones applied.
        super.setRules(rulesResponse);
    }

    @Override
    public void setRules(final OrderRulesResponse rules) {
        // ignore: the rules are set once in the constructor
    }

    @Override
    public void applyValue(final Object order) {
        this.setParsedValue(((OrderDisplayModel) order).getAmount());
    }

    @Override
    public PriceRule getPriceRuleSet() {
        // Built on first use and cached. Later calls return the same editor with fraction and
        // negative settings enabled.
        if (editor == null) {
            final PriceRule rules = super.getPriceRuleSet();
            editor = rules != null ? PriceRule.copyOf(rules) : PriceRule.createDefault();
            editor.setFractionAllowed(true);
            editor.setAllowNegative(true);
        }
        return editor;
    }

    @Override
    public void reset() {
        final OrderRules rulesDetails = dataHolder.getRulesDetails();
        // Same conditions as the allocation method field, plus the holder's method must be
        // PctChange. Any other method or missing rules give false.
        final boolean enabled = rulesDetails != null && rulesDetails.isAllocFlag() && dataHolder.isAllocationSupported()
                && dataHolder.getAllocationMethod() == AllocationMethods.PctChange;
        this.setReadOnly(enabled);
    }

    @Override
    public String toString() {
        return "OrderParamItemPctChange[double]";
    }
}
