package trading.activity.orders

import res.Drawables

enum class AttachedOrderType(val id: String, val iconResId: Int) {
    PROFIT_TAKER(id = "PT", iconResId = Drawables.profitTaker),
    STOP_LOSS(id = "SL", iconResId = Drawables.stopLoss);

    companion object {
        /**
         * Returns null for a null or unknown id; the match is exact and case-sensitive.
         */
        @JvmStatic
        fun getById(id: String?): AttachedOrderType? =
            entries.firstOrNull { it.id == id }

        /** The type of a bracket description's type id (same as getById). */
        @JvmStatic
        fun fromString(id: String?): AttachedOrderType? = getById(id)
    }
}
