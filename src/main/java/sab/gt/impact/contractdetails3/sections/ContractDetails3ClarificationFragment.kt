/*
 * Shows or clears a contract clarification inside the contract details section, based on the
 * current record. The helper is built from the created view and released when the view is
 * destroyed. Each record update combines three inputs: the symbol, whether a position exists, and
 * where this section sits. If no origin fits them, the clarification is cleared.
 */
package sab.gt.impact.contractdetails3.sections

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.contract.clarification.ContractClarificationUILogic
import app.flags.IntFlags
import app.flags.MarketDataField
import app.shared.activity.base.BaseSubscription
import control.Record
import crypto.ContractClarificationOrigin
import portfolio.PositionUtils
import sab.gt.app.R
import sab.gt.impact.contractdetails3.config.ContractDetails3SectionDescriptor
import text.CoreUtils

class ContractDetails3ClarificationFragment : BaseContractDetailsFragment<BaseSubscription>() {

    private var contractClarificationLogic: ContractClarificationUILogic? = null

    override fun loggerName(): String = "ContractDetails3ClarificationFragment"

    /**
     * Subscribes this section to a single market data field, not the base set.
     */
    override fun mktDataFlags(): IntFlags = IntFlags(MarketDataField.FieldId471)

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return super.onCreateViewGuarded(inflater, container, savedInstanceState)
            .also { fragmentView ->
                this.contractClarificationLogic = ContractClarificationUILogic(
                    fragmentView,
                    R.id.cd_contract_clarification_container
                )
            }
    }

    override fun onDestroyViewGuarded() {
        // The helper gets its retryPending call while it is still referenced, just before it is
        // dropped with the view.
        contractClarificationLogic?.retryPending()
        contractClarificationLogic = null
        super.onDestroyViewGuarded()
    }

    override fun updateUiFromRecord(record: Record) {
        val sym: String? = record.currencyOrPaxos
        val hasPosition: Boolean = PositionUtils.isNonZeroValue(record.getS())
        val position = sectionData()?.getPosition()
        // Example: a record with a non-zero position shown in the MAIN section gives a null
        // origin, so the else branch clears the clarification.
        val origin = getContractClarificationOrigin(hasPosition, position)

        if (CoreUtils.isNotEmpty(sym) && origin != null) {
            // The non-null assertion depends on the isNotEmpty check just above.
            contractClarificationLogic?.showClarification(sym!!, origin)
        } else {
            // The safe call also covers updates that arrive when no view, and so no helper,
            // exists.
            contractClarificationLogic?.clear()
        }
    }

    // Clarification is shown on the main section without a position, or in the bottom sheet with one
    private fun getContractClarificationOrigin(
        hasPosition: Boolean,
        position: ContractDetails3SectionDescriptor.SectionPosition?
    ): ContractClarificationOrigin? {
        return when {
            !hasPosition && position == ContractDetails3SectionDescriptor.SectionPosition.MAIN -> ContractClarificationOrigin.CONTRACT
            hasPosition && position == ContractDetails3SectionDescriptor.SectionPosition.BOTTOM_SHEET -> ContractClarificationOrigin.POSITION
            else -> null
        }
    }
}
