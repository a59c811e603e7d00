package sab.gt.shared.orders

import app.compat.AndroidResources
import sab.gt.app.R

/**
 * Order states as the server reports them in the order's status field (the id is the status text,
 * e.g. "Filled", "Cancelled"), with the checks the order screens make on a status id.
 */
enum class OrderStatus(val id: String, private val displayNameResId: Int, val hsbcIconResId: Int) {
    PENDING_SUBMIT("PendingSubmit", R.string.ORDER_STATUS_PENDING_SUBMIT, R.drawable.ic_order_status_working),
    PRE_SUBMITTED("PreSubmitted", R.string.ORDER_STATUS_PRE_SUBMITTED, R.drawable.ic_order_status_working),
    SUBMITTED("Submitted", R.string.ORDER_STATUS_SUBMITTED, R.drawable.ic_order_status_working),
    PENDING_CANCEL("PendingCancel", R.string.ORDER_STATUS_PENDING_CANCEL, R.drawable.ic_order_status_working),
    FILLED("Filled", R.string.ORDER_STATUS_FILLED, R.drawable.ic_order_status_filled),
    CANCELLED("Cancelled", R.string.ORDER_STATUS_CANCELLED, R.drawable.ic_order_status_cancelled),
    INACTIVE("Inactive", R.string.ORDER_STATUS_INACTIVE, R.drawable.ic_order_status_cancelled),
    UNKNOWN("", R.string.ORDER_STATUS_UNKNOWN, R.drawable.ic_order_status_working);

    val displayName: String
        get() = AndroidResources.getString(displayNameResId)

    companion object {
        /** The status with this id (a status text, or an object whose text it is); UNKNOWN for null or an id no status has. */
        @JvmStatic
        fun fromCode(id: Any?): OrderStatus = values().firstOrNull { it != UNKNOWN && it.id == id?.toString() } ?: UNKNOWN

        private fun isOneOf(id: Any?, vararg statuses: OrderStatus): Boolean = fromCode(id) in statuses

        /** Submitted to the server and still able to trade. */
        @JvmStatic
        fun isOpen(id: Any?): Boolean = isOneOf(id, PENDING_SUBMIT, PRE_SUBMITTED, SUBMITTED)

        /** Open, or waiting for its cancellation to be confirmed. */
        @JvmStatic
        fun isWorking(id: Any?): Boolean = isOpen(id) || isOneOf(id, PENDING_CANCEL)

        /** The order may still be cancelled: open or inactive. */
        @JvmStatic
        fun cancellationAllowed(id: Any?): Boolean = isOpen(id) || isOneOf(id, INACTIVE)

        @JvmStatic
        fun canBeCancelled(id: Any?): Boolean = cancellationAllowed(id)

        /** A final state: filled, cancelled or inactive. */
        @JvmStatic
        fun orderDone(id: Any?): Boolean = isOneOf(id, FILLED, CANCELLED, INACTIVE)

        @JvmStatic
        fun doneOrCancelled(id: Any?): Boolean = isOneOf(id, FILLED, CANCELLED, PENDING_CANCEL)

        @JvmStatic
        fun orderFilled(id: Any?): Boolean = isOneOf(id, FILLED)

        @JvmStatic
        fun isFilled(id: Any?): Boolean = orderFilled(id)

        @JvmStatic
        fun isPreSubmitted(id: Any?): Boolean = isOneOf(id, PRE_SUBMITTED)

        @JvmStatic
        fun isInactive(id: Any?): Boolean = isOneOf(id, INACTIVE)

        /** An order reply failed when it carries an error message. */
        @JvmStatic
        fun isFailed(errorMsg: String?): Boolean = !errorMsg.isNullOrEmpty()
    }
}
