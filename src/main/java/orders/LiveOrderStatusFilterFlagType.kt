/*
 * Turns the user's two stored choices for showing cancelled and filled orders into one of three
 * filters, each giving an IntFlags of allowed status codes. Showing both gives no filter.
 */
package orders

import app.flags.IntFlags
import app.shared.persistent.UserPersistentStorage

enum class LiveOrderStatusFilterFlagType(val id: String) {
    // Each holder lists the order statuses that stay visible under the filter
    EXCLUDE_FILLED("EXCLUDE_FILLED") {
        override fun flagsHolder() = IntFlags(*FLAGS_FOR_PENDING_ORDERS, FLAG_CANCELLED)
    },
    EXCLUDE_CANCELLED("EXCLUDE_CANCELLED") {
        override fun flagsHolder() = IntFlags(*FLAGS_FOR_PENDING_ORDERS, FLAG_FILLED)
    },
    EXCLUDE_CANCELLED_AND_FILLED("EXCLUDE_CANCELLED_AND_FILLED") {
        override fun flagsHolder() = IntFlags(*FLAGS_FOR_PENDING_ORDERS)
    };

    abstract fun flagsHolder(): IntFlags

    companion object {
        private const val FLAG_UNKNOWN = 0
        private const val FLAG_INACTIVE = 1
        private const val FLAG_PENDING_SUBMIT = 2
        private const val FLAG_PRE_SUBMITTED = 3
        private const val FLAG_SUBMITTED = 4
        private const val FLAG_FILLED = 5
        private const val FLAG_PENDING_CANCEL = 6
        private const val FLAG_CANCELLED = 7
        private const val FLAG_WARN_STATE = 8
        /**
         * Every defined status except filled (5) and cancelled (7).
         */
        private val FLAGS_FOR_PENDING_ORDERS = arrayOf(
                FLAG_UNKNOWN,
                FLAG_INACTIVE,
                FLAG_PENDING_SUBMIT,
                FLAG_PRE_SUBMITTED,
                FLAG_SUBMITTED,
                FLAG_PENDING_CANCEL,
                FLAG_WARN_STATE
        )

        @JvmStatic
        fun getBySharedPref(): LiveOrderStatusFilterFlagType? {
            // Without user storage, no filter is chosen.
            val sp = UserPersistentStorage.getInstance() ?: return null
            val excludeCancelled = !sp.isShowCancelledOrdersOnOrdersScreen()
            val excludeFilled = !sp.isShowFilledOrdersOnOrdersScreen()
            // Hiding both gives the combined filter, which holds only the pending statuses; hiding
            // only cancelled keeps filled (5) visible, and the reverse keeps cancelled (7).
            return when {
                excludeCancelled && excludeFilled -> EXCLUDE_CANCELLED_AND_FILLED
                excludeCancelled -> EXCLUDE_CANCELLED
                excludeFilled -> EXCLUDE_FILLED
                else -> null
            }
        }
    }
}
