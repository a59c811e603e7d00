/*
 * Binds the price panel to the quote from the launch arguments with exchanges disabled. It adds a
 * quote-info permission view built from the state's record, and each bindRecord refreshes that
 * view after the base binding.
 */
package app.activity.contractdetails

import android.view.View
import androidx.fragment.app.FragmentActivity
import control.Record
import app.activity.contractdetails.quoteinfopermission.QuoteInfoPermissionView

class ContractDetailsPricePanelModel(
    activity: FragmentActivity,
    pricePanel: View,
    contractDetailsData: ContractDetailsState
) : PricePanelViewModel(
    activity, pricePanel, contractDetailsData.launchArgs.quote, false
) {

   init {
       disableExchanges()
   }

    val quoteInfoPermission =
        QuoteInfoPermissionView(pricePanel, contractDetailsData.record)

    override fun bindRecord(modRecord: Record, newRow: Int) {
        super.bindRecord(modRecord, newRow)

        quoteInfoPermission.refresh(modRecord)
    }
}
