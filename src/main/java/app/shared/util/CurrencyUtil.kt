package app.shared.util

import utils.TextSpanUtils

/**
 * Position values shown with their currency.
 */
object CurrencyUtil {

    /**
     * The formatted value with the currency's symbol ("$5.00", "-$5.00", "5.00 CHF"); the value as it
     * is when the currency is unknown or the value is empty or the no-value text.
     */
    @JvmStatic
    fun combineValueAndCurrency(value: String?, currency: String?): String =
        TextSpanUtils.formatCurrency(currency, value).toString()
}
