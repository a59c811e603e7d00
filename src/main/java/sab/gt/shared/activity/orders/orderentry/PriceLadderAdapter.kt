/*
 * Builds the price wheel for order entry, where wheel values are indexes scaled into prices.
 * Parsing and formatting go through the order rules' price rule set. The ladder's lower bound is
 * set from that rule before the base class builds the wheels, which are WheelSelectorView
 * instances.
 */
package sab.gt.shared.activity.orders.orderentry

import android.view.View
import android.view.ViewGroup
import control.Price
import control.PriceRule
import orders.OrderRulesResponse
import dialog2.OrderFormView
import dialog2.PriceFormatter
import dialog2.WheelSelectorView
import app.shared.activity.orders.OrderUtils
import app.shared.ui.component.PriceLadder
import app.shared.ui.component.ScaledAxisFormatter
import app.shared.ui.component.WheelAdapter
import app.shared.ui.component.WheelView

class PriceLadderAdapter(
    private val price: Price,
    private val orderForm: OrderFormView,
    private val viewHolder: OrderEditorAdapter.PriceViewHolder,
    private val orderRules: OrderRulesResponse,
    group: ViewGroup,
    scale: Double,
) :
    ScaledAxisFormatter(group, scale) {

    /**
     * The none token parses to MIN_PRICE; a value equal to the rule's max price gives null, as
     * does a null parse result.
     */
    override fun parseDouble(v: String?): Double? =
        if (PriceRule.isNoneToken(v)) PriceRule.MIN_PRICE
        else orderRules.priceRuleSet.parsePrice(v)?.value?.takeIf {
            !PriceRule.isMaxPrice(it)
        }

    /** The wheel value is an index: the price is index times scale, formatted by the order rules' price rule. */
    override fun formatValue(d: Double): String =
        OrderUtils.getPriceString(scale * d, orderRules.priceRuleSet, true)

    override fun buildLabelArray(holder: PriceLadder): Array<WheelAdapter> {
        val numberFormat = arrayOf(
            PriceFormatter(holder, price.value, orderForm)
        )

        return clampIndexes(holder.decimalPlaces, numberFormat)
    }

    override fun createWheels(inHolder: PriceLadder): Array<WheelAdapter> {
        // Lower bound of the ladder depends on the price rule
        val holder = inHolder.copy().setMinValue(orderRules.priceRuleSet.let {
            when {
                it.isFractionAllowed -> -1e6
                it.isAllowNegative -> 0.0
                else -> inHolder.minValue
            }
        })

        return super.createWheels(holder)
    }

    override fun createWheel(
        listener: View.OnClickListener,
        selected: String
    ): WheelView = WheelSelectorView(wheelContainer, listener, selected)
}
