package sab.gt.activity.orders.posttrade

import androidx.annotation.StringRes
import app.compat.AndroidResources
import app.order2.OrderRecord
import orders.OrderRulesResponse
import orders.OrderSubscription
import sab.gt.app.R

/**
 * The fields of the post-trade order summary, in display order: each gives its label and its value
 * from an order list record (OCA group) or from the order status of a single order.
 */
enum class OrderSummaryData(@StringRes private val labelId: Int) {
    ACCOUNT(R.string.ACCOUNT) {
        override fun getValueFromOrderRecord(record: OrderRecord): String? = record.account
        override fun getValueFromOrderStatusRecordAndOrderRulesResponse(order: OrderSubscription, rules: OrderRulesResponse): String? = order.account
    },
    TYPE(R.string.TYPE) {
        override fun getValueFromOrderRecord(record: OrderRecord): String? = record.orderType
        override fun getValueFromOrderStatusRecordAndOrderRulesResponse(order: OrderSubscription, rules: OrderRulesResponse): String? = order.orderType
    },
    QUANTITY(R.string.QUANTITY) {
        override fun getValueFromOrderRecord(record: OrderRecord): String? = record.size?.let { OrderRulesResponse.formatPlain(it) }
        override fun getValueFromOrderStatusRecordAndOrderRulesResponse(order: OrderSubscription, rules: OrderRulesResponse): String? =
            order.totalSizeOrCash?.let { OrderRulesResponse.formatPlain(it.toDouble()) }
    },
    PRICE(R.string.PRICE) {
        override fun getValueFromOrderRecord(record: OrderRecord): String? = record.formattedLimitPrice
        override fun getValueFromOrderStatusRecordAndOrderRulesResponse(order: OrderSubscription, rules: OrderRulesResponse): String? = order.limit
    },
    STOP_PRICE(R.string.STOP_PRICE) {
        override fun getValueFromOrderRecord(record: OrderRecord): String? = record.formattedAuxPrice
        override fun getValueFromOrderStatusRecordAndOrderRulesResponse(order: OrderSubscription, rules: OrderRulesResponse): String? = order.stopPrice
    },
    TIME_IN_FORCE(R.string.TIME_IN_FORCE) {
        override fun getValueFromOrderRecord(record: OrderRecord): String? = record.tif
        override fun getValueFromOrderStatusRecordAndOrderRulesResponse(order: OrderSubscription, rules: OrderRulesResponse): String? = order.tif
    };

    fun getLabel(): String = AndroidResources.getString(labelId)

    abstract fun getValueFromOrderRecord(record: OrderRecord): String?

    abstract fun getValueFromOrderStatusRecordAndOrderRulesResponse(order: OrderSubscription, rules: OrderRulesResponse): String?
}
