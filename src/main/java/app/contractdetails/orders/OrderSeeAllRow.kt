package app.contractdetails.orders

import app.orders.ui.OrderRow
import control.AllowedFeatures
import app.activity.contractdetails.ContractDetailsData
import sab.gt.app.R

/**
 * Row displaying button "See all" under live order subscription in contract details view.
 */
class OrderSeeAllRow(val cdData: ContractDetailsData) : OrderRow(null, null) {
    override fun isSeeAll(): Boolean = true

    companion object {
        /**
         * Internal builds use the contract details 3 layout; all other builds use the version 4
         * one.
         */
        val layoutResId: Int
            get() = if (AllowedFeatures.isInternalBuild()) {
                R.layout.contract_details_3_order_see_all_row
            } else R.layout.contract_details_4_order_see_all_row
    }
}
