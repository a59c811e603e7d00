/*
 * Shows a clarification for a record's currency or Paxos value, choosing its origin from whether a
 * position is open and where the section sits. onCreateViewGuarded binds a
 * ContractClarificationUILogic to the inflated layout. Each updateFromRecordUi either shows a
 * clarification through that logic or clears it. onDestroyViewGuarded calls retryPending and then
 * drops the logic. Because every call on the logic is null-safe, record updates that arrive before
 * the view exists or after it is destroyed do nothing.
 */
package sab.gt.activity.contractdetails4.section.crypto

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.activity.contractdetails.ContractDetailsState
import sab.gt.activity.contractdetails4.config.ContractDetails4SectionDescriptor.SectionPosition
import app.contract.clarification.ContractClarificationUILogic
import app.shared.activity.base.BaseSubscription
import control.MarketDataChanges
import control.Record
import crypto.ContractClarificationOrigin
import app.contractdetails.section.ContractDetails4Subscription
import portfolio.PositionUtils
import sab.gt.activity.contractdetails4.ContractDetails4BaseFragment
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import sab.gt.app.R

/**
 * Contract Details 4.0 - Generic contract clarification header section (Position Sheet + Contract Details when not holding < origin >)
 *
 * When displayed:
 *  - On Contract Details, when not holding the contract:  ContractClarificationOrigin.CONTRACT
 *  - On Position Sheet,  when holding the contract:       ContractClarificationOrigin.POSITION
 *
 * Uses ContractClarificationUILogic to display the clarification.
 */
class ContractDetails4ClarificationSectionFragment : ContractDetails4BaseFragment<ContractDetails4Subscription>() {

    /**
     * Non-null only between view creation and view destruction, which is the only window in which
     * updates reach the screen.
     */
    private var contractClarificationLogic: ContractClarificationUILogic? = null

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsState,
        vararg extraData: Any?
    ): ContractDetails4Subscription {
        return ContractDetails4Subscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    /**
     * Only two combinations yield an origin. For example, an open position in the MAIN section
     * falls through to null, and so does no position in BOTTOM_SHEET; in both cases the caller
     * clears the section.
     */
    private fun getContractClarificationOrigin(isPosition: Boolean, sectionPosition: SectionPosition): ContractClarificationOrigin? {
        return when {
            !isPosition && sectionPosition == SectionPosition.MAIN -> ContractClarificationOrigin.CONTRACT
            isPosition && sectionPosition == SectionPosition.BOTTOM_SHEET -> ContractClarificationOrigin.POSITION
            else -> null // don't display
        }
    }

    override fun loggerName(): String {
        return "ContractDetails4ClarificationSectionFragment"
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView = inflater.inflate(R.layout.contract_details_4_clarification_section, container, false)

        // Bound to a container inside this layout, so a new instance is built each time the view
        // is recreated.
        contractClarificationLogic = ContractClarificationUILogic(fragmentView, R.id.cd_contract_clarification_container)

        return fragmentView
    }

    override fun onDestroyViewGuarded() {
        // Called while the reference still exists, since the logic cannot be reached once the
        // field is set to null.
        contractClarificationLogic?.retryPending()
        contractClarificationLogic = null
        super.onDestroyViewGuarded()
    }

    override fun updateFromRecordUi(rec: Record, changes: MarketDataChanges?) {
        val currencyOrPaxosContract = rec.currencyOrPaxos
        // Any position that PositionUtils reports as non-zero counts as open, whatever its sign.
        val isPositionOpened        = PositionUtils.isNonZeroValue(rec.position())

        val sectionPosition = fragmentLogic().sectionPosition
        val origin = getContractClarificationOrigin(isPositionOpened, sectionPosition)

        // Both parts are required: a blank value with a valid origin still clears the section, and
        // so does a non-blank value with a null origin.
        if (!currencyOrPaxosContract.isNullOrBlank() && origin != null) {
            contractClarificationLogic?.showClarification(currencyOrPaxosContract, origin)
        } else {
            contractClarificationLogic?.clear()
        }
    }
}
