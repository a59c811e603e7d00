package sab.gt.shared.orderstrades

import app.compat.AndroidResources
import sab.gt.app.R

/**
 * Status of a (carbon offset) transaction as sent by the server; the code is the constant's name.
 * iconColor is the theme attribute the status is drawn with; iconResource the status icon (the order status icons:
 * working while open, filled when done, cancelled when it ended without effect).
 */
enum class TransactionStatus(private val nameResId: Int, val iconColor: Int, val iconResource: Int) {
    PENDING(R.string.status_pending, R.attr.impact_neutral, R.drawable.ic_order_status_working),
    PROCESSING(R.string.status_processing, R.attr.impact_neutral, R.drawable.ic_order_status_working),
    AFFIRMED(R.string.status_affirmed, R.attr.impact_neutral, R.drawable.ic_order_status_working),
    CONFIRMED(R.string.status_confirmed, R.attr.impact_positive, R.drawable.ic_order_status_filled),
    PROCESSED(R.string.status_processed, R.attr.impact_positive, R.drawable.ic_order_status_filled),
    CANCELED(R.string.status_canceled, R.attr.impact_neutral, R.drawable.ic_order_status_cancelled),
    REJECTED(R.string.status_rejected, R.attr.impact_negative, R.drawable.ic_order_status_cancelled);

    val displayName: String
        get() = AndroidResources.getString(nameResId)

    companion object {
        /** The status with this code (case ignored), or null when the code is unknown. */
        @JvmStatic
        fun fromCode(code: String?): TransactionStatus? =
            values().firstOrNull { it.name.equals(code?.trim(), ignoreCase = true) }
    }
}
