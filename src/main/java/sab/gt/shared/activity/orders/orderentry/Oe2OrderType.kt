/*
 * Defines the three order types offered as selectable rows and converts them to and from OrderType
 * tokens by a fixed mapping in each direction.
 */
package sab.gt.shared.activity.orders.orderentry

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.compat.AndroidResources
import orders.OrderType
import orders.OrderTypeToken
import res.Drawables
import res.StringIds2

/**
 * Titles are read through AndroidResources.getString once, when the enum entries are first
 * created.
 */
enum class Oe2OrderType(
        override val title: String,
        @StringRes override val descriptionResource: Int,
        @DrawableRes override val iconResource: Int) : SelectableItem {
    MARKET(
            title = AndroidResources.getString(StringIds2.orderTypeMarket),
            descriptionResource = StringIds2.orderTypeMarketDescription,
            iconResource = Drawables.orderTypeMarketIcon),
    LIMIT(
            title = AndroidResources.getString(StringIds2.orderTypeLimit),
            descriptionResource = StringIds2.orderTypeLimitDescription,
            iconResource = Drawables.orderTypeLimitIcon),
    STOP(
            title = AndroidResources.getString(StringIds2.orderTypeStop),
            descriptionResource = StringIds2.orderTypeStopDescription,
            iconResource = Drawables.orderTypeStopIcon);
    
    
    companion object {
        
        fun toToken(orderType: Oe2OrderType): OrderType {
            return when (orderType) {
                // Each type builds a new OrderType from the matching token key.
                MARKET -> OrderType(OrderTypeToken.MARKET.key)
                LIMIT -> OrderType(OrderTypeToken.LIMIT.key)
                STOP -> OrderType(OrderTypeToken.STOP.key)
            }
        }
        
        fun fromToken(orderType: OrderType?): Oe2OrderType? {
            // Null input yields null; any token other than market, limit or stop throws
            // IllegalArgumentException.
            return orderType?.let {
                when (it.getOrderType()) {
                    OrderTypeToken.MARKET -> MARKET
                    OrderTypeToken.LIMIT -> LIMIT
                    OrderTypeToken.STOP -> STOP
                    else -> throw IllegalArgumentException("${it.getOrderType()} is not supported.")
                }
            }
        }
        
        fun fromTokens(orderTypes: List<OrderType>?): List<Oe2OrderType> {
            return if (orderTypes.isNullOrEmpty()) {
                listOf()
            } else {
                // The !! cannot fail because fromToken returns null only for null input, but an
                // unsupported token still throws and aborts the whole list.
                orderTypes.map { fromToken(it)!! }
            }
        }
    }
}
