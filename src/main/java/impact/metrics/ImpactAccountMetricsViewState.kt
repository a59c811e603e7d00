/*
 * Holds the formatted account totals shown by the impact metrics view; only the net liquidation
 * value carries optional annotation data.
 */
package impact.metrics

import account.AccountAnnotateData

data class ImpactAccountMetricsViewState(
	val netLiqValue: String,
	val netLiqAnnotateData: AccountAnnotateData?,
	val dailyPnlValue: String,
	val dailyPnlPercentValue: String,
	val unrealizedPnlValue: String,
	val unrealizedPnlPercent: String,
)
