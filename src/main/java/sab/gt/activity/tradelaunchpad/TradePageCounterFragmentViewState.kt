/*
 * Immutable counter strings; optional counts stay null when not offered.
 */
package sab.gt.activity.tradelaunchpad

data class TradePageCounterFragmentViewState(
    val orderCountStr: String,
    val tradeCountStr: String,
    val itmOptionCountStr: String?,
    val recurringInvestmentCountStr: String?,
)
