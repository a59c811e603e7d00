/*
 * Receives the outcome of a default-account fetch and opens the swap sheet's account chooser on
 * both success and failure. The chooser's primary selection is the subscription's default account
 * or else the current account, and the fetched default, if any, becomes the secondary. Chooser
 * selections then flow back through the sheet's chooser listener.
 */
package sab.gt.shared.orders.swap

import control.Control
import app.shared.account.ExpandableAllocationDisplayMode
import app.shared.account.chooser.Oe2AccountBottomSheetDialogFragment
import shared.app.DefaultTradeAccountManager
import utils.BackPressAction
import utils.StringCallback

internal class DefaultAccountCallback(
    private val fragment: SwapBottomSheetDialogFragment,
) : StringCallback<DefaultTradeAccountManager.DefaultAccount> {

    override fun onFailure(error: String) {
        fragment.logger().err(".defaultAccountGetCallback.fail Reason: $error")
        // A failed fetch still opens the chooser, just with no secondary account and no 'none'
        // option.
        showAccountChooser(null)
    }

    override fun onResult(result: DefaultTradeAccountManager.DefaultAccount) {
        fragment.logger().err(".defaultAccountGetCallback.done defaultAccount: ${result.account}")
        showAccountChooser(result)
    }

    fun showAccountChooser(defaultAccount: DefaultTradeAccountManager.DefaultAccount?) {
        // Without an attached activity there is no fragment manager, so nothing is shown.
        val supportFragmentManager = fragment.activity?.supportFragmentManager ?: return
        val chooserArgs = Oe2AccountBottomSheetDialogFragment.ChooserArgs()
        val account = fragment.subscription.defaultAccount
            ?: Control.instance().currentAccount

        Oe2AccountBottomSheetDialogFragment.showIfNeeded(
            supportFragmentManager,
            chooserArgs
                .withPrimary(BackPressAction.ofNullable(account))
                .withHeader(true)
                .withDismissOnTap(true)
                .withMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
                .withSecondary(BackPressAction.ofNullable(defaultAccount?.account))
                .withAllowNone(defaultAccount?.isConfirmationRequired == true)
                .withCheckable(true)
                .withExpanded(true),
            fragment.m_accountChooserListener,
        )
    }
}
