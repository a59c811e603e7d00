/*
 * Shows bond general information as vertical fields in a two-column grid. The section title comes
 * from the record's general info rather than a string resource. The collapsed and expanded lists
 * are the same, so toggling does not change the fields shown. Its subscription forces a
 * contract-details request when activated for a bond or bill that has not loaded yet. On success
 * it stores the result in the record and re-renders the fragment on the UI thread; on error it
 * only marks loading as done.
 */
package sab.gt.activity.contractdetails4.section.bonds

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.contract2.ContractDetails
import app.contract2.SecType
import app.contract2.UpdateListener
import control.MarketDataChanges
import control.Record
import app.flags.BitMask
import app.flags.IntFlags
import app.flags.MarketDataField
import app.activity.contractdetails.BondDataField
import app.activity.contractdetails.ContractDetailsData
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import shared.app.BaseTwsPlatform
import app.contractdetails.section.ContractDetails4Subscription
import text.CoreUtils

class ContractDetails4BondGeneralInfoFragment : ContractDetails4BondBaseSectionFragment<ContractDetails4BondGeneralInfoFragment.GeneralInfoSubscription>() {
    override fun loggerName(): String = "ContractDetails4BondGeneralInfoFragment"

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsData, vararg extraData: Any?): GeneralInfoSubscription {
        return GeneralInfoSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    override fun rvLayoutManager(context: Context): RecyclerView.LayoutManager {
        return GridLayoutManager(context, 2)
    }

    override fun expandingFields(): Boolean = false

    /**
     * Same list as collapsedFields, so a toggle keeps the same content.
     */
    override fun expandedFields(): List<BondDataField> = BondDataField.GENERAL_EXTENDED

    override fun bondFieldLayoutRes(): Int = R.layout.contract_details_4_bond_vertical_field

    /**
     * 0 skips the base class's setText, leaving the title to updateFromRecordUi.
     */
    override fun sectionTitleRes(): Int = 0

    override fun collapsedFields(): List<BondDataField> = BondDataField.GENERAL_EXTENDED

    override fun updateFromRecordUi(record: Record, data: MarketDataChanges?) {
        super.updateFromRecordUi(record, data)

        // A blank title leaves whatever title the view already shows.
        record.generalInfo().title().let {
            if (CoreUtils.isNotBlank(it)) {
                setSectionTitle(it)
            }
        }
    }

    class GeneralInfoSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        cdData: ContractDetailsData,
        sectionDescriptor: ContractDetails4SectionDescriptor)
        : ContractDetails4Subscription(key, fragLogic, cdData, sectionDescriptor) {

        /**
         * Set only on the UI thread, after either a response or an error. Once set, later
         * activations send no new request, so a failed load is not retried on activation.
         */
        private var dataLoaded = false

        override fun onActivate() {
            ensureDetailsLoaded()
        }

        private fun ensureDetailsLoaded() {
            val secType = contractDetailsData.record.secTypeObj()
            // Other security types never send the request.
            if (SecType.isBondOrBill(secType) && !dataLoaded) {
                requestContractDetails()
            }
        }

        fun requestContractDetails() {
            // The record is updated on whichever thread delivers onUpdate. Only the flag change
            // and the UI refresh are posted to the UI thread.
            contractDetailsData.record.requestContractDetailsForce(object : UpdateListener {
                override fun onUpdate(contractDetails: ContractDetails) {
                    contractDetailsData.record.setContractDetails(contractDetails)
                    BaseTwsPlatform.runOnUiThread {
                        dataLoaded = true

                        // The presenter may have no fragment at this point; the refresh is then
                        // skipped, though the record and the flag are still updated.
                        val fragment = presenter.fragment

                        fragment?.updateFromRecordUi(contractDetailsData.record, null)
                    }
                }

                override fun onError(reason: String) {
                    BaseTwsPlatform.runOnUiThread {
                        dataLoaded = true
                    }
                }
            }, BitMask.toBase64(BitMask.fromRecord(IntFlags(MarketDataField.FieldId29))))
        }

        override fun loggerName(): String = "ContractDetails4BondGeneralInfoSubscription"
    }
}
