package app.orders.editors;

import control.PriceRule;

import app.shared.activity.orders.OrderUtils;
import text.CoreUtils;

import orders.CodeLabel;
import orders.OrderDisplayModel;
import orders.OrderRulesResponse;

import sab.gt.app.R;
import app.shared.activity.orders.BaseOrderEntryDataHolder;
import app.shared.activity.orders.OrderParamValueHolder;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.OrderViewBuilder;

import dialog2.OrderEditorState;

/**
 * Editor for the limit price.
 */
public class ImpactOrderParamLimitPrice extends BaseValueEditor {


    public ImpactOrderParamLimitPrice(OrderEditorState model, OrderViewBuilder viewBuilder) {
        super(model, viewBuilder);
    }

    @Override
    public OrderEntryView createViewBinder(OrderViewBuilder viewBuilder) {
        return new RequestFocusEditor(Oe2EditorType.LIMIT_PRICE, this, viewBuilder);
    }

    @Override
    public CodeLabel getDefaultEntryData() {
        return BaseOrderEntryDataHolder.TYPE_1;
    }

    /**
     * A Double price becomes a Price of the price rule set directly; any other value goes through
     * parseValue as text, with null treated as an empty string.
     */
    @Override
    public void applyOrderValue(final OrderDisplayModel orderModel) {


        final Object price = orderModel.getTriggerPrice();
        OrderParamValueHolder newValue = null;
        if (price instanceof Double) {
            newValue = new OrderParamValueHolder(getRules().getPriceRuleSet().toPriceOrNull((Double) price));
        } else {
            String priceValue = price != null ? price.toString() : "";
            newValue = parseValue(priceValue);
        }


        setValue(newValue);
    }

    @Override
    public int getLayoutResId() {
        return R.id.hidden_focus_requester_lmt_price;
    }

    @Override
    public boolean allowsZero() {
        return getDataSource().isZeroAllowed();
    }

    @Override
    public boolean isDecimalMode() {
        return getDataSource().isLimitTypeSelected();
    }

    /**
     * Both branches produce a holder with a Price of the current rules' price rule set (none for no price), so getRules()
     * must be non-null here.
     */
    @Override
    public OrderParamValueHolder parseValue(String value) {
        OrderParamValueHolder result = null;
        Double temp = null;
        if (CoreUtils.isNotBlank(value)) {
            temp = parsePriceText(CoreUtils.sanitize(value), getRules()).doubleValue();
        } else {
            temp = Double.MAX_VALUE;
        }
        OrderRulesResponse rules = getRules();
        result = new OrderParamValueHolder(rules.getPriceRuleSet().toPriceOrNull(PriceRule.isMaxPrice(temp) ? null : temp));
        return result;
    }


}
