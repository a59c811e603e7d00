/*
 * Builds reference strings from the current date, the lowercased account and an incrementing
 * counter, and formats amounts with their currency.
 */
package app.shared.util

import java.util.Date
import java.util.Locale
import utils.DateFormats
import utils.NumberUtils

abstract class ReferenceCounter {

    companion object {

        /**
         * This value is shared by the whole process and starts at 0, so the first reference ends
         * in "-1".
         */
        var counter = 0

        fun createReference(account: String): String {
            return String.format(Locale.ENGLISH, "%s-%s-%d",
                DateFormats.formatDate(Date()),
                account.lowercase(Locale.ENGLISH),
                ++counter)
        }

        fun formatAmount(amount: Double?, currency: String?): String {
            // For "USD" the amount gets a leading dollar sign; any other currency is appended
            // after a space.
            return when(currency == "USD") {
                true -> "$" + NumberUtils.formatBigDecimal(amount)
                else -> NumberUtils.formatBigDecimal(amount) + " " + currency
            }
        }

    }

}
