/*
 * A regular ribbon entry pairing a data item with its display value and annotation. Placeholder
 * copies reuse the same data.
 */
package app.activity.account

import account.AccountAnnotateData

data class RibbonElement(
    val portfolioRibbonData: PortfolioRibbonData,
    val value: String,
    val accountAnnotateData: AccountAnnotateData?,
    val isPlaceHolder: Boolean
) : IRibbonElement {
    override fun getRibbonElementType() = IRibbonElement.RibbonElementType.REGULAR
}
