/*
 * Puts the converter's account chooser on a toolbar container. The companion builds the chooser
 * arguments, setup can open the sheet right away, and getCurrentAccount falls back to the first
 * allocation account.
 */
package sab.gt.impact.converter

import account.Account
import account.AllocationDataHolder
import android.view.View
import androidx.fragment.app.FragmentActivity
import control.Control
import app.shared.account.ExpandableAllocationDisplayMode
import app.shared.account.chooser.AccountSheetController
import app.shared.account.chooser.Oe2AccountBottomSheetDialogFragment
import utils.BackPressAction

class ImpactAccountSheet(
    activity: FragmentActivity,
    container: View,
    dialogData: Oe2AccountBottomSheetDialogFragment.ChooserArgs,
    private val expandOnOpen: Boolean
) : AccountSheetController(activity, container, dialogData, null) {

    companion object {
        /**
         * The primary action carries the current account only when Account.isValid accepts it;
         * otherwise the action is empty.
         */
        fun createDialogData(): Oe2AccountBottomSheetDialogFragment.ChooserArgs {

            val primaryAccount = Control.getInstance().currentAccount

            return Oe2AccountBottomSheetDialogFragment.ChooserArgs().apply {
                withCheckable(true)
                withHeader(true)
                withDismissOnTap(true)

                withMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)

                val primeAction = if (Account.isValid(primaryAccount)) BackPressAction.of(primaryAccount)
                else BackPressAction.empty()

                withPrimary(primeAction)
            }
        }
    }

    /**
     * The base setup runs first, so the sheet is fully built before expandIfRequested may open it.
     */
    override fun setup() {
        super.setup()
        expandIfRequested()
    }

    /**
     * Falls back to the first account of the allocations, so callers get no invalid account from
     * here (null only while no accounts are loaded).
     */
    override fun getCurrentAccount(): Account? {
        val account = super.getCurrentAccount()
        return if (!Account.isValid(account)) AllocationDataHolder.getFirstAccount() else account
    }

    private fun expandIfRequested() {
        if (expandOnOpen) {
            openAccountSheet()
        }
    }
}
