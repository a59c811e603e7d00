/*
 * A ribbon entry carrying a funds-on-hold value, its ribbon data and optional annotation, typed
 * FUNDS_ON_HOLD.
 */
package app.activity.account

import account.AccountAnnotateData

data class RibbonFundsOnHoldElement(
  val portfolioRibbonData: PortfolioRibbonData,
  val value : String,
  val accountAnnotateData: AccountAnnotateData?
) : IRibbonElement {
  override fun getRibbonElementType() = IRibbonElement.RibbonElementType.FUNDS_ON_HOLD
}
