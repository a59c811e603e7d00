/*
 * Shows a contract's ASX data as a list of rows, filled from the record the first time it carries
 * ASX data. The view is inflated hidden and becomes visible only after AsxDataSectionWrapper has
 * added the rows to its container. The uiInitialized flag keeps later record updates from adding
 * the rows again. Destroying the view clears that flag, so a recreated view gets filled again.
 */
package sab.gt.activity.contractdetails4.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import control.MarketDataChanges
import control.Record
import java.util.concurrent.atomic.AtomicBoolean
import app.activity.contractdetails.ContractDetailsData
import app.activity.contractdetails2.AsxDataSectionWrapper
import sab.gt.activity.contractdetails4.ContractDetails4BaseFragment
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.util.BaseUIUtil
import app.contractdetails.section.ContractDetails4Subscription

class ContractDetails4AsxFragment : ContractDetails4BaseFragment<ContractDetails4Subscription>() {
    override fun loggerName(): String = "ContractDetails4AsxFragment"
    var contentView: View? = null
    /**
     * True once the rows for the current view have been added. getAndSet makes the fill happen at
     * most once even if updates overlap.
     */
    val uiInitialized = AtomicBoolean(false)

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractData: ContractDetailsData, vararg args: Any?): ContractDetails4Subscription =
            ContractDetails4Subscription(key, fragLogic, contractData, fragLogic.sectionDescriptor)

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.contract_details_4_asx_section, container, false)
        // The view stays hidden while the record has no ASX data yet.
        BaseUIUtil.setVisibleOrGone(view, false)
        contentView = view
        return view
    }

    override fun onDestroyViewGuarded() {
        contentView = null
        // Clearing the flag lets the next inflated view be populated on its first qualifying
        // update.
        uiInitialized.set(false)
        super.onDestroyViewGuarded()
    }

    override fun updateFromRecordUi(record: Record, changes: MarketDataChanges?) {
        contentView?.also { contentView ->
            // Rows are filled once, as soon as the record has ASX data
            if (record.asxData != null && !uiInitialized.getAndSet(true)) {
                val container = contentView.findViewById<ViewGroup>(R.id.container)
                AsxDataSectionWrapper.populateAsxFields(layoutInflater, container, R.layout.contract_details_4_asx_data_row, record)
                // The view is shown only after the rows exist, so it never appears empty.
                BaseUIUtil.setVisibleOrGone(contentView, true)
            }
        }
    }
}
