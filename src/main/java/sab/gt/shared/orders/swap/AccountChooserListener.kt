/*
 * Adapts the swap sheet to the account chooser's callbacks: a picked account, possibly null, is
 * wrapped and handed to the sheet, and the listed names come from the primary controller's order
 * rules.
 */
package sab.gt.shared.orders.swap

import account.Account
import app.shared.account.AllocationCallbacks
import app.shared.activity.orders.OrderUtils
import utils.BackPressAction

internal class AccountChooserListener(
    private val fragment: SwapBottomSheetDialogFragment,
) : AllocationCallbacks {

    override fun refresh() {}

    override fun setAccount(account: Account?) {
        fragment.onAccountChanged(BackPressAction.ofNullable(account))
    }

    override fun getItems(): List<String> {
        val controller = fragment.subscription.primaryController
        @Suppress("UNCHECKED_CAST")
        return OrderUtils.getAccountNames(controller?.orderRules) as List<String>
    }
}
