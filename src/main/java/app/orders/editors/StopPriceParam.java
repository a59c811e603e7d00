/*
 * Edits the stop price of an order: typed text and incoming order values are rounded through the
 * rules' price rule and passed through toPriceOrNull into a value holder. Empty or non-numeric
 * text becomes the rounded maximum price instead of raising an error. Whether zero is accepted and
 * whether decimal mode applies are read from the editor state.
 */
package app.orders.editors;

import control.PriceRule;

import text.CoreUtils;

import orders.CodeLabel;
import orders.OrderDisplayModel;

import sab.gt.app.R;
import app.shared.activity.orders.BaseOrderEntryDataHolder;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderParamValueHolder;
import sab.gt.shared.activity.orders.orderentry.Oe2EditorType;
import app.shared.activity.orders.OrderEntryView;
import app.shared.activity.orders.OrderViewBuilder;

import dialog2.OrderEditorState;

public class StopPriceParam extends BaseValueEditor {

    public StopPriceParam(OrderEditorState editorState, OrderViewBuilder viewBuilder) {
        super(editorState, viewBuilder);
    }

    /**
     * A Double is rounded by the price rule before toPriceOrNull. Anything else goes through
     * parseValue, with null sent as empty text.
     */
    private void setPriceFromObject(Object priceValue) {
        OrderParamValueHolder holder;
        if (priceValue instanceof Double){
            double normalizedStop = getRulesResponse().getPriceRule().roundPrice((Double) priceValue);
            holder = new OrderParamValueHolder(getRulesResponse().getPriceRule().toPriceOrNull(normalizedStop));
        } else {
            holder = parseValue((priceValue != null) ? priceValue.toString() : "");
        }

        setValue(holder);
    }

    @Override
    public int getLayoutResId() {
        return R.id.hidden_focus_requester_stp_price;
    }

    @Override
    public boolean allowsZero() {
        return getDataSource().isZeroAllowed();
    }

    @Override
    public boolean isDecimalMode() {
        return getDataSource().isStopTypeSelected();
    }

    /**
     * Empty normalized text and a NumberFormatException both produce the price rule's rounded
     * MAX_PRICE, so callers get a holder in either case. Parsed prices are rounded the same way as
     * incoming Doubles.
     */
    @Override
    public OrderParamValueHolder parseValue(String string) {
        String normalized = OrderEntryBase.normalizeText(string);
        PriceRule priceRule = getRulesResponse().getPriceRule();

        if (CoreUtils.isEmpty(normalized)) {
            double max_price = priceRule.roundPrice(PriceRule.MAX_PRICE);
            return new OrderParamValueHolder(priceRule.toPriceOrNull(max_price));
        }

        try {
            Double price = parsePriceText(CoreUtils.sanitize(normalized), getRulesResponse());
            price = priceRule.roundPrice(price);
            return new OrderParamValueHolder(priceRule.toPriceOrNull(price));
        } catch (NumberFormatException e) {
            double max_price = priceRule.roundPrice(PriceRule.MAX_PRICE);
            return new OrderParamValueHolder(priceRule.toPriceOrNull(max_price));
        }
    }

    @Override
    public CodeLabel getDefaultEntryData() {
        return BaseOrderEntryDataHolder.STOP_PRICE_PARAM;
    }

    @Override
    public OrderEntryView createViewBinder(OrderViewBuilder viewBuilder) {
        return new RequestFocusEditor(Oe2EditorType.STOP_PRICE, this, viewBuilder);
    }

    /**
     * The stop value is taken from the model's adjusted price field.
     */
    @Override
    public void applyOrderValue(OrderDisplayModel orderDisplayModel) {
        setPriceFromObject(orderDisplayModel.getAdjustedPrice());
    }
}
