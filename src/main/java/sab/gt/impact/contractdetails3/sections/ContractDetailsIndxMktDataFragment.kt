/*
 * Shows index market data: a band for today's low, high, open and last, a band for the 52-week
 * range, and text for implied and historical volatility. The section subscribes with SECTION_FLAGS
 * and is hidden for any security type other than INDEX. Views are bound in onViewCreatedGuarded,
 * and each record update rewrites only the fields that arrive non-blank, so a blank field leaves
 * the earlier text on screen.
 */
package sab.gt.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.TextView

import control.Record

import app.contract2.SecType
import app.flags.IntFlags
import app.flags.MarketDataField
import form.FormManager
import org.json.JSONException
import sab.gt.app.R
import sab.gt.impact.contractdetails3.components.HighLowTodayBand
import app.shared.activity.base.BaseSubscription
import text.CoreUtils

class ContractDetailsIndxMktDataFragment : BaseMarketDataFragment<BaseSubscription>() {
    companion object {
        /**
         * Returned by mktDataFlags as the set of market data fields for this section's
         * subscription.
         */
        private val SECTION_FLAGS: IntFlags = IntFlags(
            MarketDataField.FieldId43,
            MarketDataField.FieldId44,
            MarketDataField.FieldId8,
            MarketDataField.FieldId9,
            MarketDataField.FieldId88,
            MarketDataField.FieldId32,
            MarketDataField.FieldId41,
            MarketDataField.HistVolatility
        )
    }

    /**
     * These views are null until onViewCreatedGuarded binds them; updates use safe calls, so an
     * update that comes before binding writes nothing to them.
     */
    var lowField: TextView? = null
    var highField: TextView? = null
    var low52WeekField: TextView? = null
    var high52WeekField: TextView? = null
    var impVolField: TextView? = null
    var histVolField: TextView? = null
    var highLowBandToday: HighLowTodayBand? = null
    var highLowBand52Weeks: HighLowTodayBand? = null

    override fun getLayoutResId() = R.layout.contract_details_3_mkt_data_ind

    override fun mktDataFlags() = SECTION_FLAGS

    /**
     * The section is hidden for every security type except INDEX.
     */
    override fun isSectionHidden() = secType() != SecType.INDEX

    override fun loggerName() = "ContractDetailsIndxMktDataFragment"

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // Super runs first, and only then are the views looked up in the inflated layout.
        super.onViewCreatedGuarded(view, savedInstanceState)

        lowField = view.findViewById(R.id.low)
        highField = view.findViewById(R.id.high)
        low52WeekField = view.findViewById(R.id.low2)
        high52WeekField = view.findViewById(R.id.high2)
        impVolField = view.findViewById(R.id.iv)
        histVolField = view.findViewById(R.id.histVolat)
        highLowBandToday = view.findViewById(R.id.highLow_today)
        highLowBand52Weeks = view.findViewById(R.id.highLow_52weeks)
    }

    override fun updateUiFromRecordImpl(record: Record) {
        // Each text view is set only when its string is not blank, so a blank value keeps the last
        // text shown.
        val histVolStr = record.histVolatility()
        if (CoreUtils.isNotBlank(histVolStr))
            histVolField?.text = histVolStr
        val impVolStr = record.impliedVolatility
        if (CoreUtils.isNotBlank(impVolStr))
            impVolField?.text = impVolStr
        val highStr = record.high()
        // A blank high is passed to both bands as Double.MAX_VALUE, the same value the 52-week
        // call passes for its slot that has no label.
        val high: Double = if (CoreUtils.isNotBlank(highStr)) {
            highField?.text = highStr
            parsePrice(highStr)
        } else {
            Double.MAX_VALUE
        }
        val lowStr = record.low
        val low: Double = if (CoreUtils.isNotBlank(lowStr)) {
            lowField?.text = lowStr
            parsePrice(lowStr)
        } else {
            Double.MAX_VALUE
        }
        val openStr = record.open
        val lastStr = record.last
        // Open and last are parsed even when blank, but their labels below are built only from
        // non-blank strings.
        val open = parsePrice(openStr)
        val last = parsePrice(lastStr)
        // bidLabel holds the formatted last price and askLabel the formatted open price; the today
        // band gets last twice plus the last label, then open with the open label.
        val bidLabel: String? = if (CoreUtils.isNotBlank(lastStr)) FormManager.getFormattedString(R.string.IMPACT_LAST_0, lastStr) else null
        val askLabel: String? = if (CoreUtils.isNotBlank(openStr)) FormManager.getFormattedString(R.string.IMPACT_OPEN_0, openStr) else null
        highLowBandToday?.setValues(low, high, open, last, last, bidLabel, open, askLabel, false, FormManager.getString(R.string.TODAY))
        // update the 52 week band
        val close = parsePrice(record.close())
        var high52: Double
        val high52Str = record.high52Week()
        high52 = if (CoreUtils.isNotBlank(high52Str)) {
            high52WeekField?.text = high52Str
            parsePrice(high52Str)
        } else {
            Double.MAX_VALUE
        }
        // A blank 52-week low stays at MAX_VALUE, as a blank high52 does above.
        var low52 = Double.MAX_VALUE
        val low52Str = record.low52Week()
        if (CoreUtils.isNotBlank(low52Str)) {
            low52WeekField?.text = low52Str
            low52 = parsePrice(low52Str)
        }
        // Where the today band passes open and its label, this call passes MAX_VALUE and null.
        highLowBand52Weeks?.setValues(low52, high52, close, high, last, null, Double.MAX_VALUE, null, false, FormManager.getString(R.string.IMPACT_WEEKS_52))
    }
}
