/*
 * Holds one account summary entry for the navigation menu and fills it one field at a time through
 * applyField, which matches each incoming descriptor by equality and writes the matching property.
 * Numeric fields go through parseAmount, which gives NaN for null, empty or unparseable text.
 * LAST_UPDATED goes through formatTimestamp, which gives an empty string unless the text is a
 * non-negative Long. The companion flag negateValues is shared by every instance and changes how
 * DAY_CHANGE and VALUE_TEXT fill valueText, so it should be set before fields arrive.
 */
package app.impact

import account.AccountAnnotateData
import account.FundAccountWatcher
import app.contract2.ContractDescriptor
import app.activity.navmenu.NavMenuItem
import utils.DateFormats
import utils.MessageUtils

class AccountSummaryItem(
    private val itemType: NavMenuItem.Type = NavMenuItem.Type.IMPACT_ACCOUNT_SUMMARY
) : NavMenuItem {

    override fun getType(): NavMenuItem.Type = itemType

    companion object {
        /**
         * When true, applyField flips the sign of each day change and takes valueText from it, and
         * incoming VALUE_TEXT values are dropped.
         */
        @JvmField
        var negateValues: Boolean = false

        /**
         * Descriptors for the summary; applyField has no branch for SUMMARY_EXTRA, so a value for
         * it leaves the item unchanged.
         */
        @JvmField
        val conidExList: Array<ContractDescriptor> = arrayOf(
            FundAccountWatcher.COST,
            FundAccountWatcher.SYMBOL,
            FundAccountWatcher.MARKET_VALUE,
            FundAccountWatcher.CURRENCY,
            FundAccountWatcher.DAY_CHANGE,
            FundAccountWatcher.VALUE_TEXT,
            FundAccountWatcher.POSITION,
            FundAccountWatcher.UNREALIZED_PNL,
            FundAccountWatcher.FX_TEXT,
            FundAccountWatcher.LAST_UPDATED,
            FundAccountWatcher.SUMMARY_EXTRA,
        )
    }

    var symbol: String? = null
        private set
    var currency: String? = null
        private set
    var valueText: String? = null
        private set
    var positionText: String? = null
        private set
    var fxText: String? = null
        private set
    var accountRef: AccountAnnotateData? = null
        private set
    /**
     * Amounts stay NaN until a parseable value arrives, and a later null or bad value sets them
     * back to NaN.
     */
    var cost: Double = Double.NaN
        private set
    var marketValue: Double = Double.NaN
        private set
    var dayChange: Double = Double.NaN
        private set
    private var unrealizedPnl: Double = Double.NaN
    var lastUpdated: String = ""
        private set

    /**
     * Example: "1,234.5" loses its comma and parses to 1234.5; "" gives NaN; "abc" logs an error
     * and gives NaN.
     */
    private fun parseAmount(value: String?): Double {
        value?.let { toParse ->
            return try {
                val cleaned = toParse.filterNot { it == ',' }
                if (cleaned.isNotEmpty()) {
                    cleaned.toDouble()
                } else {
                    Double.NaN
                }
            } catch (e: NumberFormatException) {
                MessageUtils.logError("Data for AccountSummary could not be parsed to Double. Fallback to NaN.")
                Double.NaN
            }
        }
        // Reached only for null input, since both branches inside let return.
        return Double.NaN
    }

    private fun formatTimestamp(value: String?): String {
        value?.let { toParse ->
            val timestamp = try {
                if (toParse.isNotEmpty()) {
                    toParse.toLong()
                } else {
                    Long.MIN_VALUE
                }
            } catch (e: NumberFormatException) {
                MessageUtils.logErrorWithCause("Data for AccountSummary could not be parsed to Long. Fallback to MIN_VALUE.", e)
                Long.MIN_VALUE
            }

            // Negative values, including the MIN_VALUE used for empty or unparseable text, give an
            // empty string.
            if (timestamp >= 0L) {
                return DateFormats.dateTimeShortFormat(timestamp)
            }
        }
        return ""
    }

    fun applyField(conidEx: ContractDescriptor, extra: String?, value: String?, annotateData: AccountAnnotateData?) {
        when {
            conidEx == FundAccountWatcher.COST -> cost = parseAmount(value)
            conidEx == FundAccountWatcher.SYMBOL -> symbol = value
            conidEx == FundAccountWatcher.MARKET_VALUE -> marketValue = parseAmount(value)
            conidEx == FundAccountWatcher.CURRENCY -> currency = value
            // With negateValues set, "12.5" becomes -12.5 and valueText becomes "-12.5".
            conidEx == FundAccountWatcher.DAY_CHANGE -> {
                dayChange = parseAmount(value)
                if (negateValues) {
                    dayChange *= -1.0
                    valueText = dayChange.toString()
                }
            }
            // Skipped while negating, so the text derived from DAY_CHANGE survives whichever of
            // the two arrives first.
            conidEx == FundAccountWatcher.VALUE_TEXT -> if (!negateValues) valueText = value
            conidEx == FundAccountWatcher.UNREALIZED_PNL -> unrealizedPnl = parseAmount(value)
            conidEx == FundAccountWatcher.FX_TEXT -> fxText = value
            conidEx == FundAccountWatcher.LAST_UPDATED -> lastUpdated = formatTimestamp(value)
            // The only branch that reads annotateData, storing it next to the position text.
            conidEx == FundAccountWatcher.POSITION -> {
                positionText = value
                accountRef = annotateData
            }
        }
    }

    override fun getChildren(): MutableList<Any?>? = null

    override fun getChildCount(): Int = 0
}
