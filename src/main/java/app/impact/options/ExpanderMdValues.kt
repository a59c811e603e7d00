package app.impact.options

import android.view.View
import app.flags.MarketDataField
import control.Record
import sab.gt.app.R
import text.CoreUtils

// The market data rows of the option chain's expander (ImpactOptionChainFragment.onViewCreated):
// each names its value and reads it from the underlying's record.

/** "a / b" of the values that are present; empty when none is (the row then hides). */
private fun joinValues(vararg values: String?): String =
    values.filter { CoreUtils.isNotEmpty(it) }.joinToString(" / ")

class IvPercentileColumn(container: View) :
    ImpactOptionChainFragment.ExpanderMdValue(R.string.OPTION_IV_PERCENTILE_, container) {
    override fun formatValue(record: Record): String = record.optionIvPercentile() ?: ""
}

class OpenCloseColumn(container: View) :
    ImpactOptionChainFragment.ExpanderMdValue(R.string.OPEN_CLOSE, container) {
    override fun formatValue(record: Record): String = joinValues(record.open, record.close)
}

class VolumeAvgColumn(container: View) :
    ImpactOptionChainFragment.ExpanderMdValue(R.string.VOL_AVG_VOL, container) {
    override fun formatValue(record: Record): String = joinValues(record.volume, record.avgVolume)
}

class DividendColumn(container: View) :
    ImpactOptionChainFragment.ExpanderMdValue(R.string.DIVIDEND, container) {
    override fun formatValue(record: Record): String = joinValues(record.dividendAmount, record.dividendYield)
}

class ExDividendDateColumn(container: View) :
    ImpactOptionChainFragment.ExpanderMdValue(R.string.dividend_date, container) {
    override fun formatValue(record: Record): String = record.dividendDate() ?: ""
}

class VwapColumn(container: View) :
    ImpactOptionChainFragment.ExpanderMdValue(R.string.VWAP, container) {
    override fun formatValue(record: Record): String = record.getFieldValue(MarketDataField.FIELD_VWAP) ?: ""
}

class ImpliedVolatilityColumn(container: View) :
    ImpactOptionChainFragment.ExpanderMdValue(R.string.IMPLIED_VOLATILITY, container) {
    override fun formatValue(record: Record): String = record.impliedVolatility ?: ""
}

class IvLastHistVolPctColumn(container: View) :
    ImpactOptionChainFragment.ExpanderMdValue(R.string.IV_HIST_VOL_PCT, container) {
    override fun formatValue(record: Record): String = joinValues(record.impliedVolatility, record.historicalVolatility)
}

class OpenInterestColumn(container: View) :
    ImpactOptionChainFragment.ExpanderMdValue(R.string.OPEN_INTEREST, container) {
    override fun formatValue(record: Record): String = record.openInterest ?: ""
}
