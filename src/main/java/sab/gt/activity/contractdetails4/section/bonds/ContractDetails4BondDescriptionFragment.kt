/*
 * Bond description section: rows of horizontal fields in a vertical list that can expand and
 * collapse. It swaps between a reduced and an extended description list, and both are built with
 * EXCLUDE_NEXT_OPTION.
 */
package sab.gt.activity.contractdetails4.section.bonds

import android.content.Context
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.contractdetails.BondDataField
import app.activity.contractdetails.ContractDetailsData
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.contractdetails.section.ContractDetails4Subscription

class ContractDetails4BondDescriptionFragment : ContractDetails4BondBaseSectionFragment<ContractDetails4Subscription>() {
    override fun loggerName(): String = "ContractDetails4BondDescriptionFragment"

    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsData, vararg extraData: Any?): ContractDetails4Subscription {
        return ContractDetails4Subscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    override fun rvLayoutManager(context: Context): RecyclerView.LayoutManager {
        return LinearLayoutManager(context)
    }

    /**
     * True is passed to the adapter at construction and enables its toggling behavior, whose
     * details live in the adapter.
     */
    override fun expandingFields(): Boolean = true

    override fun expandedFields(): List<BondDataField> =
        BondDataField.descriptionSectionExtendedList(BondDataField.EXCLUDE_NEXT_OPTION)

    override fun bondFieldLayoutRes(): Int = R.layout.contract_details_4_bond_horizontal_field

    @StringRes
    override fun sectionTitleRes(): Int = R.string.BOND_DESCRIPTION

    /**
     * Shown first, since the base class starts collapsed unless saved state says otherwise.
     */
    override fun collapsedFields(): List<BondDataField> =
        BondDataField.descriptionSectionReducedList(BondDataField.EXCLUDE_NEXT_OPTION)
}
