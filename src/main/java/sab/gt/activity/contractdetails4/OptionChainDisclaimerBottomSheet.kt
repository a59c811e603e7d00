/*
 * Shows the option chain disclaimer bottom sheet for contract details, giving the base class its
 * dialog id and layout. TAG, the simple class name, lets callers find it again.
 */
package sab.gt.activity.contractdetails4

import sab.gt.activity.combo.BaseOptionChainDisclaimerBottomSheet
import sab.gt.app.R

/**
 * Specific for ContractDetails4 options
 */
class OptionChainDisclaimerBottomSheet : BaseOptionChainDisclaimerBottomSheet() {
  override fun dialogId(): Int = 195
  override fun layoutId(): Int = R.layout.option_chain_disclaimer_bottom_sheet

  companion object {
    @JvmStatic
    val TAG: String = OptionChainDisclaimerBottomSheet::class.java.simpleName

    @JvmStatic
    fun newInstance(): OptionChainDisclaimerBottomSheet = OptionChainDisclaimerBottomSheet()
  }
}
