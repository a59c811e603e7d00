/*
 * Turns the form data of an OrderDataParcelable into Order objects. createOrder parses prices, the
 * order type and the flags for a normal order. createSwapOrder builds a fixed market day sell
 * order aimed at a target conidEx. Both set origCOID to the current time in milliseconds, as a
 * string, and keep no state between calls.
 */
package orderentry

import orders.Order
import orders.OrderTypeToken
import orders.TimeInForce
import app.shared.activity.orders.OrderDataParcelable
import app.shared.util.BaseUIUtil
import text.CoreUtils
import utils.MessageUtils
import utils.NumberUtils

abstract class OrderFactory {
    companion object Factory {

        fun createOrder(orderData: OrderDataParcelable, conid: String?, orderChar: Char, isFlagged: Boolean): Order {
            val cOID = orderData.cOID()
            var orderId:Long? = orderData.orderId()
            // An id that MessageUtils.isZeroOrMaxLong accepts, such as 0, is dropped to null; an
            // id like 1234 is kept.
            if (orderId != null && MessageUtils.isZeroOrMaxLong(orderId))
                orderId = null
            val sPrice = orderData.price()
            val tif = orderData.tif()
            // The value must be non-null because of !!. parseBoolean yields true only for "true"
            // in any case; anything else yields false.
            val isMutualFund = java.lang.Boolean.parseBoolean(orderData.mutualFund()!!)
            val orderType = OrderTypeToken.fromKey(orderData.orderType())
            // falls back to Double.MAX_VALUE when the type has no such price or it can't be parsed
            val origPrice = (if (orderType.isSecondaryType()) NumberUtils.parseNumber(BaseUIUtil.stripBidiChars(orderData.secondaryPrice())) else null)?.toDouble() ?: Double.MAX_VALUE
            // The trailing amount is read only for stop-family types; otherwise, or when it
            // doesn't parse, it is Double.MAX_VALUE, like origPrice.
            val origTrailing = (if (orderType.isStopFamily()) NumberUtils.parseNumber(BaseUIUtil.stripBidiChars(orderData.trailing())) else null)?.toDouble() ?: Double.MAX_VALUE
            val equityOverrides  = orderData.equityOverrides()
            // Stays null when the data has no value, so a missing value is kept apart from
            // "false".
            val isOverride = if (equityOverrides != null) java.lang.Boolean.parseBoolean(equityOverrides) else null
            val price = BaseUIUtil.parsePrice(sPrice)
            // Two orders created in the same millisecond get the same value.
            val origCOID = System.currentTimeMillis().toString()

            val inCash = orderData.isInCash()

            val order = Order.create(cOID,
                    conid, price, null, null, null, orderType, orderChar, origPrice, origTrailing, origCOID,
                    null, tif, isFlagged, isMutualFund, null, isOverride, inCash)
            // Set after create, so the zero or max-long check above decides whether the order
            // carries an id (sent as the order id: OrderFieldRegistry.orderIdRule reads createdAt).
            order.createdAt = orderId
            return order
        }

        fun createSwapOrder(orderData: OrderDataParcelable, symbol: String?, targetConidEx: String?): Order {

            // Unlike createOrder, the type, side, time in force and auxiliary prices are fixed,
            // and symbol fills the position createOrder gives to conid.
            val order = Order.create(
                    orderData.cOID(),
                    symbol,
                    BaseUIUtil.parsePrice(orderData.price()),
                    null,
                    null,
                    null,
                    OrderTypeToken.MARKET,
                    'S',
                    Double.MAX_VALUE,
                    Double.MAX_VALUE,
                    System.currentTimeMillis().toString(),
                    null,
                    TimeInForce.DAY.value,
                    false,
                    null,
                    null,
                    false,
                    false
            )

            // set the target conidEx
            if (CoreUtils.isNotBlank(targetConidEx)) {
                order.targetConidEx = targetConidEx
            } else {
                // A missing target is only logged; the order is still returned, without a target.
                MessageUtils.logError("Trying to create Swap order, but target conidEx is missing.")
            }

            return order
        }
    }
}
