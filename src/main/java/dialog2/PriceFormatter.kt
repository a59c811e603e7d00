/*
 * Formats wheel values by multiplying them by ratio and passing the result to
 * OrderUtils.getPriceString. For example, value 150 with ratio 0.01 is formatted as 1.5.
 */
package dialog2

import app.shared.activity.orders.OrderUtils
import app.shared.ui.component.PriceLadder
import app.shared.ui.component.WheelAdapter

internal class PriceFormatter(
    priceLadder: PriceLadder?,
    private val ratio: Double,
    private val rulesProvider: OrderFormView?,
) : WheelAdapter(priceLadder) {

    override fun formatValue(value: Double): String =
        OrderUtils.getPriceString(
            value * ratio,
            rulesProvider?.orderRules?.priceRuleSet,
            true
        )
}
