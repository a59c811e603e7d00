package sab.gt.shared.orderstrades

import app.compat.AndroidResources
import sab.gt.app.R

/**
 * Status of a (carbon offset) transaction as sent by the server; the code is the constant's name.
 * iconColor is the theme attribute the status is drawn with.
 */
enum class TransactionStatus(private val nameResId: Int, val iconColor: Int) {
    PENDING(R.string.status_pending, R.attr.impact_neutral),
    PROCESSING(R.string.status_processing, R.attr.impact_neutral),
    AFFIRMED(R.string.status_affirmed, R.attr.impact_neutral),
    CONFIRMED(R.string.status_confirmed, R.attr.impact_positive),
    PROCESSED(R.string.status_processed, R.attr.impact_positive),
    CANCELED(R.string.status_canceled, R.attr.impact_neutral),
    REJECTED(R.string.status_rejected, R.attr.impact_negative);

    val displayName: String
        get() = AndroidResources.getString(nameResId)

    companion object {
        /** The status with this code (case ignored), or null when the code is unknown. */
        @JvmStatic
        fun fromCode(code: String?): TransactionStatus? =
            values().firstOrNull { it.name.equals(code?.trim(), ignoreCase = true) }

        @JvmStatic
        fun fromValue(value: String?): TransactionStatus? = fromCode(value)
    }
}
