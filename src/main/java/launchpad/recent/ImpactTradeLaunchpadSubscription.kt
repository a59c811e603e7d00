/*
 * Extends the recurring-investment subscription with a fund-account watch and hooks that refresh
 * an attached ImpactTradeLaunchpadBottomSheet. The fund-account observer runs only while the
 * subscription is active: it starts after the parent subscribes and stops before the parent
 * unsubscribes. Its callback, handle, tells the sheet when the fund account value is near zero.
 * Record changes refresh the sheet's adapter, one extra market data field is requested, and
 * contract details open through the host activity.
 */
package launchpad.recent

import account.AccountAnnotateData
import account.FundAccountWatcher
import androidx.fragment.app.FragmentActivity
import app.activity.portfolio.RecurringInvestmentSubscription
import app.contract2.ContractDescriptor
import app.contract2.ContractDetailsOpener
import app.flags.IntFlags
import app.flags.MarketDataField
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import control.Record
import sab.gt.impact.dialogs.tradelaunchpad.ImpactTradeLaunchpadBottomSheet
import utils.NumberUtils

class ImpactTradeLaunchpadSubscription(key: BaseSubscription.SubscriptionKey) : RecurringInvestmentSubscription(key), FundAccountWatcher.FundAccountListener {

  /**
   * The observer watches only the fund account contract and forwards its data to
   * handle.
   */
  private val fundAccountObserver = FundAccountWatcher.FundAccountObserver(arrayOf(FundAccountWatcher.FUND_ACCOUNT_CONTRACT), this)

  override fun handle(descriptor: ContractDescriptor?, id: String?, value: String?, label: String?, data: AccountAnnotateData?) {
    // a near-zero fund account value is passed on to the attached bottom sheet
    if (FundAccountWatcher.FUND_ACCOUNT_CONTRACT == descriptor && NumberUtils.isNearZero(value)) {
      (activityHost as? ImpactTradeLaunchpadBottomSheet)?.updateOnFundAccount()
    }
  }

  /**
   * Keeps every column the parent asks for and adds FieldId455 to them.
   */
  override fun createColumnSet(): IntFlags {
    val fields: IntFlags = super.createColumnSet()
    fields.add(MarketDataField.FieldId455)
    return fields
  }

  /**
   * Nothing is refreshed when the host is not an ImpactTradeLaunchpadBottomSheet.
   */
  override fun onRecordsChanged() {
    (activityHost as? ImpactTradeLaunchpadBottomSheet)?.updateAdapter()
  }

  /**
   * Delegates straight to openCompanyDetail with the same record and callback.
   */
  fun prepareContractDetails(record: Record, openCDCallback: Runnable) = openCompanyDetail(record, openCDCallback)

  fun openCompanyDetail(record: Record, openCDCallback: Runnable) {
    // With no activity nothing opens and the callback is never run.
    activity()?.let { act ->
      ContractDetailsOpener().openContractWithCallback(ProgressRunState(), act as FragmentActivity, record.conid.toString(), record.secType, openCDCallback)
    }
  }
  
  override fun onSubscribeInternal() {
    super.onSubscribeInternal()
    // The observer starts after the parent's subscribe, so fund-account updates arrive only on an
    // active subscription.
    fundAccountObserver.activate()
  }

  override fun onUnsubscribeInternal() {
    // The observer is stopped before the parent tears down, so no fund-account callback reaches a
    // half-unsubscribed instance.
    fundAccountObserver.deactivate()
    super.onUnsubscribeInternal()
  }

}
