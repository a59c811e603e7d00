/*
 * Asks a default-account manager to fetch the account and routes the outcome to the sheet's
 * default-account callback.
 */
package sab.gt.shared.orders.swap

import shared.app.DefaultTradeAccountManager
import utils.BackPressAction

internal class DefaultAccountApplier(
    private val fragment: SwapBottomSheetDialogFragment,
) : (DefaultTradeAccountManager) -> Unit {

    override fun invoke(manager: DefaultTradeAccountManager) {
        manager.fetchAccount(BackPressAction.of(fragment.defaultAccountGetCallback), false)
    }
}
