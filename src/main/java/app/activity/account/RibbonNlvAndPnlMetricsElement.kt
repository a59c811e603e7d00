/*
 * Carries preformatted strings for the NLV and P&L ribbon cell; its fixed type makes the adapter
 * create and bind the NLV-and-PnL holder.
 */
package app.activity.account

import account.AccountAnnotateData

data class RibbonNlvAndPnlMetricsElement(
    val nlvValue: String,
    val nlvAccountAnnotateData: AccountAnnotateData?,
    val dailyPnlValue: String,
    val dailyPnlPercValue: String,
    val realizedPnlPercValue: String,
    val unrealizedPnlPercValue: String
) : IRibbonElement {
    override fun getRibbonElementType(): IRibbonElement.RibbonElementType = IRibbonElement.RibbonElementType.NLV_AND_PNL_METRICS
}
